/*
 * Reuses the login flow to ask for extra read permissions. Success only refreshes the stored token
 * and sets state 1; it does not dispatch a login or send a message.
 */
package com.pribevan.mars.facebook;

import com.facebook.login.LoginResult;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.platform.FacebookPlatform;

/**
 * <p>向FB申請額外權限的Activity</p>
 * Extras: "type" int (request type, 1 = friend list), "permission" String[] (read permissions).
 * Every way out sets FacebookLoginState.loginResult (1 granted, 2 cancel, 3 error): the waiting
 * thread of FacebookManager.requestFriendList ends only then.
 */
public class RequestExtendedPermissionActivity extends FacebookLoginActivity
{
	@Override
	protected String[] readPermissions(String[] permissions)
	{
		// Unlike the parent, no default permission is added; null becomes an empty array.
		return permissions == null ? new String[0] : permissions;
	}

	@Override
	protected String apiName()
	{
		return FacebookPlatform.REQUEST_PERMISSION_API;
	}

	@Override
	protected void onLoginSuccess(LoginResult loginResult)
	{
		UjLog.LogInfo("[RequestExtendedPermission] type " + getIntent().getIntExtra("type", 0)
				+ " granted " + loginResult.getRecentlyGrantedPermissions()
				+ " denied " + loginResult.getRecentlyDeniedPermissions());
		// The stored token is replaced with the one that now includes the newly granted
		// permissions.
		FacebookTokenStore.getInstance().saveToken("FB_Game_token", loginResult.getAccessToken());
		FacebookLoginState.loginResult = 1;
		finish();
	}
}

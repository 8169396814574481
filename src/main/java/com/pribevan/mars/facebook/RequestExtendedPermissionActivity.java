package com.pribevan.mars.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.platform.FacebookPlatform;

import java.util.Arrays;

/**
 * <p>向FB申請額外權限的Activity</p>
 * Extras: "type" int (request type, 1 = friend list), "permission" String[] (read permissions).
 * Every way out sets FacebookLoginState.loginResult (1 granted, 2 cancel, 3 error): the waiting
 * thread of FacebookManager.requestFriendList ends only then.
 */
public class RequestExtendedPermissionActivity extends Activity
{
	private CallbackManager callbackManager = null;
	private int type = 0;
	private boolean resultSet = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		String[] permissions = null;
		if (extras != null)
		{
			type = extras.getInt("type", 0);
			permissions = extras.getStringArray("permission");
		}
		if (permissions == null)
			permissions = new String[0];

		try
		{
			callbackManager = CallbackManager.Factory.create();
			LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>()
			{
				@Override
				public void onSuccess(LoginResult loginResult)
				{
					onRequestSuccess(loginResult);
				}

				@Override
				public void onCancel()
				{
					onRequestCancel();
				}

				@Override
				public void onError(FacebookException error)
				{
					onRequestError(error.getMessage());
				}
			});
			LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList(permissions));
		}
		catch (Exception e)
		{
			UjLog.LogErr(this.getClass().getSimpleName(), e);
			onRequestError(e.getMessage());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (callbackManager == null || !callbackManager.onActivityResult(requestCode, resultCode, data))
		{
			onRequestCancel();
		}
	}

	@Override
	protected void onDestroy()
	{
		if (callbackManager != null)
			LoginManager.getInstance().unregisterCallback(callbackManager);
		if (!resultSet)
		{
			resultSet = true;
			FacebookLoginState.loginResult = 2;
		}
		super.onDestroy();
	}

	private void onRequestSuccess(LoginResult loginResult)
	{
		if (resultSet)
			return;
		resultSet = true;
		UjLog.LogInfo("[RequestExtendedPermission] type " + type + " granted " + loginResult.getRecentlyGrantedPermissions()
				+ " denied " + loginResult.getRecentlyDeniedPermissions());
		FacebookTokenStore.getInstance().saveToken("FB_Game_token", loginResult.getAccessToken());
		FacebookLoginState.loginResult = 1;
		finish();
	}

	private void onRequestCancel()
	{
		if (resultSet)
			return;
		resultSet = true;
		FacebookLoginState.loginResult = 2;
		MarsMain.Instance().SendMessage("4", FacebookPlatform.FACEBOOK_PLATFORM_CALLBACK_ONCANCEL_MSG,
				new String[]{FacebookPlatform.REQUEST_PERMISSION_API});
		finish();
	}

	private void onRequestError(String message)
	{
		if (resultSet)
			return;
		resultSet = true;
		UjLog.LogErr("[RequestExtendedPermission] error: " + message);
		FacebookLoginState.loginResult = 3;
		MarsMain.Instance().SendMessage("4", FacebookPlatform.FACEBOOK_PLATFORM_CALLBACK_ONERROR_MSG,
				new String[]{FacebookPlatform.REQUEST_PERMISSION_API, message != null ? message : ""});
		finish();
	}
}

/*
 * Runs one Facebook read-permission login and ends on the first result: success, cancel or error.
 * Each path first claims the single result through firstResult, writes
 * FacebookLoginState.loginResult, then finishes. Success saves the token and hands a comma-joined
 * user string to LoginMgr. Cancel and error send a message to the Facebook agent, led by
 * apiName(). Subclasses change the permissions, the API name and the success handling through the
 * protected hooks.
 */
package com.pribevan.mars.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.pribevan.mars.MarsDefines;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.plugin.OperationBase;
import com.pribevan.mars.platform.FacebookPlatform;

import java.util.Arrays;

/**
 * <p>FB登入Activity</p>
 * Extras: "permission" String[] (read permissions), "platform" int (FACEBOOK or USERJOYBYFACEBOOK).
 * Every way out sets FacebookLoginState.loginResult (1 ok, 2 cancel, 3 error): the login thread of
 * FacebookManager waits until it leaves 0.
 */
public class FacebookLoginActivity extends Activity
{
	/**
	 * Stays null when setup fails before creation; onActivityResult then treats any result as a
	 * cancel.
	 */
	private CallbackManager callbackManager = null;
	private int platform = MarsDefines.Platform.FACEBOOK;
	/**
	 * Shared by firstResult and onDestroy, so loginResult is written once and at most one message
	 * is sent.
	 */
	private boolean resultSet = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		String[] permissions = null;
		if (extras != null)
		{
			permissions = extras.getStringArray("permission");
			platform = extras.getInt("platform", MarsDefines.Platform.FACEBOOK);
		}
		// This hook supplies the defaults, so the array is non-null from here on when the base or
		// the shown subclass runs.
		permissions = readPermissions(permissions);

		try
		{
			callbackManager = CallbackManager.Factory.create();
			// The callback is registered before the login starts, so the SDK result reaches it
			// through onActivityResult.
			LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>()
			{
				@Override
				public void onSuccess(LoginResult loginResult)
				{
					// Success checks the guard here, so overrides of onLoginSuccess need no check.
					// Cancel and error check inside their own methods.
					if (firstResult())
						onLoginSuccess(loginResult);
				}

				@Override
				public void onCancel()
				{
					onLoginCancel();
				}

				@Override
				public void onError(FacebookException error)
				{
					onLoginError(error.getMessage());
				}
			});
			// An exception from registration or from starting the login falls to the catch, which
			// ends the activity as an error with result 3.
			LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList(permissions));
		}
		catch (Exception e)
		{
			UjLog.LogErr(this.getClass().getSimpleName(), e);
			onLoginError(e.getMessage());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The callback manager returns false for a request it does not own. That case, or a
		// missing manager, ends as cancel. Once a result is set, the guard makes the call a no-op.
		if (callbackManager == null || !callbackManager.onActivityResult(requestCode, resultCode, data))
		{
			// A result the FB SDK does not take ends the login as cancelled.
			onLoginCancel();
		}
	}

	@Override
	protected void onDestroy()
	{
		// Unregisters from the LoginManager singleton so it no longer calls back into this
		// destroyed instance.
		if (callbackManager != null)
			LoginManager.getInstance().unregisterCallback(callbackManager);
		// Closed without any result (e.g. by the system): the waiting thread must still end.
		if (!resultSet)
		{
			resultSet = true;
			// Only the state is set here. Unlike onLoginCancel, no cancel message goes to the
			// game.
			FacebookLoginState.loginResult = 2;
		}
		super.onDestroy();
	}

	/** The read permissions to ask for, from the "permission" extra (null when absent). */
	protected String[] readPermissions(String[] permissions)
	{
		// A null or empty extra falls back to "public_profile" alone.
		return permissions == null || permissions.length == 0 ? new String[]{"public_profile"} : permissions;
	}

	/** The API name that leads the cancel and error results. */
	protected String apiName()
	{
		return FacebookPlatform.LOGIN_API;
	}

	/** True the first time only: every way out sets the result once. */
	private boolean firstResult()
	{
		if (resultSet)
			return false;
		resultSet = true;
		return true;
	}

	protected void onLoginSuccess(LoginResult loginResult)
	{
		AccessToken token = loginResult.getAccessToken();
		UjLog.LogInfo("[FacebookLogin] success, user " + token.getUserId());

		FacebookTokenStore.getInstance().saveToken("FB_Game_token", token);

		// Same layout as FacebookManager.requestLogin for a valid token: token,id,name,pictureUri (960x960).
		Profile profile = Profile.getCurrentProfile();
		// The profile parts are empty when there is no current profile; token "abc" and id "42"
		// then give "abc,42,,".
		String userInfo = token.getToken() + ","
				+ token.getUserId() + ","
				+ (profile != null && profile.getName() != null ? profile.getName() : "") + ","
				+ (profile != null ? profile.getProfilePictureUri(960, 960).toString() : "");

		// The state is written before dispatch and finish, so the waiting thread may resume while
		// the dispatch is still running.
		FacebookLoginState.loginResult = 1;
		LoginMgr.Instance().RequestDispatcherSns(platform, userInfo);
		finish();
	}

	private void onLoginCancel()
	{
		if (!firstResult())
			return;
		UjLog.LogInfo("[" + getClass().getSimpleName() + "] cancelled");
		FacebookLoginState.loginResult = 2;
		// The cancel message carries one argument, the API name.
		MarsMain.Instance().SendMessage(OperationBase.PLATFORM_FACEBOOK_AGENT, FacebookPlatform.FACEBOOK_PLATFORM_CALLBACK_ONCANCEL_MSG,
				new String[]{apiName()});
		finish();
	}

	private void onLoginError(String message)
	{
		if (!firstResult())
			return;
		UjLog.LogErr("[" + getClass().getSimpleName() + "] error: " + message);
		FacebookLoginState.loginResult = 3;
		MarsMain.Instance().SendMessage(OperationBase.PLATFORM_FACEBOOK_AGENT, FacebookPlatform.FACEBOOK_PLATFORM_CALLBACK_ONERROR_MSG,
				new String[]{apiName(), message != null ? message : ""});
		finish();
	}
}

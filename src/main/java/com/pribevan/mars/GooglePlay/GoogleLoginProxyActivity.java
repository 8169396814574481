/*
 * Runs one Google Sign-In operation chosen by the "action" extra, then finishes. onCreate builds a
 * client that requests an id token for the client_id string resource plus the email. It then
 * starts the sign-in page for a result, signs out, or revokes access. onActivityResult turns the
 * sign-in outcome into one message to the game. On success, onSignedIn stores the account in
 * GooglePlatform and hands the token to LoginMgr. Sign-out sends nothing to the game, and an
 * unknown action only logs.
 */
package com.pribevan.mars.GooglePlay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.pribevan.mars.MarsDefines;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.plugin.OperationBase;
import com.pribevan.mars.platform.GooglePlatform;

/**
 * <p>Google登入代理Activity (Google Sign-In, play-services-auth)</p>
 * Extra "action": "Login", "Logout" or "RevokeAccess".
 * Login: stores the account in GooglePlatform, sends "2"/"12" {id, displayName, email} and
 * dispatches "idToken,id,displayName,photoUrl" to LoginMgr.RequestDispatcherSns(GOOGLE, ...);
 * failure "2"/"13" {statusCode}, cancel "2"/"14". RevokeAccess: "2"/"15" {"1"|"0"}.
 */
public class GoogleLoginProxyActivity extends Activity
{
	/**
	 * Request code checked in onActivityResult. A result with any other code is ignored and the
	 * activity stays open.
	 */
	private static final int RC_SIGN_IN = 9001;

	private GoogleSignInClient signInClient = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		String action = getIntent().getStringExtra("action");
		UjLog.LogInfo("GoogleLoginProxyActivity action: " + action);
		try
		{
			GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestIdToken(UjTools.GetStringResource("client_id"))
					.requestEmail()
					.build();
			signInClient = GoogleSignIn.getClient(this, options);

			if ("Login".equals(action))
			{
				// The activity stays open while the sign-in page is shown, and it finishes in
				// onActivityResult.
				startActivityForResult(signInClient.getSignInIntent(), RC_SIGN_IN);
			}
			else if ("Logout".equals(action))
			{
				// The listener is registered with this activity, and the Tasks API removes such a
				// listener when the activity stops. So finish runs from here only if the task
				// completes while the activity is still active.
				signInClient.signOut().addOnCompleteListener(this, new OnCompleteListener<Void>()
				{
					@Override
					public void onComplete(Task<Void> task)
					{
						UjLog.LogInfo("Google SignOut done: " + task.isSuccessful());
						finish();
					}
				});
			}
			else if ("RevokeAccess".equals(action))
			{
				signInClient.revokeAccess().addOnCompleteListener(this, new OnCompleteListener<Void>()
				{
					@Override
					public void onComplete(Task<Void> task)
					{
						MarsMain.Instance().SendMessage(OperationBase.PLATFORM_GOOGLE_AGENT, GooglePlatform.GOOGLE_REVOKE_ACCESS_MSG,
								new String[]{task.isSuccessful() ? "1" : "0"});
						finish();
					}
				});
			}
			else
			{
				UjLog.LogErr("GoogleLoginProxyActivity unknown action: " + action);
				finish();
			}
		}
		catch (Exception e)
		{
			// Any exception while building the client or starting the operation ends the activity.
			// Only Login tells the game, with SIGN_IN_FAILED as the status; Logout and
			// RevokeAccess send nothing on this path.
			UjLog.LogErr(this.getClass().getSimpleName(), e);
			if ("Login".equals(action))
				MarsMain.Instance().SendMessage(OperationBase.PLATFORM_GOOGLE_AGENT, GooglePlatform.GOOGLE_LOGIN_FAIL_MSG,
						new String[]{String.valueOf(GoogleSignInStatusCodes.SIGN_IN_FAILED)});
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != RC_SIGN_IN)
			return;

		Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
		try
		{
			GoogleSignInAccount account = task.getResult(ApiException.class);
			onSignedIn(account);
		}
		catch (ApiException e)
		{
			UjLog.LogErr("Google SignIn failed, status " + e.getStatusCode());
			// The user closing the page gives SIGN_IN_CANCELLED, which has its own message with no
			// data. Every other status code is sent as text with the fail message.
			if (e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED)
				MarsMain.Instance().SendMessage(OperationBase.PLATFORM_GOOGLE_AGENT, GooglePlatform.GOOGLE_LOGIN_CANCEL_MSG, new String[]{});
			else
				MarsMain.Instance().SendMessage(OperationBase.PLATFORM_GOOGLE_AGENT, GooglePlatform.GOOGLE_LOGIN_FAIL_MSG,
						new String[]{String.valueOf(e.getStatusCode())});
		}
		// Reached after both success and failure, so each sign-in result sends exactly one message
		// to the game before the activity closes.
		finish();
	}

	private void onSignedIn(GoogleSignInAccount account)
	{
		// Each missing field becomes an empty string, and the type defaults to "com.google", so
		// neither the stored values nor the messages hold null.
		String uid = account.getId() != null ? account.getId() : "";
		String displayName = account.getDisplayName() != null ? account.getDisplayName() : "";
		String email = account.getEmail() != null ? account.getEmail() : "";
		String photoUri = account.getPhotoUrl() != null ? account.getPhotoUrl().toString() : "";
		String type = account.getAccount() != null ? account.getAccount().type : "com.google";
		String idToken = account.getIdToken() != null ? account.getIdToken() : "";

		// The current and the Sys account fields receive identical values.
		GooglePlatform.SetGoogleAccountUID(uid);
		GooglePlatform.SetSysGoogleAccountUID(uid);
		GooglePlatform.SetGoogleAccountDisplayName(displayName);
		GooglePlatform.SetSysGoogleAccountDisplayName(displayName);
		GooglePlatform.SetGoogleAccountEmail(email);
		GooglePlatform.SetSysGoogleAccountEmail(email);
		GooglePlatform.SetGoogleAccountPhotoUri(photoUri);
		GooglePlatform.SetSysGoogleAccountPhotoUri(photoUri);
		GooglePlatform.SetGoogleAccountType(type);
		GooglePlatform.SetSysGoogleAccountType(type);

		MarsMain.Instance().SendMessage(OperationBase.PLATFORM_GOOGLE_AGENT, GooglePlatform.GOOGLE_LOGIN_SUCCESS_MSG,
				new String[]{uid, displayName, email});
		// The payload order is token, id, name, photo URL, joined with commas and no escaping. For
		// example, token "t", id "42", name "N" and no photo give "t,42,N," with a trailing comma.
		LoginMgr.Instance().RequestDispatcherSns(MarsDefines.Platform.GOOGLE, idToken + "," + uid + "," + displayName + "," + photoUri);
	}
}

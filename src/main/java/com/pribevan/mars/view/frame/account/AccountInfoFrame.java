/*
 * Shows the player ID and one-click password from LoginMgr after a quick login, and offers two
 * actions: continue into the game, or save a screenshot of the screen. The constructor fills the
 * views, hides the back and close buttons and calls onShow; onShown then clears
 * LoginMgr.ShowSuccessFrame. The start-game click reports success to the platform agent. It then
 * either closes the frames or returns to the previous frame and runs the pending post-login
 * action. The screenshot click runs on the UI thread and may first ask for storage permissions
 * through a dialog. Every path that takes a screenshot disables the button.
 */
package com.pribevan.mars.view.frame.account;

import android.Manifest;
import android.os.Build;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.PermissionManager;
import com.pribevan.mars.core.common.utils.UjAlertDialog;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.plugin.OperationBase;
import com.pribevan.mars.net.marsagent.platformbind.HashedAccountLogin;
import com.pribevan.mars.platform.MarsPlatform;
import com.pribevan.mars.view.FrameManager;
import com.pribevan.mars.view.frame.base.BaseFrame;

public class AccountInfoFrame extends BaseFrame {
	private TextView accountText = null;
	private TextView passwordText = null;
	private TextView warnText = null;
	private Button screenshotButton = null;
	public AccountInfoFrame(Object[] args) {
		super("view_account_info", args);
		
		// Only the first argument is kept, converted to text.
		if(args != null && args.length > 0)
		{
			extraInfo = args[0].toString();
		}
		
		accountText = (TextView)this.findView("textAccountValue");
		passwordText = (TextView)this.findView("textPwdValue");
		warnText = (TextView)findView("textWarnMsg");
		
		// The warning is hidden once the account is bound to any platform; otherwise its layout
		// visibility is left unchanged.
		if(LoginMgr.Instance().IsBindAnyPlatform()){
			warnText.setVisibility(View.INVISIBLE);
		}
		
		// Field initializers run after the super constructor and before this body, so both
		// listeners already exist when they are registered here.
		setButtonClick("btnStartGame", loginSuccessClickListener);
		
		screenshotButton = (Button)findView("btnScreenshot");
		screenshotButton.setOnClickListener(screenshotClickListener);
		// The button starts enabled; nothing in this class re-enables it after a screenshot
		// disables it.
		screenshotButton.setEnabled(true);

		accountText.setText(LoginMgr.Instance().GetPlayerID());
		passwordText.setText(LoginMgr.Instance().GetOneClickPassword());
		
		// With back and close hidden, the start-game button is this frame's own way onward.
		setBackBtnVisibility(View.INVISIBLE);
		setCloseBtnVisibility(View.INVISIBLE);
		
		setTitle(UjTools.GetStringResource("main_quick_login"));
		
		onShow();
	}
	
	@Override
	public void onHide() {
		
	}
	
	@Override
	public void onRelease(){
		accountText = null;
		passwordText = null;
		
		extraInfo = null;
	}
	
	@Override
	public boolean isReady() {
		return false;
	}

	@Override
	protected void onUpdate(Object[] args) {

	}

	@Override
	public void onShown() {
		LoginMgr.ShowSuccessFrame = false;
	}
	
	/**
	 * Holds the first constructor argument as text; onRelease clears it.
	 */
	String extraInfo = null;
	OnClickListener loginSuccessClickListener = wrapClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The payload order is fixed: access token, login session, pass key.
			MarsMain.Instance().SendMessage(OperationBase.PLATFORM_MARS_AGENT,
					MarsPlatform.MARS_PLATFORM_MSG_SUCCESS,
					new String[] { LoginMgr.Instance().GetAccessToken(),
							LoginMgr.Instance().GetLoginSession(),
							LoginMgr.Instance().GetPassKey()});

			UjTools.SafeToast(UjTools.GetStringResource("LoginSuccess"));

			// 如果在登录前有指定要进行的操作时，等登录成功后要做其它操作，而不是回到登录成功界面。
			if (LoginMgr.Instance().GetActionAfterLogin() == LoginMgr.ActionAfterLogin.ACTION_NONE) {
				// With no pending action, close the frames (message 0).
				FrameManager.getInstance().sendFrameMessage(0, null);
			} else {
				// Returning is skipped when there is no previous frame, but the pending action
				// runs in both cases.
				if (FrameManager.getInstance().hasPreviousFrame()) {
					FrameManager.getInstance().returnToPreviousFrame();
				}
				
				HashedAccountLogin.runActionAfterLogin();
			}
		}
	});
	
	OnClickListener screenshotClickListener = wrapClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Both storage permissions are checked and requested together.
			String[] needpermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
			requestScreenshotPermission(needpermissions);
		}
	});
	
	public void requestScreenshotPermission(final String[] permissions) {
		// Posted to the UI thread because this code changes the button and opens dialogs.
		MarsMain.Instance().GetActivity().runOnUiThread(new Runnable() {
			
			public void run() {
				// Below API 23 permissions are granted at install time, so the screenshot is taken
				// without any runtime check.
				if (Build.VERSION.SDK_INT < 23) {
					UjTools.Screenshot("", false);
					screenshotButton.setEnabled(false);
					UjTools.SafeToast(UjTools.GetStringResource("warning_msg"));
					return;
				}
				
				// With permissions already granted, this takes the same screenshot path as the
				// pre-23 case.
				if(PermissionManager.Instance().CheckPermissions(permissions))
				{
					UjTools.Screenshot("", false);
					screenshotButton.setEnabled(false);
					UjTools.SafeToast(UjTools.GetStringResource("warning_msg"));
					return;
				}
		        else {
		        	// These callbacks handle the system's answer to the permission request made
		        	// from the dialog below.
		        	PermissionManager.PermissionRequestCallbacks callbacks = new PermissionManager.PermissionRequestCallbacks() {

						@Override
						public void OnDenied(String[] permissions) {
							UjAlertDialog.Event settingsEvent = new UjAlertDialog.Event() {
								@Override
								public void OnConfirm() {
									PermissionManager.Instance().OpenPermissionSetting();
								}

								@Override
								public void OnCancel() {
									
								}
							};
							// On denial, a dialog offers the app's permission settings; cancelling
							// it does nothing.
							UjAlertDialog.Instance().Create(UjTools.GetStringResource("gotopermissionsetting"), settingsEvent);
						}


						@Override
						public void OnConfirm(String[] permissions) {
							UjLog.LogInfo("permission request OnConfirm");
							
							// Granting the permissions completes the screenshot the user asked
							// for.
							UjTools.Screenshot("", false);
							screenshotButton.setEnabled(false);
							UjTools.SafeToast(UjTools.GetStringResource("warning_msg"));
						}

						@Override
						public void OnCancel(String[] permissions) {
							UjLog.LogInfo("permission request OnCancel");
						}

		        	};
		        	
		        	// The user is asked through a dialog first; the system request with the
		        	// callbacks is issued only when that dialog is confirmed.
		        	if(!PermissionManager.Instance().CheckPermissions(permissions))
		        	{
						UjAlertDialog.Event event = new UjAlertDialog.Event() {
							@Override
							public void OnConfirm() {
								PermissionManager.Instance().RequestPermissions(permissions, callbacks, true);
							}

							@Override
							public void OnCancel() {
							}
						};
						UjAlertDialog.Instance().Create(UjTools.GetStringResource("needpermission"), event);
		        	}
		        	else
		        	{
		                UjTools.Screenshot("", false);
		                screenshotButton.setEnabled(false);
		                UjTools.SafeToast(UjTools.GetStringResource("warning_msg"));
		        	}
		        }
			}
		});
	}
}

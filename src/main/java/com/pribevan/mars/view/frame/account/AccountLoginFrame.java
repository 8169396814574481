/*
 * Shows a login form that takes a player ID and a password. The constructor looks up the views,
 * styles both inputs and prefills the account from the first init parameter. It then wires the
 * send and show-password buttons and calls onShow. On send, both fields are format-checked. If
 * LoginMgr already holds login info, a confirmation dialog must be accepted before that info is
 * cleared and the login goes out; otherwise the login is sent directly. Password visibility lives
 * in a static flag, which onShown applies to the field and button.
 */
package com.pribevan.mars.view.frame.account;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatTextView;

import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.utils.UjAlertDialog;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.platform.MarsPlatform;
import com.pribevan.mars.view.FrameManager;
import com.pribevan.mars.view.frame.base.BaseFrame;

public class AccountLoginFrame extends BaseFrame {
	/**
	 * Static, so it is shared by every instance of this frame; it is overwritten only when a frame
	 * is built with a non-empty init array.
	 */
	private static String savedAccount = "";
	/**
	 * Static and starting false, so the user's show/hide choice carries over to later instances of
	 * this frame instead of resetting to hidden.
	 */
	private static boolean passwordVisible = false;

	private AppCompatTextView accountTitle = null;
	private AppCompatTextView passwordTitle = null;

	private EditText accountInput = null;
	private EditText passwordInput = null;
	private Button showPasswordButton = null;

	public AccountLoginFrame(Object[] initParams) {
		super("view_account_login", initParams);

		UjLog.LogErr("!!!!! AccountLoginFrame construct ");
		setTitle(UjTools.GetStringResource("title_acc_login"));

		accountTitle = (AppCompatTextView) findView("textAccountTitle");
		passwordTitle = (AppCompatTextView) findView("textPwdTitle");

		showPasswordButton = (Button) findView("btn_show_password");
		if (showPasswordButton != null) {
			showPasswordButton.setOnClickListener(togglePasswordListener);
		}

		accountInput = (EditText) findView("ipAccount");
		accountInput.setTypeface(Typeface.MONOSPACE);
		accountInput.setHintTextColor(Color.LTGRAY);
		accountInput.setHint(UjTools.GetSmallerString(accountInput.getHint().toString(), 2));

		passwordInput = (EditText) findView("ipPwd");
		passwordInput.setTypeface(Typeface.MONOSPACE);
		passwordInput.setHintTextColor(Color.LTGRAY);
		// The field starts masked here whatever the static flag says; onShown switches it to
		// visible if the flag is set.
		passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordInput.setHint(UjTools.GetSmallerString(passwordInput.getHint().toString(), 2));

		if (initParams != null && initParams.length > 0) {
			// The first init element must be a String, or this cast throws ClassCastException.
			savedAccount = (String) initParams[0];
			accountInput.setText(savedAccount);
		}

		setButtonClick("btnSend", loginClickListener);

		// Called last so that every view and listener above is in place before the frame is shown.
		onShow();
	}

	@Override
	public void onRelease() {
		// The click listeners read these fields, so they must not fire once the frame has been
		// released.
		accountInput = null;
		passwordInput = null;
	}

	@Override
	public void onShown() {
		if (showPasswordButton != null) {
			// Mirrors togglePasswordListener: butn_40 with a masked field when hidden, butn_39
			// with a visible-password field when shown.
			if (passwordVisible == false) {
				showPasswordButton.setBackgroundResource(UjTools.GetResourceId("drawable", "butn_40"));
				passwordInput.setTypeface(Typeface.MONOSPACE);
				passwordInput.setHintTextColor(Color.LTGRAY);
				passwordInput.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
			} else {
				showPasswordButton.setBackgroundResource(UjTools.GetResourceId("drawable", "butn_39"));
				passwordInput.setTypeface(Typeface.MONOSPACE);
				passwordInput.setHintTextColor(Color.LTGRAY);
				passwordInput.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD );
			}
		}
	}

	@Override
	protected void onUpdate(Object[] params) {
	}

	@Override
	public boolean canGoBack() {
		return false;
	}

	@Override
	public void onHide() {
	}

	View.OnClickListener loginClickListener = wrapClickListener(new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			final String account = accountInput.getText().toString();
			final String password = passwordInput.getText().toString();
			// The account is checked before the password, so when both are malformed only the
			// account-format toast appears.
			if (UjTools.CheckPlayerIdFormat(account) == false) {
				UjTools.SafeToast(UjTools.GetStringResource("MailAPI_WrongAccountFormat"));
				return;
			}
			if (UjTools.CheckPasswordFormat(password) == false) {
				UjTools.SafeToast(UjTools.GetStringResource("PasswordFormatError"));
				return;
			}
			// With stored login info, nothing is sent until the dialog is confirmed; cancelling
			// keeps the stored info and does nothing else.
			if (LoginMgr.Instance().HasInfoForLogin()) {
				UjAlertDialog.Event event = new UjAlertDialog.Event() {
					@Override
					public void OnConfirm() {
						LoginMgr.Instance().ClearMarsInfoForLogin(); // 在送出帳號登入的時候清除自訂 Login 資訊
						LoginMgr.Instance().LoginByPlayerIDWithPassword(account, password);
					}

					@Override
					public void OnCancel() {
					}
				};

				// A player bound to no platform gets the switch-account warning text, and a bound
				// player gets the clear-login-info text; both dialogs share the same confirm
				// action.
				if (LoginMgr.Instance().IsBindAnyPlatform() == false) {
					UjAlertDialog.Instance().Create(UjTools.GetStringResource("switch_account_warning_content"), event);
				} else {
					UjAlertDialog.Instance().Create(UjTools.GetStringResource("ClearLoginInfoMessage"), event);
				}
			} else {
				LoginMgr.Instance().LoginByPlayerIDWithPassword(account, password);
			}
		}
	});

	private View.OnClickListener switchAccountListener = wrapClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// With stored login info this steps back to the previous frame; without any, it opens
			// the platform's login account panel.
			if (LoginMgr.Instance().HasInfoForLogin()) {
				FrameManager.getInstance().returnToPreviousFrame();
			} else {
				MarsPlatform.OpenLoginAccountPanel();
			}
		}
	});

	private View.OnClickListener panelListener = wrapClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			FrameManager.getInstance().sendFrameMessage(0, null);
		}
	});

	private View.OnClickListener togglePasswordListener = wrapClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (showPasswordButton != null) {
				// The flag flips before the branch, so the branch applies the new state; e.g. from
				// hidden, one tap sets true and shows the butn_39 background with plain text.
				passwordVisible = !passwordVisible;
				if (passwordVisible == false) {
					showPasswordButton.setBackgroundResource(UjTools.GetResourceId("drawable", "butn_40"));
					passwordInput.setTypeface(Typeface.MONOSPACE);
					passwordInput.setHintTextColor(Color.LTGRAY);
					passwordInput.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
				} else {
					showPasswordButton.setBackgroundResource(UjTools.GetResourceId("drawable", "butn_39"));
					passwordInput.setTypeface(Typeface.MONOSPACE);
					passwordInput.setHintTextColor(Color.LTGRAY);
					passwordInput.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD );
				}
			}
		}
	});
}

/*
 * Runs the email-binding screen: the user enters an address, requests a code, then submits the
 * code. State that must outlive the frame sits in MailVerifyPlatform static fields: the address,
 * the resend deadline in epoch seconds, and the code prefix. onShown uses them to restore the
 * address, the countdown and the prefix. registerCallback installs this frame as
 * MailVerify.Callback, and onRelease removes it only if it is still the installed one. The
 * code-sent event starts the resend countdown, and a successful bind leaves the frame.
 */
package com.pribevan.mars.view.frame.account;

import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pribevan.mars.MarsSettings;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.common.utils.WaitProgress;
import com.pribevan.mars.mail.MailVerify;
import com.pribevan.mars.platform.MailVerifyPlatform;
import com.pribevan.mars.view.FrameManager;
import com.pribevan.mars.view.frame.base.BaseFrame;

import java.util.Locale;

public class EmailVerifyFrame extends BaseFrame {

	private EditText emailInput;
	private EditText verifyCodeInput;
	private Button getCodeButton;
	private Button submitButton;
	private TextView verifyPrefixText;
	/**
	 * At most one timer runs at a time; it is cancelled before a replacement is started.
	 */
	private CountDownTimer countDownTimer = null;
	/**
	 * Kept so that onRelease can tell whether the global callback still belongs to this frame.
	 */
	private MailVerify.MailVerifyCallback mailCallback = null;

	public EmailVerifyFrame(Object[] args) {
		super("view_email_verify", args);

		setTitle(UjTools.GetStringResource("title_email_verify"));

		emailInput = (EditText) findView("ipEmailAddress");
		emailInput.setHintTextColor(Color.LTGRAY);
		emailInput.setHint(UjTools.GetSmallerString(emailInput.getHint().toString(), 2));

		getCodeButton = (Button) findView("btnGetVerifyCode");
		getCodeButton.setOnClickListener(sendCodeClickListener);

		verifyPrefixText = (TextView)findView("verifyCodePrefix");
		verifyPrefixText.setVisibility(View.GONE);

		verifyCodeInput = (EditText) findView("ipVerifyCode");
		verifyCodeInput.setHintTextColor(Color.LTGRAY);
		verifyCodeInput.setHint(UjTools.GetSmallerString(verifyCodeInput.getHint().toString(), 2));
		// Code entry stays disabled until a code is sent or a stored address is restored.
		verifyCodeInput.setEnabled(false);
		verifyCodeInput.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Submit is enabled exactly while the code field holds text.
				boolean hasInput = verifyCodeInput.getText().length() > 0;
				if (hasInput) {
					submitButton.setEnabled(true);
				} else {
					submitButton.setEnabled(false);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		submitButton = (Button) findView("btnSendVerify");
		submitButton.setOnClickListener(submitClickListener);
		submitButton.setEnabled(false);

		// Registered after all views are assigned, because the callbacks write to them.
		registerCallback();

		onShow();
	}

	@Override
	public void onRelease() {
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		// Later mail events must not reach this released frame's views.
		if (MailVerify.Callback == mailCallback) {
			MailVerify.Callback = null;
		}
	}

	@Override
	public void onShown() {
		// A code typed during an earlier show is cleared each time the frame is shown.
		verifyCodeInput.setText("");

		// A stored address from an earlier visit is restored and unlocks the code field and
		// submit.
		if (!"".equals(MailVerifyPlatform._tmpMailAddress)) {
			emailInput.setText(MailVerifyPlatform._tmpMailAddress);
			verifyCodeInput.setEnabled(true);
			submitButton.setEnabled(true);
		}
		else {
			emailInput.setText("");
		}

		// _tmpTime is a deadline in epoch seconds, and 0 means none was recorded. Example: a
		// deadline 45 s from now gives secondsLeft 45, and a 45-second countdown resumes.
		if (MailVerifyPlatform._tmpTime != 0) {
			long secondsLeft = MailVerifyPlatform._tmpTime - (System.currentTimeMillis()) / 1000L;
			if (secondsLeft > 0) {
				if (countDownTimer != null)
					countDownTimer.cancel();
				countDownTimer = createCountDownTimer(secondsLeft);
				countDownTimer.start();
			} else {
				// An expired deadline re-enables the button and clears the waiting flag, so a new
				// code can be requested.
				getCodeButton.setEnabled(true);
				MailVerifyPlatform.Instance().SetIsWaitToVerify(false);
			}
		}

		if (MailVerifyPlatform._tmpVerifyPrefix != "") {
			verifyPrefixText.setVisibility(View.VISIBLE);
			// The prefix text is read fresh from MailVerify rather than from the stored copy.
			verifyPrefixText.setText(MailVerify.Instance().GetVerifyPrefix() + " -");
		}
		
		// A running timer's next tick replaces this label with the seconds count.
		getCodeButton.setText(UjTools.GetStringResource("email_verify_code"));
	}

	private CountDownTimer createCountDownTimer(final long time) {
		// Runs for (time + 1) seconds with 1-second ticks. Example: time 60 → 61000 ms. ticks
		// counts ticks, so the label shows 59s, 58s and so on, clamped at 0s.
		return new CountDownTimer((time + 1) * 1000, 1000) {
			int ticks = 0;

			@Override
			public void onTick(long millisUntilFinished) {
				ticks++;
				int secondsLeft = (int) time - ticks;

				if (secondsLeft <= 0) {
					secondsLeft = 0;
				}

				// Each tick rewrites the deadline, so a frame reopened later resumes from the
				// remaining seconds.
				MailVerifyPlatform._tmpTime = System.currentTimeMillis() / 1000L + secondsLeft;
				getCodeButton.setText(String.format(Locale.getDefault(), "%ds", secondsLeft));
			}

			@Override
			public void onFinish() {
				getCodeButton.setText(UjTools.GetStringResource("reget_email_verify_code"));
				// Clearing the waiting flag lets the next send click reach the server again.
				MailVerifyPlatform.Instance().SetIsWaitToVerify(false);
			}
		};
	}

	private OnClickListener sendCodeClickListener = wrapClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {

			if(MailVerifyPlatform.Instance().GetLockStatus())
			{
				//锁定状态下返回
				if(FrameManager.getInstance().hasPreviousFrame())
				{
					//准备回到上个界面
					if(FrameManager.getInstance().getCurrentFrameId() == 127)
					{
						FrameManager.getInstance().returnToPreviousFrame();	
					}
				}

				return;
			}

			//记录邮箱
			MailVerifyPlatform._tmpMailAddress = emailInput.getText().toString();
			MailVerify.Instance().GetVerifyCodeExpiryTime();
			String mail = emailInput.getText().toString();

			// A code request is ignored while the wait flag is set, that is, until the countdown
			// finishes.
			if(MailVerifyPlatform.Instance().IsWaitToVerify())
			{
				return;
			}

			UjLog.LogDebug("Sending Email Verify : " + mail);

			// An empty address gets a hint toast instead of a server request.
			if (mail.isEmpty()) {
				UjTools.SafeToast(UjTools.GetStringResource("email_address_hint"));
			}
			else {
				MailVerifyPlatform.Instance().GetVerifyCodeWithServer(mail);
			}
		}
	});

	private OnClickListener submitClickListener = wrapClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			String verifyCodeText = verifyCodeInput.getText().toString();

			if (verifyCodeText.isEmpty()) {
				UjTools.SafeToast(UjTools.GetStringResource("email_verify_code_hint"));
			}
			else
			{
				int result = MailVerifyPlatform.Instance().DoEmailBinding(verifyCodeText);
				// Only a result of 3 clears the code and disables submit; any other result leaves
				// the input as it is.
				if (result == 3) {
					submitButton.setEnabled(false);
					verifyCodeInput.setText("");
				}
			}
		}
	});

	private void registerCallback() {
		// The same instance goes into both the static slot and the field, so onRelease can match
		// it.
		MailVerify.Callback = mailCallback = new MailVerify.MailVerifyCallback() {
			@Override
			public void OnVerifyCodeRepeated() {
				// Both failure events dismiss the progress dialog before logging.
				WaitProgress.Instance().DismissProgress();
				UjLog.LogErr(UjTools.GetStringResource("email_verify_number_repeat_prompt"));
			}

			@Override
			public void OnLockedOrExpired() {
				WaitProgress.Instance().DismissProgress();
				UjLog.LogErr(UjTools.GetStringResource("email_verify_send_message_failed_prompt"));
			}

			@Override
			public void OnBindSucceeded() {
				UjLog.LogInfo(UjTools.GetStringResource("email_verify_success"));

				// After binding, return to the previous frame, or close the frames without one.
				if (FrameManager.getInstance().hasPreviousFrame()) {
					FrameManager.getInstance().returnToPreviousFrame();
				} else {
					FrameManager.getInstance().sendFrameMessage(0, null);
				}
			}

			@Override
			public void OnBindFailed() {
				// A failed bind is only logged; the frame and its inputs stay as they are.
				UjLog.LogInfo(UjTools.GetStringResource("email_verify_check_failed_prompt"));
			}

			@Override
			public void OnStatusChanged() {
			}

			@Override
			public void OnVerifyCodeSending() {
				// Replies arrive on the network thread; the views and the countdown belong to the UI thread.
				if (Looper.myLooper() != Looper.getMainLooper()) {
					MarsMain.Instance().GetActivity().runOnUiThread(new Runnable() {
						public void run() {
							OnVerifyCodeSending();
						}
					});
					return;
				}
				// Example: a setting of 60 starts a 61-second timer whose label counts down from
				// 59s.
				long resendSeconds = MarsSettings.mailVerifyResendSeconds;

				WaitProgress.Instance().DismissProgress();

				UjLog.LogErr(UjTools.GetStringResource("email_verify_code_is_sending"));

				verifyPrefixText.setVisibility(View.VISIBLE);
				verifyPrefixText.setText(MailVerify.Instance().GetVerifyPrefix() + " -");
				// The stored prefix includes the " -" suffix exactly as it is displayed; onShown
				// only checks that it is set.
				MailVerifyPlatform._tmpVerifyPrefix = verifyPrefixText.getText().toString();
				verifyCodeInput.setEnabled(true);

				if (countDownTimer != null)
					countDownTimer.cancel();
				countDownTimer = createCountDownTimer(resendSeconds);
				countDownTimer.start();
			}
		};
	}
}

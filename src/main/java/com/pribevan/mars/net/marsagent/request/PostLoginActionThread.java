/*
 * Runs a post-login action on its own thread: it shows an "Authing" progress indicator, sleeps for
 * the given delay, then handles mobile or email verification. For each kind, it either toasts why
 * verification cannot go on or opens that verification frame. The checks run in the order already
 * bound, permanently locked, then daily locked, so the first matching state wins. The progress
 * indicator is dismissed after the switch for every action.
 */
package com.pribevan.mars.net.marsagent.request;

import com.pribevan.mars.TelephoneVerify.TelephoneVerify;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.common.utils.WaitProgress;
import com.pribevan.mars.mail.MailVerify;
import com.pribevan.mars.platform.MailVerifyPlatform;
import com.pribevan.mars.platform.TelephoneVerifyPlatform;
import com.pribevan.mars.view.FrameManager;

public class PostLoginActionThread extends Thread {

	private LoginMgr.ActionAfterLogin action;
	/**
	 * Milliseconds to wait before the action is evaluated.
	 */
	private long delayMillis;

	public PostLoginActionThread(LoginMgr.ActionAfterLogin value, long delay) {
		delayMillis = delay;
		action = value;
	}

	@Override
	public void run() {
		super.run();

		WaitProgress.Instance().SetProgressMessage(UjTools.GetStringResource("Authing"));
		WaitProgress.Instance().ShowProgress();
		try {
			// If the sleep is interrupted, the stack trace is printed and the action still runs at
			// once.
			Thread.sleep(delayMillis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		switch (action) {
		case ACTION_VERTIFY_MOBILE:// 手機驗證

			// Being bound is checked before either lock, so a bound number is shown even when a
			// lock flag is also set.
			if (TelephoneVerifyPlatform.Instance().IsBind()) //已驗證
			{
				UjTools.SafeToast(UjTools.GetStringResource("phone_account_is_bound") + TelephoneVerify.Instance().GetBoundPhoneNumber()); //已認證帳號
			}
			else
				if (TelephoneVerifyPlatform.Instance().GetForeverLock())
				{
					UjTools.SafeToast(UjTools.GetStringResource("phone_verify_locked"));
				}
				else
					if (TelephoneVerifyPlatform.Instance().GetDailyLock())
					{
						UjTools.SafeToast(UjTools.GetStringResource("phone_verify_day_locked"));
					}
					else
					{
						// Reached only when the phone is not bound and neither lock applies.
						FrameManager.getInstance().openFrame(123);
					}
			break;

		case ACTION_VERIFY_EMAIL:// email驗證

			if (MailVerifyPlatform.Instance().IsBind()) //已驗證
			{
				UjTools.SafeToast(UjTools.GetStringResource("email_account_is_bound") + MailVerify.Instance().GetBindMail()); //已認證帳號

			}
			else if (MailVerifyPlatform.Instance().GetForeverLock())
			{
				UjTools.SafeToast(UjTools.GetStringResource("email_verify_locked")); //永久鎖住
			}
			else if (MailVerifyPlatform.Instance().GetDailyLock())
			{
				UjTools.SafeToast(UjTools.GetStringResource("email_verify_day_locked")); //暫時鎖住
			}
			else
			{
				// Reached only when the mail is not bound and neither lock applies.
				FrameManager.getInstance().openFrame(127);
			}
			break;
		// Other actions do nothing but still go through the delay and the progress display.
		default:
			break;
		}
		WaitProgress.Instance().DismissProgress();
	}
}

/*
 * Changes a mobile mail account's password under the current login session and, on success, leads
 * the user back to logging in. buildRequestData sends the account and the old and new passwords
 * from params. handleReply reports the code to MobileMailNotifier. While the login UI is open, it
 * shows a confirm-only dialog whose confirm clears the login info and frame history, then reopens
 * frame 102 with the account name.
 */
package com.pribevan.mars.net.marsagent.platformbind;

import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.utils.UjAlertDialog;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.net.BatchReplyRequest;
import com.pribevan.mars.net.marsagent.MarsAgentResultHandler;
import com.pribevan.mars.net.marsagent.MobileMailNotifier;
import com.pribevan.mars.net.marsagent.MobileMailResultCode;
import com.pribevan.mars.platform.MobileMailPlatform;
import com.pribevan.mars.view.FrameManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileMailModifyPassword extends BatchReplyRequest {

	private String mailAccount = "";

	public MobileMailModifyPassword(int type) {
		super(type);
		invalidReplyCode = 84;
		mainReplyCode = 841;
	}

	@Override
	public String buildRequestData(){

		// params: device ID, account, old password, new password. The session sent is the current
		// login session from LoginMgr, not params[0].
		mailAccount   = params[1];
		// params still needs four entries even though index 0 is not read.
		String oldPassword = params[2];
		String newPassword   = params[3];

		UjLog.LogInfo("UJAccount : " + mailAccount);

		JSONObject json = new JSONObject();
		try {
			json.put("cmd", invalidReplyCode);
			json.put("session", LoginMgr.Instance().GetLoginSession());
			json.put("mobilemailaccount", mailAccount);
			json.put("mobilemailpassword", oldPassword);
			json.put("newmobilemailpassword", newPassword);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return getTransmitData(json);
	}

	@Override
	public void processResult() {
		handleReply();
	}

	public void handleReply(){

		// Declared before the try so the log lines after it can read it. It is logged as "" when
		// parsing throws before the code is read; a nonzero status returns before any logging.
		String code = "";
		String msg  = "";

		try {
			int status = Integer.parseInt(currentReply.getString("status"));

			if( status != 0)
			{
				MarsAgentResultHandler.handleErrorReply(currentReply);
				return;
			}

			code = currentReply.getString("code");
			MobileMailNotifier.sendResult(MobileMailPlatform.MODIFY_PASSWORD, code);
			if(code.equals(MobileMailResultCode.SUCCESS))
			{
				UjLog.LogInfo(UjTools.GetStringResource("MailAPI_PasswordModifySuccess"));
				UjTools.SafeToast(UjTools.GetStringResource("MailAPI_PasswordModifySuccess"));
				if(LoginMgr.Instance().IsLoginUI()) {
					UjAlertDialog.Event confirmEvent = new UjAlertDialog.Event() {
						@Override
						public void OnConfirm() {
							// The account name is read first, then passed to frame 102 after the
							// login info and frame history are cleared.
							String accountName = LoginMgr.Instance().GetMobileMailAccount();
							LoginMgr.Instance().ClearMarsInfoForLogin();
							FrameManager.getInstance().clearHistory();
							FrameManager
							.getInstance()
							.openFrameWithData(102, new Object[] { accountName });
						};

						@Override
						public void OnCancel() {

			            };
					};
					// The dialog is ConfirmOnly and its cancel handler is empty, so confirming is
					// the only way on.
					UjAlertDialog.Instance().Create(UjTools.GetStringResource("mailmodifiedrelogin"), confirmEvent, UjAlertDialog.Type.ConfirmOnly);					
				}
			
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		UjLog.LogInfo("API Reply Code : " + code );
		UjLog.LogInfo("API Reply msg : " + msg );

	}

	@Override
	public void onNetworkError(String url) {
	}

	@Override
	public void onBadResponse(String url, int responseCode) {

	}
}

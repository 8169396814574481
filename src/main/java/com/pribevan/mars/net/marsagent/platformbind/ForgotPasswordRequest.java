/*
 * Sends a forgot-password request for a mobile mail account and reacts to the server's answer.
 * buildRequestData puts the device ID and account from params into a JSON command. handleReply
 * acts only on reply 831. A nonzero status goes to the shared error handler; otherwise the result
 * code goes to MobileMailNotifier, and a success code also brings a toast and, while the login UI
 * is open, a confirm-only dialog.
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

public class ForgotPasswordRequest extends BatchReplyRequest {

    public ForgotPasswordRequest(int type) {
        super(type);
        // 83 is sent as cmd. 831 is the only reply code handleReply acts on.
        invalidReplyCode = 83;
        mainReplyCode = 831;
    }

    @Override
    public String buildRequestData() {
        // params needs at least two entries: index 0 is sent as the session and index 1 as the
        // mail account.
        String deviceId   = params[0];
        String account   = params[1];

        JSONObject json = new JSONObject();
        try {
            json.put("cmd", invalidReplyCode);
            json.put("session", deviceId);
            json.put("mobilemailaccount", account);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return getTransmitData(json);
    }

    @Override
    public void processResult() {
        handleReply();
    }

    public void handleReply() {

        try {
            int replyCode = currentReply.getInt("reply");

            // Any other reply code is dropped with no toast, dialog or notifier call.
            if (replyCode != mainReplyCode)
                return;

            // status arrives as a string. A non-numeric value throws NumberFormatException, which
            // the JSONException catch below does not handle.
            int status = Integer.parseInt(currentReply.getString("status"));

            if( status != 0)
            {
                MarsAgentResultHandler.handleErrorReply(currentReply);
            }
            else
            {
                String code = currentReply.getString("code");
                UjLog.LogInfo("API Reply Code : " + code);

                // The notifier gets every code, whether it is a success or a failure.
                MobileMailNotifier.sendResult(MobileMailPlatform.FORGOT_PASSWORD, code);

                if( code.equals(MobileMailResultCode.SUCCESS))
                {
                    UjTools.SafeToast(UjTools.GetStringResource("mailsendtoast"));
                    if (LoginMgr.Instance().IsLoginUI()) {
                        UjAlertDialog.Event confirmEvent = new UjAlertDialog.Event() {
                            @Override
                            public void OnConfirm() {
                                // This pending action makes a later run of
                                // HashedAccountLogin.runActionAfterLogin show its
                                // ask-to-modify-password dialog. Frame 102 opens right after it is
                                // set.
                                LoginMgr.Instance().SetActionAfterLogin( LoginMgr.ActionAfterLogin.ACTION_ASK_MODIFY_MOBILEMAIL_PASSWORD);
                                FrameManager.getInstance().openFrame(102);
                            };

                            @Override
                            public void OnCancel() {
                                
                            };
                        };
                        UjAlertDialog.Instance().Create(UjTools.GetStringResource("mailsendbackloginhint"), confirmEvent, UjAlertDialog.Type.ConfirmOnly);
                    }
                }


            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNetworkError(String url) {
    }

    @Override
    public void onBadResponse(String url, int responseCode) {

    }

}

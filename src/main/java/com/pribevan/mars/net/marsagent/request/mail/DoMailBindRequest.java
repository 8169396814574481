/*
 * Sends the verification code the player typed, as action 2 of cmd 121, to bind the mail address
 * under the login session. It shares cmd 121 and reply code 1211 with SendMailBindRequest and
 * differs only in the action and the field sent.
 */
package com.pribevan.mars.net.marsagent.request.mail;

import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.net.BatchReplyRequest;
import com.pribevan.mars.mail.MailVerify;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 信箱驗證碼綁定 (cmd 121 action 2 -> 1211), like TelephoneBindVerify.
 */
public class DoMailBindRequest extends BatchReplyRequest {
    public DoMailBindRequest(int type) {
        super(type);
        invalidReplyCode = 121;
        mainReplyCode = 1211;
    }

    @Override
    public String buildRequestData() {
        String verifyCode = params[0];
        JSONObject reObject = new JSONObject();
        try {
            reObject.put("cmd", invalidReplyCode);
            reObject.put("session", LoginMgr.Instance().GetLoginSession());
            // Action 1 asks for a code; action 2 here submits one.
            reObject.put("action", 2);
            reObject.put("verifyCode", verifyCode);
        } catch (JSONException e) {
            UjLog.LogErr(getClass().getSimpleName(), e);
        }
        return getTransmitData(reObject);
    }

    @Override
    public void onBadResponse(String url, int responseCode) {
    }

    @Override
    public void onNetworkError(String url) {
    }

    @Override
    public void processResult() {
        try {
            int status = Integer.parseInt(currentReply.getString("status"));
            // Every status, zero or not, goes to MailVerify unchanged; the shared error handler is
            // not called.
            MailVerify.Instance().SendRequestBindResult(status);
        } catch (JSONException e) {
            UjLog.LogErr(getClass().getSimpleName(), e);
        }
    }
}

/*
 * Asks the server, with action 1 of cmd 121, to mail a verification code to the address in
 * params[0]. On status 0, the reply's expiry time and code prefix are stored in MailVerify first,
 * then the status update is sent, and last the result 0. A non-zero status skips all of that and
 * only sends the result with that status.
 */
package com.pribevan.mars.net.marsagent.request.mail;

import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.net.BatchReplyRequest;
import com.pribevan.mars.mail.MailVerify;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 寄送信箱驗證碼 (cmd 121 action 1 -> 1211), like TelephoneBindStart.
 */
public class SendMailBindRequest extends BatchReplyRequest {
    public SendMailBindRequest(int type) {
        super(type);
        invalidReplyCode = 121;
        mainReplyCode = 1211;
    }

    @Override
    public String buildRequestData() {
        String email = params[0];
        JSONObject reObject = new JSONObject();
        try {
            reObject.put("cmd", invalidReplyCode);
            reObject.put("session", LoginMgr.Instance().GetLoginSession());
            reObject.put("action", 1);
            reObject.put("email", email);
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
            if (status != 0) {
                // For failures the verify-code result is the only signal; the shared error handler
                // is not called.
                MailVerify.Instance().SendRequestVerifyCodeResult(status);
                return;
            }
            // The expiry arrives as a string and is parsed to int; a missing field aborts before
            // anything is stored.
            int verifyCodeExpiryTime = Integer.parseInt(currentReply.getString("verifyCodeExpiryTime"));
            MailVerify.Instance().SetVerifyCodeExpiryTime(verifyCodeExpiryTime);
            MailVerify.Instance().SetVerifyPrefix(currentReply.getString("verifyCodePrefix"));
            // Sent only after both values above are set; moving it earlier would send it before
            // they are stored.
            MailVerify.Instance().SendMailVerifyStatus();
            MailVerify.Instance().SendRequestVerifyCodeResult(status);
        } catch (JSONException e) {
            UjLog.LogErr(getClass().getSimpleName(), e);
        }
    }
}

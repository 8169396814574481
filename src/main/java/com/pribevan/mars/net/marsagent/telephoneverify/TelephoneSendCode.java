/*
 * Asks the server to send a verify code for the logged-in session; no params are read. It uses cmd
 * 92 with action 1 and shares its codes with TelephoneRequestPass, which sends action 2.
 * processResult handles the reply like TelephoneBindStart: a non-zero status is forwarded as is.
 * On success it stores the code expiry, broadcasts the status and then a result of 0, with no
 * toast.
 */
package com.pribevan.mars.net.marsagent.telephoneverify;

import com.pribevan.mars.TelephoneVerify.TelephoneVerify;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.net.BatchReplyRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 要求傳送驗證碼的回覆
 */
public class TelephoneSendCode extends BatchReplyRequest {
    public TelephoneSendCode(int type) {
        super(type);
        invalidReplyCode = 92;
        mainReplyCode = 93;
    }

    @Override
    public String buildRequestData() {
        JSONObject reObject = new JSONObject();
        try {
            reObject.put("cmd", invalidReplyCode);
            reObject.put("session", LoginMgr.Instance().GetLoginSession());
            // No telephone number is sent, unlike the action 1 request in TelephoneBindStart.
            reObject.put("action", 1);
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
                TelephoneVerify.Instance().SendSendVerifyCodeResult(status);
                return;
            }
            // A missing verifyCodeExpiryTime key is caught below and only logged, so no result is
            // sent.
            int verifyCodeExpiryTime = Integer.parseInt(currentReply.getString("verifyCodeExpiryTime"));
            TelephoneVerify.Instance().SetVerifyCodeExpiryTime(verifyCodeExpiryTime);
            TelephoneVerify.Instance().SendTelephoneVerifyStatus();
            TelephoneVerify.Instance().SendSendVerifyCodeResult(status);
        } catch (JSONException e) {
            UjLog.LogErr(getClass().getSimpleName(), e);
        }
    }
}

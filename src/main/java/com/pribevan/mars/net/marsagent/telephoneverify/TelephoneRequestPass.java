/*
 * Submits a verify code to obtain a pass time from the server and stores it in TelephoneVerify. It
 * uses cmd 92 with action 2 and shares its codes with TelephoneSendCode, which sends action 1. It
 * differs from TelephoneBindVerify in that it never sets the bind flag and reports through
 * SendRequestPassResult.
 */
package com.pribevan.mars.net.marsagent.telephoneverify;

import com.pribevan.mars.TelephoneVerify.TelephoneVerify;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.net.BatchReplyRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通關認證回覆
 */
public class TelephoneRequestPass extends BatchReplyRequest {
    public TelephoneRequestPass(int type) {
        super(type);
        invalidReplyCode = 92;
        mainReplyCode = 93;
    }

    @Override
    public String buildRequestData() {
        // params[0] is the verify code; the session comes from LoginMgr.
        String verifyCode = params[0];
        JSONObject reObject = new JSONObject();
        try {
            reObject.put("cmd", invalidReplyCode);
            reObject.put("session", LoginMgr.Instance().GetLoginSession());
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
            if (status != 0) {
                // A non-zero status reports false and keeps the stored pass time and expiry.
                TelephoneVerify.Instance().SendRequestPassResult(false);
                return;
            }
            int passTime = Integer.parseInt(currentReply.getString("passTime"));
            TelephoneVerify.Instance().SetPassTime(passTime);
            // The expiry is reset to 0 and the status is sent before the true result goes out.
            TelephoneVerify.Instance().SetVerifyCodeExpiryTime(0);
            TelephoneVerify.Instance().SendTelephoneVerifyStatus();
            TelephoneVerify.Instance().SendRequestPassResult(true);
        } catch (JSONException e) {
            UjLog.LogErr(getClass().getSimpleName(), e);
        }
    }
}

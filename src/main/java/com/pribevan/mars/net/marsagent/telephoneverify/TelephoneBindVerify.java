/*
 * Submits the verify code that completes a telephone bind and updates TelephoneVerify with the
 * outcome. It is sent as cmd 90 with action 2, while TelephoneBindStart sends action 1 with the
 * same codes. On status 0 the reply's passTime is stored, the bind flag is set and the code expiry
 * is reset to 0. Only then are the status and a true result broadcast.
 */
package com.pribevan.mars.net.marsagent.telephoneverify;

import com.pribevan.mars.TelephoneVerify.TelephoneVerify;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.net.BatchReplyRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 電話認證資料回覆
 */
public class TelephoneBindVerify extends BatchReplyRequest {
    public TelephoneBindVerify(int type) {
        super(type);
        invalidReplyCode = 90;
        mainReplyCode = 91;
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
                // A non-zero status reports false and leaves the pass time, bind flag and expiry
                // unchanged.
                TelephoneVerify.Instance().SendBindResult(false);
                return;
            }
            int passTime = Integer.parseInt(currentReply.getString("passTime"));
            TelephoneVerify.Instance().SetPassTime(passTime);
            TelephoneVerify.Instance().SetBindStatus(true);
            TelephoneVerify.Instance().SetVerifyCodeExpiryTime(0);
            // The status is sent only after the pass time, bind flag and expiry have been updated,
            // and before the true result.
            TelephoneVerify.Instance().SendTelephoneVerifyStatus();
            TelephoneVerify.Instance().SendBindResult(true);
        } catch (JSONException e) {
            UjLog.LogErr(getClass().getSimpleName(), e);
        }
    }
}

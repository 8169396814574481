/*
 * Starts binding a telephone number to the logged-in account by asking the server to send a verify
 * code. It shares cmd 90 and reply code 91 with TelephoneBindVerify and differs by sending action
 * 1. processResult forwards any non-zero status to SendSendVerifyCodeResult. On success it stores
 * the code expiry, broadcasts the verify status, then the result, and shows a toast.
 */
package com.pribevan.mars.net.marsagent.telephoneverify;

import com.pribevan.mars.TelephoneVerify.TelephoneVerify;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.net.BatchReplyRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 綁定電話開始
 */
public class TelephoneBindStart extends BatchReplyRequest {
    public TelephoneBindStart(int type) {
        super(type);
        invalidReplyCode = 90;
        mainReplyCode = 91;
    }

    @Override
    public String buildRequestData() {
        // params[0] is the telephone number; the session comes from LoginMgr.
        String telephoneNumber = params[0];
        JSONObject reObject = new JSONObject();
        try {
            reObject.put("cmd", invalidReplyCode);
            reObject.put("session", LoginMgr.Instance().GetLoginSession());
            reObject.put("action", 1);
            reObject.put("telephoneNumber", telephoneNumber);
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
            UjLog.LogDebug("RequestStartTelephoneBind");
            int status = Integer.parseInt(currentReply.getString("status"));
            if (status != 0) {
                // The raw non-zero status is forwarded as is, not reduced to a boolean.
                TelephoneVerify.Instance().SendSendVerifyCodeResult(status);
                return;
            }

            // The reply gives seconds from now; the setter adds the system second to them.
            int verifyCodeExpiryTime = Integer.parseInt(currentReply.getString("verifyCodeExpiryTime"));
            TelephoneVerify.Instance().SetVerifyCodeExpiryTime(verifyCodeExpiryTime);
            // The status is sent after the expiry is stored and before the result, which is 0 on
            // this path.
            TelephoneVerify.Instance().SendTelephoneVerifyStatus();
            TelephoneVerify.Instance().SendSendVerifyCodeResult(status);
            // Only this bind-start path shows a toast. TelephoneSendCode handles the same reply
            // field without one.
            UjTools.SafeToast(UjTools.GetStringResource("phone_verify_code_is_running"));
        } catch (JSONException e) {
            UjLog.LogErr(getClass().getSimpleName(), e);
        }
    }
}

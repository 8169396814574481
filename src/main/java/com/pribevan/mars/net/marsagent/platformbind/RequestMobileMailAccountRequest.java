/*
 * Creates a mobile-mail account from a device ID, an account name and a password, then reports the
 * outcome. A non-zero status goes to the shared error handler. With status 0, the reply's own
 * result code is always passed to MobileMailNotifier, and only the SUCCESS code also records the
 * account in LoginMgr, in both the plain and the Sys copy.
 */
package com.pribevan.mars.net.marsagent.platformbind;

import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.net.BatchReplyRequest;
import com.pribevan.mars.net.marsagent.MarsAgentResultHandler;
import com.pribevan.mars.net.marsagent.MobileMailNotifier;
import com.pribevan.mars.net.marsagent.MobileMailResultCode;
import com.pribevan.mars.platform.MobileMailPlatform;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a mobile-mail account (cmd 81 -> 811).
 */
public class RequestMobileMailAccountRequest extends BatchReplyRequest {

    /**
     * Set by buildRequestData so that processResult knows which account to record; the build must
     * come first.
     */
    private String mailAccount = "";

    public RequestMobileMailAccountRequest(int type) {
        super(type);
        invalidReplyCode = 81;
        mainReplyCode = 811;
    }

    @Override
    public String buildRequestData() {
        // params: device ID (sent as the session), account, password.
        String deviceId = params[0];
        mailAccount = params[1];
        String mailPassword = params[2];

        JSONObject json = new JSONObject();
        try {
            json.put("cmd", invalidReplyCode);
            // Unlike most requests in this package, no LoginMgr session is read here.
            json.put("session", deviceId);
            json.put("mobilemailaccount", mailAccount);
            json.put("mobilemailpassword", mailPassword);
        } catch (JSONException e) {
            // Errors are only printed, and the request still goes out with whatever fields were
            // set.
            e.printStackTrace();
        }

        return getTransmitData(json);
    }

    @Override
    public void processResult() {
        try {
            int status = Integer.parseInt(currentReply.getString("status"));
            if (status != 0) {
                MarsAgentResultHandler.handleErrorReply(currentReply);
                return;
            }
            // Even with status 0 the reply carries a result code, which decides the notification
            // and whether the account is stored.
            String code = currentReply.getString("code");
            UjLog.LogInfo("API Reply Code : " + code);
            MobileMailNotifier.sendResult(MobileMailPlatform.CREATE_ACCOUNT, code);
            if (code.equals(MobileMailResultCode.SUCCESS)) {
                LoginMgr.Instance().SetMobileMailAccount(mailAccount);
                LoginMgr.Instance().SetSysMobileMailAccount(mailAccount);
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

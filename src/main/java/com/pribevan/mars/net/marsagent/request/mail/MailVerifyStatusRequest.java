/*
 * Asks for the mail verification status of the logged-in player, with cmd 122 and only the
 * session, no action. processResult passes the whole reply to MailVerify.UpdateStatusData without
 * reading the status itself, so all field checks happen there.
 */
package com.pribevan.mars.net.marsagent.request.mail;

import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.net.BatchReplyRequest;
import com.pribevan.mars.mail.MailVerify;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 信箱驗證狀態 (cmd 122 -> 1221), like TelephoneStatusUpdate.
 */
public class MailVerifyStatusRequest extends BatchReplyRequest {
    public MailVerifyStatusRequest(int type) {
        super(type);
        invalidReplyCode = 122;
        mainReplyCode = 1221;
    }

    @Override
    public String buildRequestData() {
        JSONObject reObject = new JSONObject();
        try {
            reObject.put("cmd", invalidReplyCode);
            reObject.put("session", LoginMgr.Instance().GetLoginSession());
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
        // Nothing is read from the reply in this class, so no JSONException can arise here.
        MailVerify.Instance().UpdateStatusData(currentReply);
    }
}

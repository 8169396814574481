/*
 * Fetches the telephone verify status for the current session by sending only cmd 88 and the
 * session. processResult passes the whole reply to TelephoneVerify.UpdateStatusData without
 * reading status here. Any reading of the reply's fields is therefore left to that method.
 */
package com.pribevan.mars.net.marsagent.telephoneverify;

import com.pribevan.mars.TelephoneVerify.TelephoneVerify;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.net.BatchReplyRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 取得電話認證狀態
 */
public class TelephoneStatusUpdate extends BatchReplyRequest {
    public TelephoneStatusUpdate(int type) {
        super(type);
        invalidReplyCode = 88;
        mainReplyCode = 89;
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
        // No try block is used because this class reads no reply keys itself.
        TelephoneVerify.Instance().UpdateStatusData(currentReply);
    }
}

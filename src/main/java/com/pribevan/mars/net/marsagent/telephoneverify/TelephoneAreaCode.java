/*
 * Fetches the telephone area codes for the SDK's current language and caches them in
 * TelephoneVerify. The request carries cmd 123, the session and the language code. processResult
 * stores the reply's "areaCode" object together with a language code, then notifies the static
 * callback if one is set. No status field is checked here.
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
 * 取得這個語言對應的電話前置代號
 */
public class TelephoneAreaCode extends BatchReplyRequest {
    /**
     * 建構子
     *
     * @param type
     *            Network 的型態
     */
    public TelephoneAreaCode(int type) {
        super(type);
        invalidReplyCode = 123;
        mainReplyCode = 1231;
    }

    @Override
    public String buildRequestData() {
        JSONObject reObject = new JSONObject();
        try {
            reObject.put("cmd", invalidReplyCode);
            reObject.put("session", LoginMgr.Instance().GetLoginSession());
            reObject.put("language_code", UjTools.GetSDKLanguage());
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
            TelephoneVerify.Instance().SetTmpAreaCode(currentReply.getJSONObject("areaCode"));
            // The language is read again when the reply arrives, not taken from the request, and
            // is stored alongside the area codes.
            TelephoneVerify.Instance().SetTmpLanguageCode(UjTools.GetSDKLanguage());

            // The callback fires only after both values are stored. A missing "areaCode" throws
            // before either is set, and no callback runs.
            if (TelephoneVerify.Callback != null) {
                TelephoneVerify.Callback.onAreaCodeReceived();
            }
        } catch (JSONException e) {
            UjLog.LogErr(getClass().getSimpleName(), e);
        }
    }
}

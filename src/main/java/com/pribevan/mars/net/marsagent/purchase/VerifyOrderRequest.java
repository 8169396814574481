/*
 * Sends a purchase signature and original JSON, plus an optional order id, for server
 * verification. A nonzero status shows a toast and sends a verify-fail message with the status to
 * the game, logging an extra error line for 67013. A zero status logs a checkout event for the
 * product found under "partyTrack".
 */
package com.pribevan.mars.net.marsagent.purchase;

import android.os.Bundle;

import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.net.BatchReplyRequest;
import com.pribevan.mars.facebook.FacebookManager;
import com.pribevan.mars.platform.GooglePlatform;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyOrderRequest extends BatchReplyRequest {
    public VerifyOrderRequest(int batchcmd) {
        super(batchcmd);

        invalidReplyCode = 67;
        mainReplyCode = 68;
    }

    @Override
    public void onNetworkError(String message) {
    }

    @Override
    public void onBadResponse(String message, int code) {
    }

    @Override
    public String buildRequestData() {
        // Signature and original JSON are required; fewer than two params throws here, outside the
        // try.
        String signature = params[0];
        String originalJson = params[1];
        // The order id is the only optional param: with two params it stays "" and is sent empty,
        // while three or more use params[2].
        String order = "";

        if (params.length > 2) {
            order = params[2];
        }

        JSONObject data = new JSONObject();
        try {
            data.put("cmd", invalidReplyCode);
            data.put("session", LoginMgr.Instance().GetLoginSession());
            data.put("action", 2);
            data.put("signature", signature);
            data.put("originalJson", originalJson);
            data.put("order", order);
        }
        catch (JSONException ex) {
            UjLog.LogErr(this.getClass().getSimpleName(), ex);
        }
        return getTransmitData(data);
    }

    @Override
    public void processResult() {
        try {
            int status = Integer.parseInt(currentReply.getString("status"));

            if (status != 0)
            {
                if (status == 67013)
                {
                    UjLog.LogErr("STATUS_UPDATE_UJ_ORDER_FAIL (code = " + status +")");
                }

                // The toast text is the "VerifyOrderFail" resource with the status appended, so
                // status 67013 adds "67013".
                UjTools.SafeToast(UjTools.GetStringResource("VerifyOrderFail") + status);
                MarsMain.Instance().SendMessage("2"
                        , GooglePlatform.GOOGLE_PLATFORM_VERIFY_FAIL_MSG
                        , new String[]{""+ status});
                return;
            }

            // Success requires the "partyTrack" object and its "productId"; if either is missing
            // the catch only logs and no event is sent.
            JSONObject partyTrack = currentReply.getJSONObject("partyTrack");
            String productId = partyTrack.getString("productId");

            // 回報 Event 給 Facebook Analytics
            Bundle params = new Bundle();
            params.putString("fb_content_type", "product");
            params.putString("fb_content_id", productId);
            params.putInt("fb_num_items", 1);
            params.putInt("fb_payment_info_available", 1);
            params.putString("fb_currency", "TWD");
            FacebookManager.getInstance().logEventWithParams(
                    "fb_mobile_initiated_checkout", params);
        }
        catch (JSONException ex) {
            UjLog.LogErr(this.getClass().getSimpleName(), ex);
        }
    }
}

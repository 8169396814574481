/*
 * Sends a purchase's original JSON, order key, signature and related ids to the server, then
 * reports the outcome to GoogleBillingManager.onConsumeOrderResult. A zero-status reply also logs
 * a checkout event for the product through FacebookManager. Network, bad-response and service
 * errors report 41006, 41007 and 41008, and a reply that fails JSON parsing reports 41005, each
 * with empty ids and a count of 0.
 */
package com.pribevan.mars.net.marsagent.purchase;

import android.os.Bundle;

import com.pribevan.mars.billing.GoogleBillingManager;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.net.BatchReplyRequest;
import com.pribevan.mars.facebook.FacebookManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PayVerifyRequest extends BatchReplyRequest {
    public PayVerifyRequest(int batchcmd) {
        super(batchcmd);

        invalidReplyCode = 113;
        mainReplyCode = 1131;
    }

    @Override
    public void onNetworkError(String message) {
        reportError(41006);
    }

    @Override
    public void onBadResponse(String message, int code) {
        reportError(41007);
    }

    @Override
    public void onServiceError() {
        UjLog.LogWarn("OnServiceError, cmd = "+ command);
        reportError(41008);
    }

    @Override
    public String buildRequestData() {
        // params needs six entries in this order, read outside the try.
        String json = params[0];
        String uniqueKey = params[1];
        String develop = params[2];
        String serverID = params[3];
        String characterID = params[4];
        String signature = params[5];

        JSONObject data = new JSONObject();
        try {
            data.put("cmd", invalidReplyCode);
            data.put("session", LoginMgr.Instance().GetLoginSession());
            data.put("action", 22);
            data.put("originalJson", json);
            data.put("order", uniqueKey);
            // The third param is sent under "c_status".
            data.put("c_status", develop);
            data.put("pay_source", 1);
            data.put("serverId", serverID);
            data.put("characterId", characterID);
            data.put("signature", signature);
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
            String productId = "";
            String ujOrderId = "";
            int orderListCount = 0;

            if (status == 0) {
                // A zero status requires a "partyTrack" object with "productId" and a top-level
                // integer "orderListCount"; "ujOrderId" may be absent and then stays "".
                JSONObject partyTrack = currentReply.getJSONObject("partyTrack");
                productId = partyTrack.getString("productId");
                orderListCount = currentReply.getInt("orderListCount");
                if (partyTrack.has("ujOrderId")) {
                    ujOrderId = partyTrack.getString("ujOrderId");
                }

                // 回報 Event 給 Facebook Analytics
                Bundle params = new Bundle();
                // The local Bundle shadows the inherited params array for the rest of this block.
                params.putString("fb_content_type", "product");
                params.putString("fb_content_id", productId);
                params.putInt("fb_num_items", 1);
                params.putInt("fb_payment_info_available", 1);
                // The event records one item with a fixed currency code; only the product id
                // varies.
                params.putString("fb_currency", "TWD");
                FacebookManager.getInstance().logEventWithParams(
                        "fb_mobile_initiated_checkout", params);
            }
            GoogleBillingManager.getInstance().onConsumeOrderResult(status, ujOrderId, productId, orderListCount);
        }
        catch (JSONException ex) {
            // A JSONException in the success branch skips both the event and the normal callback,
            // so the manager gets 41005 instead.
            reportError(41005);
            UjLog.LogErr(this.getClass().getSimpleName(), ex);
        }
    }

    private void reportError(int status) {
        GoogleBillingManager.getInstance().onConsumeOrderResult(status, "", "", 0);
    }
}

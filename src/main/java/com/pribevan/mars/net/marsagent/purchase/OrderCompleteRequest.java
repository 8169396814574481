/*
 * Sends a purchase's signature, original JSON and order id to the server for verification and
 * reports the outcome to GoogleBillingManager.onVerifyOrderResult. A parsed reply passes its
 * status, and the error handlers pass 41006, 41007 or 41008. A reply that fails JSON parsing
 * passes 41005, each failure with empty ids and a platform code of -1.
 */
package com.pribevan.mars.net.marsagent.purchase;

import com.pribevan.mars.billing.GoogleBillingManager;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.net.BatchReplyRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderCompleteRequest extends BatchReplyRequest {
    public OrderCompleteRequest(int batchcmd) {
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
        // params needs five entries in this order; a shorter array throws here, outside the try.
        String signature = params[0];
        String originalJson = params[1];
        String order = params[2];
        String serverID = params[3];
        String characterID = params[4];

        JSONObject data = new JSONObject();
        try {
            data.put("cmd", invalidReplyCode);
            data.put("session", LoginMgr.Instance().GetLoginSession());
            data.put("action", 21);
            data.put("signature", signature);
            data.put("originalJson", originalJson);
            data.put("order", order);
            data.put("pay_source", 1);
            data.put("serverId", serverID);
            data.put("characterId", characterID);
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
            // A missing ujPlatformCode defaults to "-1" and parses to -1, the same value
            // reportError sends; a non-numeric value throws NumberFormatException, which is not
            // caught.
            int ujPlatformCode = Integer.parseInt(currentReply.optString("ujPlatformCode","-1"));
            String productId = "";
            String ujOrderId = "";

            if (status == 0) {
                productId = currentReply.getString("productId");
                ujOrderId = currentReply.getString("ujOrderId");
            }

            GoogleBillingManager.getInstance().onVerifyOrderResult(status, ujOrderId, productId, ujPlatformCode);
        }
        catch (JSONException ex) {
            // Reporting before logging means the billing manager still gets the 41005 result when
            // a success reply lacks productId or ujOrderId.
            reportError(41005);
            UjLog.LogErr(this.getClass().getSimpleName(), ex);
        }
    }

    private void reportError(int status) {
        GoogleBillingManager.getInstance().onVerifyOrderResult(status, "", "", -1);
    }
}

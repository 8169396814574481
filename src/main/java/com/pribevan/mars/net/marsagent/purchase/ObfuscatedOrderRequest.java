/*
 * Asks the server to create an order for an item and passes the result to
 * GoogleBillingManager.onCreateOrderResult. buildRequestData sends five required params plus an
 * optional country. processResult forwards the status with four reply strings on success or empty
 * strings otherwise. Network, bad-response and service errors call the same callback with 41006,
 * 41007 or 41008 and four empty strings.
 */
package com.pribevan.mars.net.marsagent.purchase;

import com.pribevan.mars.billing.GoogleBillingManager;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.net.BatchReplyRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ObfuscatedOrderRequest extends BatchReplyRequest {
    public ObfuscatedOrderRequest(int batchcmd) {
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
        JSONObject data = new JSONObject();
        // All reads precede the puts, so if params has fewer than five entries data stays empty
        // and is still sent after the stack trace is printed.
        String itemId = "", serverID = "", characterID = "", characterName ="", extraInfo = "", country = "";
        try {
            itemId = params[0];
            serverID = params[1];
            characterID = params[2];
            characterName = params[3];
            extraInfo = params[4];
            // Index 5 goes through getParam with an "" default, making country the only optional
            // param.
            country = getParam(5, "");

            data.put("cmd", invalidReplyCode);
            data.put("session", LoginMgr.Instance().GetLoginSession());
            data.put("action", 20);
            // itemId must parse as a decimal integer; a NumberFormatException is not caught by
            // either handler.
            data.put("itemId", Integer.valueOf(itemId));
            data.put("serverID", serverID);
            data.put("characterID", characterID);
            data.put("characterName", characterName);
            data.put("extraInformation", extraInfo);
            data.put("country", country);
            data.put("platform", 1);
        }
        catch (JSONException ex) {
            UjLog.LogErr(this.getClass().getSimpleName(), ex);
        } catch (ArrayIndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }
        return getTransmitData(data);
    }

    @Override
    public void processResult() {
        try {
            int status = Integer.parseInt(currentReply.getString("status"));
            String ujOrderId = "";
            String productId = "";
            String obfuscatedProfileId = "";
            String obfuscatedAccountId = "";

            // Only a zero status requires the four reply fields; if one is missing it throws, the
            // catch only logs, and onCreateOrderResult is not called for that reply.
            if (status == 0) {
                ujOrderId = currentReply.getString("ujOrderId");
                productId = currentReply.getString("productId");
                obfuscatedProfileId = currentReply.getString("ObfuscatedProfileId");
                obfuscatedAccountId = currentReply.getString("ObfuscatedAccountId");
            }
            GoogleBillingManager.getInstance().onCreateOrderResult(status, ujOrderId, productId, obfuscatedProfileId, obfuscatedAccountId);
        }
        catch (JSONException ex) {
            UjLog.LogErr(this.getClass().getSimpleName(), ex);
        }
    }

    private void reportError(int status) {
        GoogleBillingManager.getInstance().onCreateOrderResult(status, "", "", "", "");
    }
}

/*
 * Requests a server order for a design id and reports the outcome to PlatformMgr.OnCreateUjOrder.
 * buildRequestData reads eight params and stores the parsed platform code in a field, and
 * processResult and each error handler pass that field back with a status. Success forwards the
 * order id and three reply strings. Network, bad-response and service errors forward the fixed
 * codes 41006, 41007 and 41008 with an empty order id and an empty array.
 */
package com.pribevan.mars.net.marsagent.purchase;

import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.net.BatchReplyRequest;
import com.pribevan.mars.platform.PlatformMgr;

import org.json.JSONException;
import org.json.JSONObject;

public class DesignOrderRequest extends BatchReplyRequest {
    /**
     * Set only in buildRequestData, so it keeps its default 0 if the request fails before
     * params[6] is parsed, and reportError then sends 0.
     */
    private int platform;

    public DesignOrderRequest(int batchcmd) {
        super(batchcmd);

        invalidReplyCode = 124;
        mainReplyCode = 1241;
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
        String productId =  "";
        String serverID = "";
        String characterID = "";
        String characterName = "";
        String extraInfo = "";
        String paySource = "";
        String countryCode = "";
        String customObj   = "";

        // All eight params are read before any put, so a short params array leaves data empty; the
        // caught exception is printed and the empty object is still sent.
        try {
            productId = params[0];
            serverID = params[1];
            characterID = params[2];
            characterName = params[3];
            extraInfo = params[4];
            paySource = params[5];
            countryCode = params[6];
            customObj   = params[7];

            data.put("cmd", invalidReplyCode);
            data.put("session", LoginMgr.Instance().GetLoginSession());
            data.put("action", 30);
            data.put("designId", Integer.valueOf(productId));
            data.put("serverID", serverID);
            data.put("characterID", characterID);
            data.put("characterName", characterName);
            data.put("extraInformation", extraInfo);
            data.put("paySource", paySource);
            // The same params[6] string is sent under "platform" and parsed into the field below;
            // a non-numeric value throws NumberFormatException, which neither catch handles.
            data.put("platform", countryCode);
            data.put("customObj", customObj);
            platform = Integer.valueOf(countryCode);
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

            // On a nonzero status the empty strings are passed on, so processResult hands over a
            // three-element array either way, unlike reportError's empty one.
            if (status == 0) {
                ujOrderId = currentReply.getString("ujOrderId");
                productId = currentReply.getString("productId");
                obfuscatedProfileId = currentReply.getString("ObfuscatedProfileId");
                obfuscatedAccountId = currentReply.getString("ObfuscatedAccountId");
            }
            // Array order is product id, profile id, account id, as read from the reply.
            PlatformMgr.Instance().OnCreateUjOrder(platform, status, ujOrderId, new String[]{productId, obfuscatedProfileId, obfuscatedAccountId});
        }
        catch (JSONException ex) {
            UjLog.LogErr(this.getClass().getSimpleName(), ex);
        }
    }

    private void reportError(int status) {
        PlatformMgr.Instance().OnCreateUjOrder(platform, status, "", new String[0]);
    }
}

/*
 * Creates an order on the server for one product and checks the reply. buildRequestData packs five
 * caller params (product id, server id, character id and name, extra info) with the login session
 * into JSON and hands it to getTransmitData. processResult later reads the reply from
 * currentReply, which the base class fills. A nonzero status dismisses the wait progress and shows
 * a toast, while a zero status only has its required fields and token checked.
 */
package com.pribevan.mars.net.marsagent.purchase;

import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.common.utils.WaitProgress;
import com.pribevan.mars.core.net.BatchReplyRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateOrderRequest extends BatchReplyRequest {
    public CreateOrderRequest(int batchcmd) {
        super(batchcmd);

        // invalidReplyCode is also sent as the "cmd" value in buildRequestData, so changing it
        // changes the command the server receives.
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
        // params must hold at least five entries; a shorter array throws
        // ArrayIndexOutOfBoundsException here, before the try block.
        String productId = params[0];
        String serverID = params[1];
        String characterID = params[2];
        String characterName = params[3];
        String extraInfo = params[4];

        JSONObject data = new JSONObject();
        try {
            data.put("cmd", invalidReplyCode);
            data.put("session", LoginMgr.Instance().GetLoginSession());
            data.put("action", 1);
            // productId must be a decimal integer string; otherwise Integer.valueOf throws
            // NumberFormatException, which the JSONException catch does not handle.
            data.put("itemId", Integer.valueOf(productId));
            data.put("serverID", serverID);
            data.put("characterID", characterID);
            data.put("characterName", characterName);
            data.put("extraInformation", extraInfo);
            data.put("platform", 1);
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
            if (status != 0) {
                WaitProgress.Instance().DismissProgress();

                // For 67005 an extra error log line is written in addition to the toast below.
                if (status == 67005)
                {
                    UjLog.LogErr("STATUS_CREATE_UJ_ORDER_FAIL (code = " + status +")");
                }

                // The toast text is the resource string with the raw status appended, so status
                // 67005 shows the resource text followed by "67005".
                UjTools.SafeToast(UjTools.GetStringResource("CreateOrderFail") + status);
                return;
            }

            // These reads throw if the reply lacks the fields; their values are not used.
            currentReply.getString("ujOrderId");
            currentReply.getString("productId");

            UjTools.getSHA256(LoginMgr.Instance().GetPlayerID());
            String spToken = currentReply.optString("spToken", "");
            // optString defaults to "", so a missing or empty token is logged as an error instead
            // of throwing.
            if (spToken.equals("")) {
                UjLog.LogErr("Missing [spToken] on CreateUJOrder...", true);
            }
        }
        catch (JSONException ex) {
            UjLog.LogErr(this.getClass().getSimpleName(), ex);
        }
    }
}

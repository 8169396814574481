/*
 * Asks the server for the order list of one character, identified by server id, character id and
 * name. It forwards the count from a successful reply to the game through MarsMain.SendMessage. A
 * nonzero status returns without sending anything.
 */
package com.pribevan.mars.net.marsagent.purchase;

import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.net.BatchReplyRequest;
import com.pribevan.mars.platform.GooglePlatform;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderListRequest extends BatchReplyRequest {
    public OrderListRequest(int batchcmd) {
        super(batchcmd);

        invalidReplyCode = 113;
        mainReplyCode = 1131;
    }

    @Override
    public void onNetworkError(String message) {
    }

    @Override
    public void onBadResponse(String message, int code) {
    }

    @Override
    public String buildRequestData() {
        // params must hold at least three entries, read before the try, so a shorter array throws
        // ArrayIndexOutOfBoundsException out of this method.
        String serverID = params[0];
        String characterID = params[1];
        String characterName = params[2];

        JSONObject data = new JSONObject();
        try {
            data.put("cmd", invalidReplyCode);
            data.put("session", LoginMgr.Instance().GetLoginSession());
            data.put("action", 24);
            data.put("serverID", serverID);
            data.put("characterID", characterID);
            data.put("characterName", characterName);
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
                return;
            }

            // The count is sent as a one-element string array read with getString, so a missing
            // "orderListCount" throws and is only logged.
            MarsMain.Instance().SendMessage("2"
                    , GooglePlatform.GOOGLE_PLATFORM_SEND_UJ_ORDER_LIST
                    , new String[]{currentReply.getString("orderListCount")});
        }
        catch (JSONException ex) {
            UjLog.LogErr(this.getClass().getSimpleName(), ex);
        }
    }
}

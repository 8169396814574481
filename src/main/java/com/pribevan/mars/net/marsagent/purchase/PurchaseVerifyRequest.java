/*
 * Sends one purchase's signature and original JSON, with the server id and character id and name,
 * for server verification, and drives PurchaseManager's queue from the reply. A failed status
 * starts the next queued purchase if there is one and sends the status to the game. A success
 * sends the order list count only when nothing is queued, then calls finishCurrent.
 */
package com.pribevan.mars.net.marsagent.purchase;

import com.pribevan.mars.billing.PurchaseManager;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.net.BatchReplyRequest;
import com.pribevan.mars.platform.GooglePlatform;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseVerifyRequest extends BatchReplyRequest {
    public PurchaseVerifyRequest(int batchcmd) {
        super(batchcmd);

        invalidReplyCode = 115;
        mainReplyCode = 116;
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
        String serverID = "";
        String characterID = "";
        String characterName = "";
        String signature = "";
        String originalJson = "";

        // All five params are read before any put, so a short params array leaves data empty,
        // prints the stack trace, and still sends it.
        try {
            serverID = params[0];
            characterID = params[1];
            characterName = params[2];
            signature = params[3];
            originalJson = params[4];

            data.put("cmd", invalidReplyCode);
            data.put("session", LoginMgr.Instance().GetLoginSession());
            data.put("action", 2);
            data.put("serverID", serverID);
            data.put("characterID", characterID);
            data.put("characterName", characterName);
            data.put("signature", signature);
            data.put("originalJson", originalJson);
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
            if (status != 0) {
                // sendNextQueued runs only when something is waiting; the failure message is sent
                // either way.
                if (PurchaseManager.getInstance().getQueueSize() > 0)
                    PurchaseManager.getInstance().sendNextQueued();

                MarsMain.Instance().SendMessage("2"
                        , GooglePlatform.GOOGLE_PLATFORM_VERIFY_FAIL_MSG
                        , new String[]{""+ status});
                return;
            }

            // The size is read before finishCurrent, so this check sees the queue as it was when
            // the reply arrived.
            if (PurchaseManager.getInstance().getQueueSize() <= 0) {
                MarsMain.Instance().SendMessage("2"
                        , GooglePlatform.GOOGLE_PLATFORM_SEND_UJ_ORDER_LIST
                        , new String[]{currentReply.getString("orderListCount")});
            }
            PurchaseManager.getInstance().finishCurrent();
        }
        catch (JSONException ex) {
            UjLog.LogErr(this.getClass().getSimpleName(), ex);
        }
    }

    private void reportError(int status) {

    }
}

/*
 * Sends an inventory query carrying the login session, the app package name and the key passed as
 * params[0], then reads the product id list from a successful reply. On a nonzero status
 * processResult returns silently. On success it collects each value of the "list" object and logs
 * the start of the query.
 */
package com.pribevan.mars.net.marsagent.purchase;

import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.net.BatchReplyRequest;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class InventoryQueryRequest extends BatchReplyRequest {
    public InventoryQueryRequest(int batchcmd) {
        super(batchcmd);

        // invalidReplyCode doubles as the "cmd" field of the outgoing JSON.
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
        String googleRSAKey = params[0];
        JSONObject data = new JSONObject();
        try {
            data.put("cmd", invalidReplyCode);
            data.put("session", LoginMgr.Instance().GetLoginSession());
            data.put("action", 6);
            data.put("packageName", MarsMain.Instance().GetContext().getPackageName());
            data.put("googleRSAKey", googleRSAKey);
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
            // Nonzero statuses end here without a log line or callback.
            if (status != 0) {
                return;
            }

            // Values are appended in the order keys() yields them; a missing "list" object throws
            // before the loop, and the catch logs it and skips the info line.
            JSONObject productIdLists = currentReply.getJSONObject("list");
            Iterator<String> keysList = productIdLists.keys();
            ArrayList productIdList = new ArrayList<>();
            while (keysList.hasNext()) {
                String key = keysList.next();
                productIdList.add(productIdLists.getString(key));
            }

            UjLog.LogInfo("start query all inventory");
        }
        catch (JSONException ex) {
            UjLog.LogErr(this.getClass().getSimpleName(), ex);
        }
    }
}

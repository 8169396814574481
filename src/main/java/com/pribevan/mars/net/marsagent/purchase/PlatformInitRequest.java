/*
 * Initialises purchasing by sending the app package name, a key and a country code to the server.
 * It then passes the returned product ids to GoogleBillingManager.onProductIdsReady. On a zero
 * status it reads two JSON objects, "list" and "s_list", and copies each one's values into its own
 * list. On any other status both lists stay empty, but the callback still runs with the status.
 */
package com.pribevan.mars.net.marsagent.purchase;

import com.pribevan.mars.billing.GoogleBillingManager;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.net.BatchReplyRequest;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformInitRequest extends BatchReplyRequest {
    public PlatformInitRequest(int batchcmd) {
        super(batchcmd);

        invalidReplyCode = 57;
        mainReplyCode = 58;
    }

    @Override
    public void onNetworkError(String message) {
    }

    @Override
    public void onBadResponse(String message, int code) {
    }

    @Override
    public String buildRequestData() {
        // params must hold at least two entries; a shorter array throws here, outside the try.
        String googleRSAKey = params[0];
        String country = params[1];

        JSONObject data = new JSONObject();
        try {
            data.put("cmd", invalidReplyCode);
            data.put("session", LoginMgr.Instance().GetLoginSession());
            data.put("action", 23);
            data.put("packageName", MarsMain.Instance().GetContext().getPackageName());
            data.put("googleRSAKey", googleRSAKey);
            data.put("country", country);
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
            ArrayList<String> productIdList = new ArrayList<>();
            ArrayList<String> subProductIdList = new ArrayList<>();

            if (status == 0) {
                // Both objects are required on success; if either is missing, or a value can't be
                // read, the catch only logs and onProductIdsReady is not called.
                JSONObject productIdLists = currentReply.getJSONObject("list");
                JSONObject subProductIdLists = currentReply.getJSONObject("s_list");

                Iterator<String> keysList = productIdLists.keys();
                while (keysList.hasNext()) {
                    String key = keysList.next();
                    // Only values are kept and keys are dropped, so {"a":"p1","b":"p2"} yields p1
                    // and p2.
                    productIdList.add(productIdLists.getString(key));
                }

                Iterator<String> keysSubList = subProductIdLists.keys();
                while (keysSubList.hasNext()) {
                    String key = keysSubList.next();
                    subProductIdList.add(subProductIdLists.getString(key));
                }
            }

            GoogleBillingManager.getInstance().onProductIdsReady(status, productIdList, subProductIdList);
        }
        catch (JSONException ex) {
            UjLog.LogErr(this.getClass().getSimpleName(), ex);
        }
    }
}

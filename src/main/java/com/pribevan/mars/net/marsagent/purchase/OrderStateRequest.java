/*
 * Queries the server for the states of a list of orders and hands them to
 * PurchaseManager.processResults. buildRequestData sends params[0] as one string under
 * "orderInfoList". On a zero status processResult turns the "orderStateList" object into two maps
 * keyed by order number, one holding the state and one the design id.
 */
package com.pribevan.mars.net.marsagent.purchase;

import com.pribevan.mars.billing.PurchaseManager;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.net.BatchReplyRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderStateRequest extends BatchReplyRequest {
    public OrderStateRequest(int batchcmd) {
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
        String orderInfoList = "";
        // If params is empty, the exception is caught before any put, so an empty JSON object is
        // still sent.
        try {
            orderInfoList = params[0];

            data.put("cmd", invalidReplyCode);
            data.put("session", LoginMgr.Instance().GetLoginSession());
            data.put("action", 1);
            data.put("orderInfoList", orderInfoList);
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
            // A nonzero status returns before PurchaseManager is called.
            if (status != 0) {
                return;
            }

            JSONObject orderStateList = currentReply.getJSONObject("orderStateList");
            Iterator<String> keys = orderStateList.keys();
            Map<String, String> orderResultMap = new HashMap<String, String>();
            Map<String, String> orderDesignMap = new HashMap<String, String>();

            // Both maps get the same keys, and JSON object keys are unique, so no entry is
            // overwritten; {"A1":{"state":"2","designId":"7"}} yields A1→"2" in the first map and
            // A1→"7" in the second.
            while (keys.hasNext()) {
                String orderNumber = keys.next();
                JSONObject orderStateObject = orderStateList.getJSONObject(orderNumber);
                // Each entry must carry both "state" and "designId"; one missing field throws, the
                // catch logs it, and processResults is not called for any order in the reply.
                String state = orderStateObject.getString("state");
                String designId = orderStateObject.getString("designId");
                orderResultMap.put(orderNumber, state);
                orderDesignMap.put(orderNumber, designId);
            }
            PurchaseManager.getInstance().processResults(orderResultMap, orderDesignMap);
        }
        catch (JSONException ex) {
            UjLog.LogErr(this.getClass().getSimpleName(), ex);
        }
    }

    private void reportError(int status) {

    }
}

/*
 * Keeps a record of each consumed purchase, keyed by its store order ID, and mirrors the whole map
 * into the "SYS_Billing_Consume_Backup" system setting as one JSON object. Each record holds the
 * original JSON, the signature, the UJ order ID and the consume result code. recordConsume and
 * removeOrder change the map in memory and rewrite the setting at once through saveBackup. Call
 * loadBackup before the first change, because saveBackup writes only the in-memory map, so entries
 * stored earlier would be lost.
 */
package com.pribevan.mars.billing;

import com.android.billingclient.api.Purchase;
import com.pribevan.mars.core.common.SystemSetting;
import com.pribevan.mars.core.common.utils.UjLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsumeBackupStore {

    /**
     * Keyed by Purchase.getOrderId(); each inner map goes from field name to text and is stored in
     * the same shape as a nested JSON object.
     */
    private Map<String, Map<String, String>> ordersById = new HashMap<>();
    private String backupKey = "";
    private List<String> orderIds = new ArrayList<>();

    public void loadBackup() {
        // The literal text "null" counts as no backup: the setting is reset to an empty string and
        // the current map is left as it was.
        if( SystemSetting.getInstance().getValue("SYS_Billing_Consume_Backup").equals("null") ){
            SystemSetting.getInstance().setValue("SYS_Billing_Consume_Backup" , "");
            return;
        }

        // The map is cleared before parsing, so a parse error leaves it empty or partly filled; an
        // empty setting fails in the JSONObject constructor and only logs a warning.
        ordersById.clear();
        try {
            String backup = SystemSetting.getInstance().getValue("SYS_Billing_Consume_Backup");
            JSONObject obj = new JSONObject(backup);

            Iterator<String> keys = obj.keys();
            while( keys.hasNext() ) {
                String orderId = keys.next();
                JSONObject order = obj.getJSONObject(orderId);
                Map<String, String> map = new HashMap<>();
                Iterator<String> keysOrder = order.keys();
                while( keysOrder.hasNext() ) {
                    String key = keysOrder.next();
                    // optString stores every field as text, so numbers or nested values keep their
                    // string form.
                    map.put(key, order.optString(key));
                }
                ordersById.put(orderId, map);
            }
        }
        catch (JSONException exception) {
            UjLog.LogWarn(exception.getMessage());
        }
    }

    public void saveBackup()
    {
        try {
            if( ordersById.isEmpty() )
                SystemSetting.getInstance().setValue("SYS_Billing_Consume_Backup" , "");
            else
            {
                JSONObject allOrders = new JSONObject();
                Set<String> keys = ordersById.keySet();
                for (String key : keys) {
                    JSONObject json  = new JSONObject();
                    Map<String, String> data = getOrderData(key);
                    Set<String> keyData = data.keySet();
                    for(String dataKey : keyData){
                        json.put(dataKey, data.get(dataKey));
                    }
                    allOrders.put(key, json);
                }
                SystemSetting.getInstance().setValue("SYS_Billing_Consume_Backup" , allOrders.toString());
            }
        } catch (JSONException exception) {
            UjLog.LogWarn(exception.getMessage());
        }
    }

    public Map<String, Map<String, String>> getOrderSnapshot() {
        // Only the outer map is copied; the per-order maps are the same objects the store holds.
        return new HashMap<>(ordersById);
    }

    public void recordConsume(String ujOrderId, Purchase purchase, String consumeResultCode) {
        Map<String, String> orderData = new HashMap<>();
        orderData.put("OriginalJson", purchase.getOriginalJson());
        orderData.put("Signature", purchase.getSignature() );
        orderData.put("UJOrderID", ujOrderId);
        orderData.put("consumeResultCode", consumeResultCode);
        // A second consume for the same order ID replaces the earlier record.
        ordersById.put(purchase.getOrderId(), orderData);
        saveBackup();
    }

    public String getConsumeResult(String orderId) {
        String result  = "";
        Map<String, String> order = getOrderData(orderId);
        if(order != null)
        {
            // Returns null if the record has no result field, and an empty string if the order is
            // unknown.
            result = order.get("consumeResultCode");
        }
        return result;
    }

    /**
     * Returns the stored map itself, not a copy, or null for an unknown ID.
     */
    public Map<String, String> getOrderData(String orderId) {
        if(ordersById.containsKey(orderId))
            return ordersById.get(orderId);
        else
            return null;
    }

    public void removeOrder(String orderId) {
        // An unknown ID does nothing and triggers no save.
        if(ordersById.containsKey(orderId)){
            UjLog.LogDebug("remove consume order data ...=>"+orderId);
            ordersById.remove(orderId);
            saveBackup();
        }
    }
}

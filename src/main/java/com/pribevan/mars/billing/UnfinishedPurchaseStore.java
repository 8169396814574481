/*
 * Remembers one unfinished purchase per product by mapping the product ID to its UJ order ID. The
 * map is kept in the "SYS_Unfinished_Purchases" system setting as a JSON array of objects with
 * productId and ujOrderId. addPending and removePending save after each change, and loadPending
 * restores the map from the setting.
 */
package com.pribevan.mars.billing;

import com.pribevan.mars.core.common.SystemSetting;
import com.pribevan.mars.core.common.utils.UjLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnfinishedPurchaseStore {

    private Map<String, String> orderIdByProduct = new HashMap<>();

    public void loadPending() {

        // The literal text "null" is reset to an empty string and the map is left as it was.
        if( SystemSetting.getInstance().getValue("SYS_Unfinished_Purchases").equals("null") ){
            SystemSetting.getInstance().setValue("SYS_Unfinished_Purchases" , "");
            return;
        }

        orderIdByProduct.clear();

        try {
            String backup = SystemSetting.getInstance().getValue("SYS_Unfinished_Purchases");
            JSONArray array = new JSONArray(backup);
            for( int i =0 ;i<array.length() ; ++i ){
                JSONObject obj = array.getJSONObject(i);
                String orderId = obj.getString("ujOrderId");
                String productId = obj.getString("productId");
                // If the stored array lists a product twice, the first entry wins.
                if( !orderIdByProduct.containsKey(productId) ) {
                    orderIdByProduct.put(productId,orderId);
                }
            }
        }
        catch (JSONException exception) {
            // Entries read before the error are kept; an empty setting fails in the JSONArray
            // constructor and leaves the map empty.
            UjLog.LogWarn( exception.getMessage() );
        }
    }

    public void savePending()
    {
        try{
            JSONArray array = new JSONArray();
            Set<String> list = orderIdByProduct.keySet();
            for( String item : list ){
                JSONObject obj = new JSONObject();
                obj.put("productId", item);
                obj.put("ujOrderId", orderIdByProduct.get(item));
                array.put(obj);
            }
            // An empty map is stored as an empty string instead of "[]".
            if( array.length() > 0 ) {
                SystemSetting.getInstance().setValue("SYS_Unfinished_Purchases", array.toString());
            }
            else
                SystemSetting.getInstance().setValue("SYS_Unfinished_Purchases" , "");
        }
        catch (JSONException exception) {
            UjLog.LogWarn( exception.getMessage() );
        }
    }

    public String getUjOrderId(String productId) {
        if( orderIdByProduct.containsKey(productId) ){
            return orderIdByProduct.get(productId);
        }
        else{
            // An empty string means the product has no unfinished purchase; addPending relies on
            // this.
            return "";
        }
    }
    public void addPending(String productId, String ujOrderId) {
        // Warns only when a different, non-empty order ID is replaced; the new ID is stored either
        // way.
        if (!getUjOrderId(productId).equals("") && !getUjOrderId(productId).equals(ujOrderId)) {
            UjLog.LogWarn("Discard last unfinished purchase :" + productId);
        }
        orderIdByProduct.put(productId, ujOrderId);
        savePending();
    }

    public void removePending(String productId) {
        if( orderIdByProduct.containsKey(productId) ) {
            orderIdByProduct.remove(productId);
            savePending();
        }
    }
}

/*
 * Takes purchases from the Google billing client through two server rounds. addPending collects
 * purchases, and sendOrderSkus sends them as an order-to-SKU map in request 37. processResults
 * then splits them by result code: codes 60 and 100 go straight to GoogleBillingManager, and the
 * others are reported to the game with their design IDs. confirmSent or requeueVerified moves
 * reported purchases into a queue that sendNextQueued submits one at a time in request 38, and
 * each finishCurrent either sends the next one or hands every finished purchase to
 * GoogleBillingManager.
 */
package com.pribevan.mars.billing;

import com.android.billingclient.api.Purchase;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.net.NetworkDefine;
import com.pribevan.mars.net.NetworkManager;
import com.pribevan.mars.platform.GooglePlatform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 管理購買訊單的處理流程。
 */
public class PurchaseManager {

    private static PurchaseManager instance = null;

    private List<Purchase> pendingPurchases = new ArrayList<>();     // 當前查詢到的購買資訊
    private List<Purchase> succeededPurchases = new ArrayList<>();   // 結果碼為 60 或 100，或已確認完成的訂單
    private List<Purchase> verifiedPurchases = new ArrayList<>();    // 本次伺服器端驗證的購買訊單
    private List<Purchase> queuedPurchases = new ArrayList<>();      // 發送到伺服器端確認的購買訊單
    private Map<String,String> designIdByOrder = new HashMap<>();    // 記錄訂單相關的designID

    private Purchase currentPurchase = null;  //當前訂單

    /**
     * Created on the first call; after that every caller shares this one instance and its lists.
     */
    public static PurchaseManager getInstance() {
        if (instance == null)
            instance = new PurchaseManager();
        return instance;
    }

    public void addPending( Purchase purchase ){
        pendingPurchases.add(purchase);
    }

    public void sendOrderSkus()
    {
        // With nothing collected, no request is sent.
        if(pendingPurchases.size() <= 0)
            return;

        //向伺服器端驗證商品資訊
        Map<String, String> productIDList = new HashMap<>();
        for (int i = 0; i < pendingPurchases.size(); i++) {
            Purchase item = pendingPurchases.get(i);
            // Only the first SKU of each purchase is sent, and a repeated order ID keeps the SKU
            // of the later purchase.
            productIDList.put(item.getOrderId(), item.getSkus().get(0));
        }

        JSONObject json = new JSONObject(productIDList);
        NetworkManager.getInstance().sendRequest(NetworkDefine.AgentType.MarsAgent, 37, new String[]{json.toString()});
    }

    public void processResults( Map<String, String> resultCodeList, Map<String, String> designIDList )
    {
        // Each round starts from empty verified, succeeded, queued and design-ID state, so
        // verified purchases from an earlier round that were never confirmed are discarded.
        verifiedPurchases.clear();
        succeededPurchases.clear();
        queuedPurchases.clear();
        designIdByOrder.clear();

        for( int i = 0 ; i < pendingPurchases.size(); ++i )
        {
            Purchase item = pendingPurchases.get(i);
            if( resultCodeList.containsKey(item.getOrderId()) ){

                // For example, codes {"A":"60","B":"7"} put purchase A in succeededPurchases and B
                // in verifiedPurchases, with B's design ID. A code must be integer text, or
                // parseInt throws.
                int resultCode = Integer.parseInt( resultCodeList.get(item.getOrderId()) );
                if( resultCode == 60 || resultCode == 100){
                    //結果碼 60 或 100 的訂單不發送通知
                    succeededPurchases.add(item);
                }else{
                    //發送通知
                    verifiedPurchases.add( item );
                    designIdByOrder.put(item.getOrderId(), designIDList.get(item.getOrderId()) );
                }
            } else{
                // A purchase with no result is only logged; the clear below also removes it from
                // the pending list.
                UjLog.LogWarn("can't find "+item.getOrderId()+" info");
            }
        }

        pendingPurchases.clear();

        if( succeededPurchases.size() > 0 ){
            // A copy is handed over, so clearing the list right after does not empty what
            // GoogleBillingManager received.
            GoogleBillingManager.getInstance().enqueueOwnedPurchases( new ArrayList<Purchase>(succeededPurchases) );
            succeededPurchases.clear();
        }

        if( verifiedPurchases.size() > 0) {
            // Sends message "2" with JSON built from verifiedPurchases, before any confirmation
            // takes entries out of that list.
            MarsMain.Instance().SendMessage("2",GooglePlatform.GOOGLE_PLATFORM_GPP_SEND_ORDER_INFO,
                    new String[]{buildOrderInfo()});
        }
    }

    // 將已驗證的訂單排程，送回伺服器端確認。
    public void confirmSent( String[] orderIDs )
    {
        // Does nothing until processResults has produced verified purchases.
        if( verifiedPurchases.size() <= 0) {
            return;
        }

        queuedPurchases.clear();

        // The queue follows the order of orderIDs. Each ID queues at most its first matching
        // purchase, and IDs with no verified purchase are ignored.
        for( int i = 0; i < orderIDs.length ; ++i)
        {
            for( int j = 0; j < verifiedPurchases.size(); ++j )
            {
                Purchase item = verifiedPurchases.get(j);
                if( item.getOrderId().equals( orderIDs[i]) )
                {
                    queuedPurchases.add( item );
                    break;
                }
            }
        }

        // Queued purchases leave the verified list; unmatched ones stay for requeueVerified.
        verifiedPurchases.removeAll( queuedPurchases );

        sendNextQueued();
    }

    // 將尚未傳送的購買訂單進行排程。
    public void requeueVerified()
    {
        if( verifiedPurchases.size() <= 0) {
            return;
        }

        queuedPurchases.clear();
        // Queues every still-verified purchase in list order, replacing anything queued before.
        queuedPurchases.addAll(verifiedPurchases);
        verifiedPurchases.clear();

        sendNextQueued();
    }

    public void finishCurrent()
    {
        if( currentPurchase != null ){
            // A sent purchase counts as finished only once this is called; finished purchases
            // collect here until the queue is empty.
            succeededPurchases.add(currentPurchase);
            currentPurchase = null;
        }

        if(queuedPurchases.size() > 0) {
            sendNextQueued();
        }else{
            // Runs even when the list is empty, handing over an empty copy.
            GoogleBillingManager.getInstance().enqueueOwnedPurchases( new ArrayList<Purchase>(succeededPurchases) );
            succeededPurchases.clear();
        }
    }

    public int getQueueSize(){
        return queuedPurchases.size();
    }

    public void sendNextQueued() {
        if( queuedPurchases.size() <= 0 ){
            return;
        }

        // Taken from the head, so purchases are sent one at a time in queue order; currentPurchase
        // holds it until finishCurrent.
        currentPurchase = queuedPurchases.remove(0);

        String profileId = GoogleBillingManager.getInstance().getProfileId();
        String accountId = GoogleBillingManager.getInstance().getAccountId();
        String gameSvr = GoogleBillingManager.getInstance().getCharacterId();
        // The parameters in order are profile ID, account ID, character ID, purchase signature and
        // original purchase JSON.
        NetworkManager.getInstance().sendRequest(NetworkDefine.AgentType.MarsAgent, 38, new String[]
                { profileId, accountId, gameSvr, currentPurchase.getSignature(), currentPurchase.getOriginalJson() } );
    }

    private String buildOrderInfo(){
        // Keys the result by order ID; each value holds the first SKU as productID and the design
        // ID stored by processResults.
        JSONObject json = new JSONObject();
        try {
            for (int j = 0; j < verifiedPurchases.size(); j++) {
                Purchase item = verifiedPurchases.get(j);
                if (designIdByOrder.containsKey(item.getOrderId())) {
                    JSONObject temp = new JSONObject();
                    temp.put("productID", item.getSkus().get(0));
                    temp.put("designID", designIdByOrder.get(item.getOrderId()));
                    json.put(item.getOrderId(), temp);
                }
            }
        }catch (JSONException exception) {
            // On a JSON error the trace is printed and the entries built so far are still
            // returned.
            exception.printStackTrace();
        }

        return json.toString();
    }
}

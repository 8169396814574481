/*
 * Runs Google Play in-app billing for the game as a singleton: initialize asks the server for
 * product ids, onProductIdsReady creates the billing client, and the listener then loads product
 * details into skuDetailsMap and raises billingStatus from 1 to 2 and then 8. Purchases go into
 * purchaseQueue with a phase number and are handled one at a time, with the one in flight held in
 * pendingPurchase; they can be new, already owned, or replayed from the consume backup.
 * handlePurchase starts one step for a purchase: a server verify, a Play consume or acknowledge,
 * or a server consume report. The public on...Result methods take the answers to those steps and
 * hand them to handlePurchaseError, which requeues, drops or stops, then polls the next purchase.
 * orderRecords maps sku ids to server order ids and consumeStore keeps consume outcomes; both are
 * loaded in the constructor and saved in dispose, and results reach the game as messages through
 * sendMessageToGame.
 */
package com.pribevan.mars.billing;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.pribevan.mars.billing.client.BillingClientWrapper;
import androidx.lifecycle.MutableLiveData;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.common.utils.WaitProgress;
import com.pribevan.mars.net.NetworkDefine;
import com.pribevan.mars.net.NetworkManager;
import com.pribevan.mars.platform.GooglePlatform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class GoogleBillingManager {

    /**
     * Created eagerly with the class, so the constructor's loading of the order and consume stores
     * has run before any caller gets the instance.
     */
    private static final GoogleBillingManager instance = new GoogleBillingManager();

    public static GoogleBillingManager getInstance() {
        return instance;
    }

    /**
     * Starts empty and is only set by initialize while the status is still 1; the billing client
     * is built with the value held when onProductIdsReady first runs.
     */
    private String playerId = "";
    /**
     * profileId, accountId and characterId start null and are set on every initialize call;
     * checkCharacterInfo calls equals on them, so startPurchase and requestOrderList need
     * initialize to have run first.
     */
    private String profileId;
    private String accountId;
    private String characterId;
    private BillingClientWrapper billingClient;
    private boolean billingReady = false;
    /**
     * Values used here: 1 before Google billing is up, 2 once the client is ready, 8 once product
     * details are loaded, -1 after a 67022 product-id reply; canStartPurchase needs at least 2.
     */
    private BillingStatus billingStatus = new BillingStatus();

    /**
     * Starts at -1, so the first initialize call with any other filter value sends the setup
     * request.
     */
    private int countryFilter = -1;
    private List<String> subSkuIds = new ArrayList<String>();
    /**
     * Keyed by sku id and filled only in onSkuDetailsResult; launchBillingFlow and finishPurchase
     * fail for skus missing from it.
     */
    private HashMap<String, SkuDetails> skuDetailsMap = new HashMap<>();
    private List<String> skuIds = new ArrayList<String>();

    /**
     * The purchase being processed; while non-null, canStartPurchase refuses new purchases and
     * handlePurchaseUpdate does not start a new pass.
     */
    private Purchase pendingPurchase = null;
    /**
     * Holds waiting purchases with their phase, read back later by purchase token through
     * getPhase.
     */
    private PurchaseQueue purchaseQueue = new PurchaseQueue();
    /**
     * Maps a sku id to the server order id created for it; read by sku in handlePurchase and
     * onConsumeResult.
     */
    private UnfinishedPurchaseStore orderRecords = new UnfinishedPurchaseStore();
    /**
     * Keeps Play consume outcomes per Google order id so handlePurchaseUpdate can replay any the
     * server has not confirmed.
     */
    private ConsumeBackupStore consumeStore = new ConsumeBackupStore();

    /**
     * Counts failures in handlePurchaseError; reset by a successful verify or when a pass stops at
     * two failures.
     */
    private int verifyFailCount = 0;
    /**
     * Sum of consumeResultCode values from onConsumeOrderResult, sent to the game and reset to
     * zero by reportUnsentOrders.
     */
    private int consumedCount = 0;
    /**
     * Set true only when onPurchaseFlowResult sees an OK launch; while true, launchBillingFlow
     * returns without launching.
     */
    private boolean purchaseFlowBusy = false;
    /**
     * Time in milliseconds of the last startPurchase call that passed the one-second throttle.
     */
    private double lastFlowTime = 0.0;
    /**
     * Holds the sku id given to onCreateOrderResult, the key used in orderRecords; non-empty means
     * a purchase started from startPurchase is open, so a cancel removes its record and
     * onConsumeOrderResult tells the game it finished.
     */
    private String pendingOrderId = "";

    /**
     * OK purchase updates are posted here and reach handlePurchaseUpdate through the observer
     * registered in initialize.
     */
    private MutableLiveData<List<Purchase>> purchaseLiveData = new MutableLiveData<>();

    private GoogleBillingManager(){
        orderRecords.loadPending();
        consumeStore.loadBackup();
    }

    /**
     * Persists both stores and drops cached product details; the client is disconnected only when
     * it reports ready.
     */
    public void dispose() {
        UjLog.LogDebug("UJGoogleBillingManager dispose...");

        //destroy data
        orderRecords.savePending();
        consumeStore.saveBackup();
        skuDetailsMap.clear();

        if(billingClient != null && billingClient.isClientReady()){
            billingClient.disconnect();
        }
    }

    public void setDebugMode(boolean isDebug){

        if(billingClient == null) {
            UjLog.LogWarn("billing have not init..");
            return;
        }

        UjLog.LogDebug("set billing debug msg : " + isDebug);
        billingClient.setLogging(isDebug, "MARS");
    }

    public boolean isBillingConnected(){

        if(billingClient == null) {
            UjLog.LogWarn("billing have not init..");
            return false;
        }

        return billingClient.isLoggingEnabled();
    }

    private void setSkuIds(List<String> skuIdList) {

        UjLog.LogDebug("set_skuIDList, " + skuIdList.size());
        skuIds.clear();
        skuIds.addAll(skuIdList);
    }

    private void setSubSkuIds(List<String> subSkuIdList) {

        UjLog.LogDebug("set_subSkuIDList, " + subSkuIdList.size());
        subSkuIds.clear();
        subSkuIds.addAll(subSkuIdList);
    }

    /**
     * Returns null for a sku not in the last product-details reply, including before any reply has
     * arrived.
     */
    public SkuDetails getSkuDetails(String skuId){

        if(skuDetailsMap.containsKey(skuId))
        {
            return skuDetailsMap.get(skuId);
        }

        return null;
    }

    public boolean hasPendingPurchase() {
        return pendingPurchase != null;
    }

    /**
     * True only with a ready client, a status of at least 2 and no purchase in flight, so a status
     * of -1 blocks purchases.
     */
    public boolean canStartPurchase()
    {
        if(billingClient == null || !billingClient.isClientReady()){
            return false;
        }

        if(billingStatus.getStatus() < 2)
        {
            UjLog.LogWarn(" Billing Not Ready, status: " + billingStatus.getStatus());
            return false;
        }

        if(hasPendingPurchase()){
            UjLog.LogDebug("wait current purchase...");
            return false;
        }

        return true;
    }

    public int getBillingStatus()
    {
        return billingStatus.getStatus();
    }

    /**
     * The billing status under the name OrderListQuery reads: 1 means Google billing was never
     * initialised (the game bills on the web), so the order count goes to the Pribevan platform.
     */
    public int getIsSupportInApp()
    {
        return getBillingStatus();
    }

    public String getProfileId()
    {
        return profileId;
    }

    public String getAccountId()
    {
        return accountId;
    }

    public String getCharacterId()
    {
        return characterId;
    }

    /**
     * Each call stores the character ids; while the status is still 1 it also stores playerId and
     * registers the purchase observer on the UI thread, once only thanks to the hasObservers
     * check. Returns 0, or 41009 when the setup request could not be sent.
     */
    public int initialize(String playerId, String profileId, String accountId, String characterId, int transactionCountryFilter){

        UjLog.LogDebug("set character datas...");
        this.profileId = profileId;
        this.accountId = accountId;
        this.characterId = characterId;

        if(getBillingStatus() == 1) {
            UjLog.LogDebug("start init google IAB");
            this.playerId = playerId;

            // LiveData observe must run on the main thread, hence runOnUiThread; the process
            // lifecycle owner keeps the observer for the life of the process.
            MarsMain.Instance().GetActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(purchaseLiveData.hasObservers() == false)
                    {
                        purchaseLiveData.observe(ProcessLifecycleOwner.get(), new Observer() {
                            @Override
                            public void onChanged(@Nullable Object purchases) {
                                onPurchases((List<Purchase>)purchases);
                            }

                            public void onPurchases(@Nullable List<Purchase> purchases) {
                                handlePurchaseUpdate(purchases);
                            }
                        });
                    }
                }
            });
        }

        // Example: with countryFilter -1 and a call passing 3, the filter becomes 3 and request 70
        // goes out; a later call passing 3 once the status is 2 or more sends nothing.
        if(countryFilter != transactionCountryFilter || getBillingStatus() == 1) {
            UjLog.LogDebug("reset billing country filter: " + transactionCountryFilter);
            countryFilter = transactionCountryFilter;

            // A sendRequest result of -1 is taken as not sent.
            if(requestInitData(this.playerId, String.valueOf(countryFilter)) == -1) {
                UjLog.LogWarn("player not login yet..");
                return 41009;
            }
        }

        return 0; // no error
    }

    public void queryInAppProducts() {
        queryInventory(this.skuIds);
    }

    /**
     * Exceptions are only logged, including the NullPointerException from a billingClient not yet
     * created by onProductIdsReady.
     */
    public void queryInventory(List<String> skuList) {

        try {
            UjLog.LogDebug("QueryInventoryInApp");
            billingClient.queryInAppSkus(skuList);
        } catch (Exception ex) {
            UjLog.LogWarn(ex.getMessage());
        }
    }

    public void queryPurchases() {

        try {
            billingClient.queryPurchases2();

        } catch (Exception ex) {
            UjLog.LogWarn(ex.getMessage());
        }
    }

    /**
     * Returns 0 once the create-order request is sent; the Google flow itself is launched later
     * from onCreateOrderResult. Errors: 67001 when canStartPurchase refuses, 67026 for partial
     * character info, 41010 within one second of the last accepted call, 67005 when the request is
     * not sent.
     */
    public int startPurchase(String skuId, String skuType)
    {
        if(canStartPurchase() == false)
        {
            UjLog.LogWarn("Billing is Busy");
            return 67001;
        }

        if(checkCharacterInfo(this.profileId, this.accountId, this.characterId) == false)
        {
            return 67026;
        }

        // Example: calls at 5000 ms and 5600 ms give a gap of 600, so the second returns 41010;
        // lastFlowTime moves whenever a call passes this check, even if the order request then
        // fails.
        double now = System.currentTimeMillis();
        double gap = now - lastFlowTime;
        if(gap < 1000) {
            //防止UI按鈕重複傳送購買指令
            UjLog.LogWarn("Billing flow is Busy");
            return 41010;
        }
        lastFlowTime = now;

        int result = requestCreateOrder(skuId, this.profileId, this.accountId, this.characterId, skuType, this.countryFilter);
        if(result == -1){
            return 67005;
        }

        // Cleared here so a flow left marked busy by an earlier OK launch does not make
        // launchBillingFlow refuse this order.
        purchaseFlowBusy = false;
        return 0;
    }

    /**
     * Sends request 12 with the three character ids and returns sendRequest's result unchanged.
     */
    public int requestOrderList()
    {
        if(checkCharacterInfo(this.profileId, this.accountId, this.characterId) == false)
        {
            return 67026;
        }

        UjLog.LogDebug("doRequestUJOrderList");
        return NetworkManager.getInstance().sendRequest(
                NetworkDefine.AgentType.MarsAgent,
                12,
                new String[]{this.profileId, this.accountId, this.characterId});
    }

    /**
     * Queues every given purchase at phase 5, consume without server verify, and handles the queue
     * head at once without checking for a purchase already in flight.
     */
    public void enqueueOwnedPurchases(List<Purchase> purchases)
    {
        if (purchases.size() <= 0) {
            return;
        }

        for (int i = 0; i < purchases.size(); ++i) {
            Purchase purchase = purchases.get(i);
            int verifyPhase = 5;
            purchaseQueue.addPurchase(purchase, verifyPhase);
        }

        Purchase activePurchase = purchaseQueue.poll();
        handlePurchase(activePurchase);
    }

    /**
     * On a non-zero result only 67022 is acted on: status -1 blocks purchases and the game is told
     * of the key mismatch; other codes are dropped. On success both id lists are replaced and the
     * client is created once; later calls keep the client built with the first playerId.
     */
    public void onProductIdsReady(int result, List<String> skuIds, List<String> subSkuIds) {

        UjLog.LogDebug("OnAllProductIDResponse: " + result);
        if(result != 0){
            switch (result){
                case 67022:
                    billingStatus.setStatus(-1);

                    sendMessageToGame(GooglePlatform.GOOGLE_PLATFORM_GOOGLE_RSA_KEY_NOT_MATCH, new String[]{"0"});
                    break;
            }
            return;
        }

        setSkuIds(skuIds);
        setSubSkuIds(subSkuIds);
        if (billingClient == null) {
            billingClient = new BillingClientWrapper(this.playerId, billingListener);
        }
    }

    /**
     * On success the sku id becomes pendingOrderId and is recorded against the server order id
     * before the in-app flow is launched; a failure shows a toast with the code and reports a
     * purchase failure to the game.
     */
    public void onCreateOrderResult(int result, String ujOrderId, String skuId, String profileId, String accountId) {

        UjLog.LogDebug("request: " + result + ", " + ujOrderId + ", " + skuId);
        if(result == 0)
        {
            pendingOrderId = skuId;
            orderRecords.addPending(skuId, ujOrderId);
            launchBillingFlow(skuId, BillingClient.SkuType.INAPP, ujOrderId, profileId, accountId);
        }else{
            switch (result){
                case 67005:
                    UjLog.LogErr("STATUS_CREATE_UJ_ORDER_FAIL (code = " + result + ")");
                    break;
            }

            UjTools.SafeToast(UjTools.GetStringResource("CreateOrderFail") + result);
            onPurchaseFailed(result);
        }
    }

    /**
     * Takes the server's verify answer for pendingPurchase. 67018, 67036 and 67038 requeue it at
     * phase 5 so it is later consumed without another verify; other non-zero codes tell the game
     * and requeue it at phase 2 to verify again. Each counts toward the two-failure stop in
     * handlePurchaseError.
     */
    public void onVerifyOrderResult(int result, String orderIdInLaunchPurchaseFlow, String jsonOrderId, int isImmediately) {
        UjLog.LogDebug("OnVerifyUJOrder : " + result);

        Purchase activePurchase = pendingPurchase;
        switch (result) {
            case 67018:
            case 67036:
            case 67038:

                handlePurchaseError(result, orderIdInLaunchPurchaseFlow, activePurchase, 5);
                break;

            case 0:
                // A success resets the failure count and records the order id under the purchase's
                // first sku before Play is asked to consume or acknowledge.
                verifyFailCount = 0;

                UjLog.LogDebug("Consume: " + activePurchase.getPurchaseToken());
                orderRecords.addPending(activePurchase.getSkus().get(0), orderIdInLaunchPurchaseFlow);
                // Not finished here (no details, or an acknowledged subscription): requeued to be
                // consumed without a second verify, and the pass ends as handlePurchase does.
                if(!finishPurchase(activePurchase, orderIdInLaunchPurchaseFlow))
                    handlePurchaseError(41005, orderIdInLaunchPurchaseFlow, activePurchase, 3);
                break;

            default:
                UjTools.SafeToast(UjTools.GetStringResource("VerifyOrderFail") + result);
                sendMessageToGame(GooglePlatform.GOOGLE_PLATFORM_VERIFY_FAIL_MSG, new String[]{"" + result});

                handlePurchaseError(result, orderIdInLaunchPurchaseFlow, activePurchase, 2);
                break;

        }
    }

    /**
     * Takes the server's answer to a consume report. Success removes the order record; success,
     * 67014, 67018 and 67036 also drop the consume backup so handlePurchaseUpdate will not replay
     * it. The pass then moves on at phase 4, where 67018 and 67036 drop the purchase and other
     * non-zero codes requeue it.
     */
    public void onConsumeOrderResult(int result, String orderIdInLaunchPurchaseFlow, String jsonOrderId, int consumeResultCode) {
        UjLog.LogInfo("OnConsumeOrder : " + result + ", count: " + consumeResultCode);

        Purchase activePurchase = pendingPurchase;
        if(result == 0)
        {
            UjLog.LogDebug("remove finished record: " + jsonOrderId);
            orderRecords.removePending(jsonOrderId);
        }

        //處理sdk stack的紀錄1.補單完成 2.補單無效 3.交易驗證無效
        boolean needRemove = (result == 0 ||
                result == 67014 ||
                result == 67018 ||
                result == 67036);
        if( needRemove && activePurchase != null) {
            consumeStore.removeOrder(activePurchase.getOrderId());
        }

        // Only a purchase started in this session gets the finished message, 1 for success and 0
        // otherwise; owned or replayed purchases do not.
        if(pendingOrderId.equals("") == false) {
            sendMessageToGame(GooglePlatform.GOOGLE_PLATFORM_PURCHASE_FINISHED_MSG, new String[]{result == 0 ? "1" : "0"});
            pendingOrderId = "";
        }

        consumedCount += consumeResultCode;
        handlePurchaseError(result, orderIdInLaunchPurchaseFlow, activePurchase, 4);
    }

    /**
     * Reports 67003 to the game when the sku has no loaded details; while a flow is marked busy it
     * returns with nothing sent to the game.
     */
    private void launchBillingFlow(String skuId, String skuType, String orderId, String profileId, String accountId) {

        SkuDetails skuDetail = getSkuDetails(skuId);
        if(skuDetail == null){
            onPurchaseFailed(67003);
            return;
        }

        if(purchaseFlowBusy == true){
            UjLog.LogWarn("Billing flow is busy.");
            return;
        }

        UjLog.LogDebug(String.format("launchBillingFlow : sku:%s, orderId: %s, ProfileId:%s, AccountId:%s", skuId, orderId, profileId, accountId));
        billingClient.launchPurchaseFlow(skuDetail, skuType, profileId, accountId);
    }

    /**
     * Passes when all three ids are empty or all three are non-empty; any mix fails. Example:
     * ("p", "a", "") fails and logs the warning.
     */
    private boolean checkCharacterInfo(String profileId, String accountId, String characterId){

        if(profileId.equals("") && accountId.equals("") && characterId.equals(""))
        {
            return true;
        }
        else if(profileId.equals("") == false && accountId.equals("") == false && characterId.equals("") == false)
        {
            return true;
        }

        UjLog.LogWarn("miss some character info");
        return false;
    }

    /**
     * start billing flow API
     *
     * 向SDK請求設定
     */
    private int requestInitData(String playerId, String filterCountry){

        // Request 70 carries the player id and the country filter as text.
        return NetworkManager.getInstance().sendRequest(
                NetworkDefine.AgentType.MarsAgent,
                70,
                new String[]{playerId, filterCountry}
        );
    }

    /**
     * 要求SDK開通訂單
     */
    private int requestCreateOrder(String productId, String profileId, String accountId,  String characterId, String serverId, int countryFilter){

        return NetworkManager.getInstance().sendRequest(
                NetworkDefine.AgentType.MarsAgent,
                53,
                new String[]{productId, profileId, accountId, characterId, serverId, String.valueOf(countryFilter)}
        );
    }

    /**
     * 向SDK要求驗證訂單
     */
    private int requestVerifyOrder(String orderId, Purchase purchase){

        // Request 50 sends the signature and original JSON from Google, the server order id and
        // the profile and account ids.
        return NetworkManager.getInstance().sendRequest(
                NetworkDefine.AgentType.MarsAgent,
                50,
                new String[]{purchase.getSignature(),purchase.getOriginalJson(), orderId, profileId, accountId}
        );
    }

    /**
     * 向SDK要求消耗轉進去的訂單
     */
    private int requestConsumeOrder(String orderId, Purchase purchase, int consumeResultCode)
    {
        // -1 matches sendRequest's not-sent value, so callers treat a null purchase like an unsent
        // request.
        if(purchase == null)
            return -1;
        return NetworkManager.getInstance().sendRequest(
                NetworkDefine.AgentType.MarsAgent,
                51,
                new String[]{purchase.getOriginalJson(), orderId, String.valueOf(consumeResultCode), profileId, accountId, purchase.getSignature()}
        );
    }

    /**
     * Tells the game the consumed count only when it is positive, and always resets it so the next
     * pass counts from zero.
     */
    private void reportUnsentOrders(){

        if(consumedCount > 0)
        {
            sendMessageToGame(GooglePlatform.GOOGLE_PLATFORM_SEND_UJ_ORDER_LIST, new String[]{String.valueOf(consumedCount)});
        }

        consumedCount = 0;
    }

    /**
     * Purchased items with an order id and a signature are queued at phase 2 for server verify,
     * skus ending in .rew go to PurchaseManager instead, and pending purchases only close the
     * progress dialog and show a toast. Then every stored consume outcome is replayed and, if
     * nothing is in flight, a pass starts.
     */
    private void handlePurchaseUpdate(List<Purchase> purchases) {
        if(purchases == null)
            return;

        for(Purchase p : purchases)
        {
            if(p.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
            {
                if (p.getOrderId().equals("")){
                    // Buy from Promotion, do nothing.
                    UjLog.LogWarn("Get promotion purchase,: " + p.getOrderId());
                    continue;
                }

                if(p.getSkus().get(0).endsWith(".rew")){
                    PurchaseManager.getInstance().addPending(p);
                    continue;
                }

                if(p.getSignature().equals("")){
                    //outside purchase, do nothing
                    UjLog.LogWarn("Get outside purchase,: " + p.getOrderId());
                    continue;
                }

                int verifyPhase = 2;
                purchaseQueue.addPurchase(p, verifyPhase);
            }else if(p.getPurchaseState() == Purchase.PurchaseState.PENDING){
                UjLog.LogDebug("Got a pending purchase, pass it: " + p.getOrderId());

                WaitProgress.Instance().DismissProgress();

                UjTools.SafeToast(UjTools.GetStringResource("GotPendingPurchase"));

            }
        }

        try {
            // Code 0 (OK) or 8 (ITEM_NOT_OWNED) means Play already finished the item, so it goes
            // to phase 4 to report the consume to the server; any other code goes to phase 3 to
            // consume again without verify.
            Map<String, Map<String,String>> orderMap = consumeStore.getOrderSnapshot();
            for(String key : orderMap.keySet()){
                Map<String,String> order = orderMap.get(key);
                String originString = order.get(("OriginalJson"));
                String signature = order.get("Signature");
                Purchase temp = new Purchase(originString, signature);

                int verifyPhase;
                UjLog.LogDebug("add unfinished consume data: " + temp.toString());
                if(order.get("consumeResultCode").equals(String.valueOf(0)) || order.get("consumeResultCode").equals(String.valueOf(8))){
                    verifyPhase = 4;
                }else{
                    verifyPhase = 3;
                }
                purchaseQueue.addPurchase(temp, verifyPhase);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        UjLog.LogDebug("onPurchaseQueue, wait process count: " + purchaseQueue.size());

        // A pass already running reaches the newly queued purchases through its own polling.
        if(hasPendingPurchase()){
            return;
        }

        // With result 0 and no purchase, handlePurchaseError skips its error branch and just polls
        // the first queued purchase.
        handlePurchaseError(0, "", (Purchase)null, 2);
    }
    /**
     * Decides what follows a step of the current purchase, then starts the next one. For a
     * non-zero code with a purchase, the purchase is requeued at verifyPhase unless it must be
     * dropped, and the failure count rises; the second failure or a force-quit code clears
     * pendingPurchase, logs the order and ends the pass without polling, leaving the queue for a
     * later update.
     */
    private void handlePurchaseError(int resultCode, String orderIdOnGoogle, Purchase resultPurchase, int verifyPhase){
        Purchase activePurchase = resultPurchase;
        int errorOnPurchase = resultCode;

        if(errorOnPurchase != 0 && activePurchase != null) {
            boolean needPassPurchase = false;
            boolean forceQuitPurchasePhase = false;

            switch (errorOnPurchase) {
                // 67012 drops the purchase so it is not retried.
                case 67012:
                    UjLog.LogWarn("playerId not match, passing : " + orderIdOnGoogle);
                    needPassPurchase = true;
                    break;

                // These codes end the pass at once, with the purchase still requeued;
                // handlePurchase uses 41005 when a step could not be started.
                case 41005:
                case 41008:
                case 41006:
                case 41007:

                    forceQuitPurchasePhase = true;
                    break;

                // These verify codes drop the purchase only at phase 4, the server consume report;
                // at other phases it is requeued.
                case 67018:
                case 67036:
                case 67038:

                    if(verifyPhase == 4) {
                        needPassPurchase = true;
                    }
                    break;
            }

            //special switch for by pass purchase........
            if (!needPassPurchase){
                purchaseQueue.addPurchase(activePurchase, verifyPhase);
            }

            // Example: a 67018 at phase 2 requeues the purchase with the count at 1 and goes on to
            // the next; another failure before a reset brings it to 2 and stops the pass.
            verifyFailCount++;
            if (verifyFailCount >= 2 || forceQuitPurchasePhase == true){
                UjLog.LogWarn("Too many failed verifications,  stopping verify phase...");
                verifyFailCount = 0;
                pendingPurchase = null;

                //report unexpected purchase error
                logBillingError(orderIdOnGoogle, activePurchase.getOrderId(), activePurchase.getSkus().get(0), String.format("phase = %s, forceQuit = %s", verifyPhase, String.valueOf(forceQuitPurchasePhase)));

                reportUnsentOrders();
                return;
            }
        }

        //next action
        Purchase nextPurchase = purchaseQueue.poll();
        if(nextPurchase == null) {
            UjLog.LogDebug("purchase process finished..");

            reportUnsentOrders();
            pendingPurchase = null;

            PurchaseManager.getInstance().sendOrderSkus();
        }else{
            // When canProceed is false the count collected so far is reported before the next
            // purchase is handled.
            if(purchaseQueue.canProceed() == false) {
                //my phase is finished, report to sdk.
                reportUnsentOrders();
            }

            UjLog.LogDebug("process next purchase..");
            handlePurchase(nextPurchase);
        }
    }
    /**
     * Marks the purchase as in flight and starts the step its queued phase asks for; the server
     * order id comes from orderRecords by first sku, or from a non-empty developer payload. Phase
     * 0 or 2 sends request 50 to verify, 3 or 5 goes straight to Play consume or acknowledge, and
     * 4 sends request 51 with the stored consume result code.
     */
    private void handlePurchase(Purchase purchase) {
        String orderId = "";
        int verifyPhase = 0;
        int result = -1;

        try {
            UjLog.LogDebug("Got a verified purchase: " + purchase.getOrderId());
            // Returning here leaves result at -1, so the finally block still reports 41005 for a
            // purchase not in the PURCHASED state.
            if(purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                UjLog.LogWarn("this purchase state!= 0, pass..");
                return;
            }

            pendingPurchase = purchase;
            orderId = orderRecords.getUjOrderId( purchase.getSkus().get(0));

            /*
                WEB Phase
                2 = verify phase
                3 = google just remove purchase, no verify
                4 = unfinished consume phase
                5 = query owned purchase, need query sdk
            */
            verifyPhase = purchaseQueue.getPhase(purchase.getPurchaseToken());
            UjLog.LogDebug("handlePurchase: " + verifyPhase);
            if(purchase.getDeveloperPayload().equals("") == false){
                //復原舊版訂單
                UjLog.LogDebug("Got old_ver purchase: " + purchase.getDeveloperPayload());
                orderId = purchase.getDeveloperPayload();
            }

            switch (verifyPhase){
                case 2:
                case 0:
                    result = requestVerifyOrder(orderId, purchase);
                    break;

                case 3:
                case 5:
                    // just consume purchase
                    if(finishPurchase(purchase, orderId))
                        result = 0;
                    else
                        result = -1;

                    break;

                case 4:
                    // A missing or non-numeric stored code makes parseInt throw, which the catch
                    // below takes with result still -1.
                    int consumeResultCode = Integer.parseInt(consumeStore.getConsumeResult( purchase.getOrderId()));
                    result = requestConsumeOrder(orderId, purchase, consumeResultCode);
                    break;

                default:
                    result = -1;
                    break;
            }

        } catch(RuntimeException re) {
            re.printStackTrace();
        } finally {
            // every path that did not hand the purchase on moves to the next one
            if(result == -1) {
                UjLog.LogWarn("http request failed, processNextPurchase...");
                handlePurchaseError(41005, orderId, purchase, verifyPhase);
            }
        }
    }

    /**
     * Returns true when Play was asked to consume an in-app item or acknowledge a subscription for
     * the purchase's first sku; false when its details are not loaded or the subscription is
     * already acknowledged, leaving the caller to move on.
     */
    private boolean finishPurchase(Purchase purchase, String orderId){

        SkuDetails skuDetail = getSkuDetails(purchase.getSkus().get(0));
        if(skuDetail == null){
            UjLog.LogWarn("item not found: " + purchase.getSkus().get(0));
            return false;
        }

        if(skuDetail.getType().equals(BillingClient.SkuType.SUBS)){
            if(purchase.isAcknowledged()){
                //already acknowledged, pass it
                return false;
            }
            billingClient.acknowledgePurchase(purchase.getPurchaseToken(), orderId);
        } else{
            billingClient.consumePurchase(purchase.getPurchaseToken(), orderId);
        }

        return true;
    }

    /**
     * Clears the open-purchase marker and the busy flag so a new purchase can start, then sends
     * the error code to the game.
     */
    private void onPurchaseFailed(int errorCode) {
        //do clean up...
        pendingOrderId = "";
        purchaseFlowBusy = false;

        sendMessageToGame(GooglePlatform.GOOGLE_PLATFORM_PURCHASE_FAIL_MSG, new String[]{ String.valueOf(errorCode) });
    }

    /**
     * Every message to the game also closes the progress dialog.
     */
    private void sendMessageToGame(String sendType, String[] params)
    {
        MarsMain.Instance().SendMessage("2", sendType, params);
        WaitProgress.Instance().DismissProgress();
    }

    /**
     * Writes one error log line with the logged-in player id, both order ids, the sku and the
     * phase text.
     */
    private void logBillingError(String uj_orderID, String google_orderID, String google_productID, String location)
    {
        String url = "[GoogleIAB]"
                                     + "playerID=" + LoginMgr.Instance().GetPlayerID()
                                     + " uj_orderID=" + uj_orderID
                                     + ", google orderID=" + google_orderID
                                     + ", sku=" + google_productID
                                     + ", on phase=" + location;
        UjLog.LogErr(url, true);
    }

    /**
     * Readiness leads to the product query, product details to the purchase query, purchases into
     * the LiveData, and consume or acknowledge results move the current purchase on.
     */
    private BillingClientWrapper.BillingCallback billingListener = new BillingClientWrapper.BillingCallback(){

        @Override
        public void onBillingReady() {
            UjLog.LogInfo("init done");

            // Only the first ready event moves status 1 to 2 and queries products, and only when
            // no details are cached; each ready event still reports init finished to the game.
            if (billingStatus.getStatus() == 1) {
                billingStatus.setStatus(2);

                if(skuDetailsMap.size() == 0){
                    queryInAppProducts();
                }
            }
            billingReady = true;
            sendMessageToGame(GooglePlatform.GOOGLE_PLATFORM_INIT_FINISHED_MSG, new String[]{"1"});
        }

        @Override
        public void onDisconnected(boolean isNeedFinishPurchase) {
            //should stop purchase process
            UjLog.LogWarn("BillingService disconnected...");
            billingReady = false;
            // When asked, the open purchase is failed to the game and the in-flight one is
            // requeued at its phase with code -1, which counts as a failure.
            if(isNeedFinishPurchase){
                onPurchaseFailed(-1);

                if(pendingPurchase != null) {
                    int phase  = purchaseQueue.getPhase(pendingPurchase.getPurchaseToken());
                    handlePurchaseError(-1, "", pendingPurchase, phase);
                }
            }
        }

        @Override
        public void onPurchasesResult(BillingResult billingResult, List<Purchase> purchases) {

            if( null == billingResult )
            {
                UjLog.LogErr("onPurchasesUpdated: null BillingResult");
                return;
            }

            UjLog.LogDebug("onPurchasesUpdated : " + billingResult.getResponseCode());

            int responseCode = billingResult.getResponseCode();
            String billingResultDebugMessage = billingResult.getDebugMessage();

            switch (responseCode)
            {
                case BillingClient.BillingResponseCode.OK:
                    // setValue must be called on the main thread and delivers the list to the
                    // active observer.
                    purchaseLiveData.setValue(purchases);
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    purchaseFlowBusy = false;

                    // pendingOrderId holds the sku key that onCreateOrderResult used in
                    // orderRecords.addPending, so this removes that record.
                    if(pendingOrderId.equals("") == false)
                        orderRecords.removePending(pendingOrderId);

                    sendMessageToGame(GooglePlatform.GOOGLE_PLATFORM_CANCEL_PURCHASE_MSG, new String[]{""+billingResult.getResponseCode()});
                    break;
                default:
                    UjLog.LogErr("onPurchasesUpdated: " + responseCode + " " + billingResultDebugMessage);
                    onPurchaseFailed(billingResult.getResponseCode());
                    break;
            }
        }

        @Override
        public void onSkuDetailsResult(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

            if( null == billingResult )
            {
                UjLog.LogErr("onSkuDetailsResponse: null BillingResult");
                return;
            }

            // On a non-OK code or a null list the game still gets the code and an empty JSON
            // array.
            JSONArray json = new JSONArray();
            int responseCode = billingResult.getResponseCode();
            String billingResultDebugMessage = billingResult.getDebugMessage();

            switch (responseCode) {
                case BillingClient.BillingResponseCode.OK:
                    if (null == skuDetailsList) {
                        UjLog.LogDebug("onSkuDetailsResponse: null SkuDetails list");

                    } else {
                        UjLog.LogDebug("Update skuDetail list , count : " + skuDetailsList.size());
                        // The reply replaces the whole map, so skus absent from it can no longer
                        // be launched or finished.
                        HashMap<String, SkuDetails> responseMap = new HashMap<>();

                        for(int i = 0; i < skuDetailsList.size(); ++i)
                        {
                            responseMap.put(skuDetailsList.get(i).getSku(), skuDetailsList.get(i));
                            json.put(skuDetailsList.get(i).getOriginalJson());
                        }

                        skuDetailsMap.clear();
                        skuDetailsMap.putAll(responseMap);
                        billingStatus.setStatus(8);

                        //request unfinished order on sdk stack...
                        queryPurchases();
                    }
                    break;
                default:
                    UjLog.LogWarn("onSkuDetailsResponse: " + responseCode + " " + billingResultDebugMessage);
                    break;
            }

            sendMessageToGame(GooglePlatform.GOOGLE_PLATFORM_QUERY_INVENTORY_MSG, new String[]{String.valueOf(billingResult.getResponseCode()), json.toString()});
        }

        @Override
        public void onConsumeResult(BillingResult billingResult, String purchaseToken) {

            // Works on pendingPurchase rather than the token argument, and records Play's result
            // code in consumeStore first, so a consume the server never confirms can be replayed
            // by handlePurchaseUpdate.
            Purchase activePurchase = pendingPurchase;
            if(activePurchase == null ){
                UjLog.LogWarn(" Missing billing purchase...");
                return;
            }

            String orderIdOnGoogle = orderRecords.getUjOrderId(activePurchase.getSkus().get(0));
            int verifyPhase = purchaseQueue.getPhase(activePurchase.getPurchaseToken());
            consumeStore.recordConsume(orderIdOnGoogle, activePurchase, "" + billingResult.getResponseCode());

            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                UjLog.LogWarn("Consume item Failed. status: " + billingResult.getResponseCode() + ", " + billingResult.getDebugMessage());
            }

            int errorCode = 0;
            switch (verifyPhase){
                // Phase 5 needs no server report: the backup is dropped, OK and ITEM_NOT_OWNED
                // count as done, and any other Play code is passed on as the error.
                case 5://query owned purchase, need query sdk
                    consumeStore.removeOrder(activePurchase.getOrderId());
                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                        errorCode = 0;  //item not owned is treated as finished

                    }else {
                        if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK){
                            errorCode = billingResult.getResponseCode();
                        }
                    }
                    handlePurchaseError(errorCode, orderIdOnGoogle, pendingPurchase, verifyPhase);
                    break;

                default:
                {
                    UjLog.LogDebug("Consume success with : " + purchaseToken);
                    UjLog.LogInfo("Notify Consume  : " + orderIdOnGoogle);

                    // Other phases report the consume with Play's code to the server; if that
                    // request is not sent, 67014 is reported to the game and the purchase is
                    // requeued at phase 4.
                    int result = requestConsumeOrder(orderIdOnGoogle, activePurchase, billingResult.getResponseCode());
                    if (result == -1) {
                        errorCode = 67014;
                        onPurchaseFailed(errorCode);
                        handlePurchaseError(errorCode, orderIdOnGoogle, activePurchase, 4);
                    }
                }
            }
        }

        @Override
        public void onAcknowledgeResult(BillingResult billingResult, String purchaseToken) {
            // Subscription acknowledgements take the same path as consumes.
            onConsumeResult(billingResult, purchaseToken);
        }

        @Override
        public void onPurchaseFlowResult(BillingResult billingResult, SkuDetails skuDetails) {

            if( null == billingResult )
            {
                UjLog.LogErr("onLaunchFlowFinished: failed...");
                purchaseFlowBusy = false;
                return;
            }

            UjLog.LogDebug("launch flow : " + billingResult.getResponseCode());
            // Busy stays true only after a flow launched with OK; it is cleared again on cancel,
            // on purchase failure or by the next startPurchase.
            purchaseFlowBusy = false;

            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                purchaseFlowBusy = true;
            }
        }
    };
}

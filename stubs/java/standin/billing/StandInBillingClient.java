// Stand-in for Google Play billing (the Play Store's billing service), for a machine without Play Store.
// ShadowBillingClientBuilder makes BillingClient.newBuilder(...).build() return this client, so the SDK's
// BillingClientWrapper runs unchanged: it connects, queries SKU details, launches the purchase flow, queries
// purchases, consumes and acknowledges. The stand-in answers that nothing is bought: launchBillingFlow opens a
// flow and buys nothing. Only a test's own call hands it a purchase (deliverPurchase) or ends the flow
// (cancelPurchaseFlow). The product catalogue (the Play Console's SKU details) is empty until a test adds
// products (addProduct). Listeners are answered at once, on the calling thread, except startConnection: like the
// real library, which binds the Play service first, it answers later on the main thread.
package standin.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandInBillingClient extends BillingClient {
    /** The Play Console catalogue: SKU details by sku, added by tests. */
    private static final Map<String, SkuDetails> products = new ConcurrentHashMap<String, SkuDetails>();
    /** Owned (bought, not yet consumed) in-app purchases, by purchase token. */
    private static final Map<String, Purchase> owned = new ConcurrentHashMap<String, Purchase>();
    private static volatile StandInBillingClient last;

    private final PurchasesUpdatedListener purchasesListener;
    private volatile int connectionState = ConnectionState.DISCONNECTED;
    private volatile boolean flowOpen = false;

    public StandInBillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
        last = this;
    }

    /** The client the SDK built last (null before that). */
    public static StandInBillingClient last() {
        return last;
    }

    /** A test adds a product to the catalogue, as SKU details JSON ("productId", "type", "price", ...). */
    public static void addProduct(String skuDetailsJson) throws JSONException {
        SkuDetails details = new SkuDetails(skuDetailsJson);
        products.put(details.getSku(), details);
    }

    /** A test's purchase: the open flow ends with this purchase (Play's originalJson and signature). */
    public void deliverPurchase(String originalJson, String signature) throws JSONException {
        Purchase purchase = new Purchase(originalJson, signature);
        owned.put(purchase.getPurchaseToken(), purchase);
        flowOpen = false;
        List<Purchase> list = new ArrayList<Purchase>();
        list.add(purchase);
        System.out.println("Billing stand-in: purchase delivered " + purchase.getSkus());
        purchasesListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), list);
    }

    /**
     * A test's purchase that Play completes while the game is gone (killed with the flow open): Play keeps it as owned
     * and tells no listener; the game finds it only by querying purchases.
     */
    public void completePurchaseUnheard(String originalJson, String signature) throws JSONException {
        Purchase purchase = new Purchase(originalJson, signature);
        owned.put(purchase.getPurchaseToken(), purchase);
        flowOpen = false;
        System.out.println("Billing stand-in: purchase completed, no update sent " + purchase.getSkus());
    }

    /** A test's cancel: the open flow ends with USER_CANCELED and no purchase. */
    public void cancelPurchaseFlow() {
        flowOpen = false;
        System.out.println("Billing stand-in: purchase flow canceled");
        purchasesListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "canceled"), null);
    }

    public boolean isPurchaseFlowOpen() {
        return flowOpen;
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    @Override
    public int getConnectionState() {
        return connectionState;
    }

    @Override
    public boolean isReady() {
        return connectionState == ConnectionState.CONNECTED;
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        connectionState = ConnectionState.CONNECTED;
        System.out.println("Billing stand-in: connected");
        new Handler(Looper.getMainLooper()).post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    @Override
    public void endConnection() {
        connectionState = ConnectionState.CLOSED;
        System.out.println("Billing stand-in: connection ended");
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        return result(BillingResponseCode.OK, "");
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (!isReady()) {
            listener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected"), null);
            return;
        }
        List<SkuDetails> found = new ArrayList<SkuDetails>();
        for (String sku : params.getSkusList()) {
            SkuDetails details = products.get(sku);
            if (details != null && details.getType().equals(params.getSkuType())) {
                found.add(details);
            }
        }
        System.out.println("Billing stand-in: sku details " + params.getSkusList() + " -> " + found.size() + " found");
        listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found);
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        }
        flowOpen = true;
        System.out.println("Billing stand-in: purchase flow opened (nothing is bought unless a test delivers a purchase)");
        return result(BillingResponseCode.OK, "");
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!isReady()) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected"), null);
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), ownedOfType(skuType));
    }

    @Override
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), ownedOfType(skuType));
    }

    /** Only in-app purchases are ever owned here; a subscription query finds none. */
    private static List<Purchase> ownedOfType(String skuType) {
        List<Purchase> list = new ArrayList<Purchase>();
        if (SkuType.INAPP.equals(skuType)) {
            list.addAll(owned.values());
        }
        return list;
    }

    @Override
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK, ""), new ArrayList<PurchaseHistoryRecord>());
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.getPurchaseToken();
        Purchase purchase = owned.remove(token);
        System.out.println("Billing stand-in: consume " + token + (purchase != null ? "" : " (not owned)"));
        listener.onConsumeResponse(purchase != null ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "not owned"), token);
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        String token = params.getPurchaseToken();
        boolean isOwned = owned.containsKey(token);
        System.out.println("Billing stand-in: acknowledge " + token + (isOwned ? "" : " (not owned)"));
        listener.onAcknowledgePurchaseResponse(isOwned ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "not owned"));
    }

    @Override
    public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener listener) {
        listener.onPriceChangeConfirmationResult(result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "no subscriptions here"));
    }
}

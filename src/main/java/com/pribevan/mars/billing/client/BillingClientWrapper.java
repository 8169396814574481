/*
 * Wraps a Play Billing client built on the current activity and turns each asynchronous result
 * into a call on a single BillingCallback. Queries, purchase flows and consumes go through
 * runWhenReady, which runs the work at once when the connected flag is set and otherwise starts a
 * connection and runs it from onBillingSetupFinished. Purchases found by queryPurchases2 are
 * passed through onPurchasesUpdated, so the callback receives them the same way as purchases the
 * client reports live. Debug and info logging stays off until setLogging enables it, while
 * warnings and errors are always written.
 */
package com.pribevan.mars.billing.client;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.pribevan.mars.core.MarsMain;

import java.util.List;

public class BillingClientWrapper implements PurchasesUpdatedListener {
    /**
     * onDisconnected receives true whenever the connection attempt that dropped had been given a
     * success runnable.
     */
    public interface BillingCallback {
        void onPurchasesResult(BillingResult billingResult, @Nullable List<Purchase> purchases);
        void onSkuDetailsResult(BillingResult result, @Nullable List<SkuDetails> skuDetailsList);
        void onPurchaseFlowResult(@Nullable BillingResult result, @Nullable SkuDetails skuDetails);
        void onConsumeResult(BillingResult result, @Nullable String token);
        void onAcknowledgeResult(BillingResult result, @Nullable String token);

        void onDisconnected(boolean bFirst);
        void onBillingReady();
    }

    private BillingCallback listener = null;

    /**
     * Set true only by an OK setup result and set false on service disconnect; runWhenReady relies
     * on this flag rather than asking the client.
     */
    private boolean connected;

    private BillingClient billingClient; // Purchase Handler
    private static String licenseKey = "CONSTRUCT_YOUR_KEY_AND_PLACE_IT_HERE";

    private boolean logEnabled = false;
    private String logTag = "MARSBillingClient";

    /**
     * The listener must be stored before connect, because the setup callback calls
     * listener.onBillingReady. Any exception while building or connecting is logged and swallowed,
     * so a failed build leaves billingClient null and isClientReady returns false.
     */
    public BillingClientWrapper(String pPublicRsaKey, @NonNull BillingCallback pListener) {
        logDebug("Init Billing client.");

        try {
            licenseKey = pPublicRsaKey;

            listener = pListener;

            // Pending purchases are enabled, and purchase updates are routed back to this object's
            // onPurchasesUpdated.
            billingClient = BillingClient.newBuilder(currentActivity())
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();

            logDebug("Starting setup.");

            connect(new Runnable() {
                @Override
                public void run() {
                    listener.onBillingReady();
                    logInfo("Billing setup successful");
                }
            }, null);
        } catch (Exception e) {
            logError(e.getMessage());
        }
    }

    private Activity currentActivity() {
        return MarsMain.Instance().GetActivity();
    }

    public void setLogging(boolean logging, String tag) {
        logEnabled = logging;
        logTag = tag;
    }

    public boolean isLoggingEnabled() {
        return logEnabled;
    }

    public boolean isClientReady() {
        // False before any connection has been set up, and also when the constructor could not
        // build the client.
        return (billingClient != null && billingClient.isReady());
    }


    public boolean isSubscriptionsSupported() {
        // Requires a built client; only the response code of the feature check is compared.
        int responseCode = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode();
        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    /* = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = */
    /* = = = = = = = = = = = = = = = = = = = = = = = = = = Public  = = = = = = = = = = = = = = = = = = = = = = = = = = */
    /* = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = */

    // Called when purchases have been updated.
    @Override
    public void onPurchasesUpdated(BillingResult result, @Nullable List<Purchase> purchases) {
        // Exceptions thrown by the listener are logged here so they do not propagate into the
        // billing library's callback.
        try {
            // Simply pass the purchase result to listener
            // Then, depending on what was called, the listener will react more specifically to the responses
            listener.onPurchasesResult(result, purchases);
        } catch (Exception e) {
            logError(e.getMessage());
        }
    }

    /**
     * With no listener nothing can receive a result, so only the failure runnable runs. Otherwise
     * the work runs immediately when connected or waits for the connection's setup callback, and
     * the failure runnable runs only if that attempt's service later disconnects.
     */
    private void runWhenReady(final Runnable onConnectionFinished, @Nullable final Runnable onConnectionFailed) {
        if(listener == null) {
            if(onConnectionFailed != null) {
                onConnectionFailed.run();
            }
            return;
        }

        if (connected) {
            onConnectionFinished.run();
        } else {
            connect(onConnectionFinished,onConnectionFailed);
        }
    }

    /**
     * Returns false only when there is no client; true means a connection was requested or the
     * client already reported ready, not that setup succeeded.
     */
    private boolean connect(@Nullable final Runnable onConnectionSuccess, @Nullable final Runnable onConnectionClosed) {
        if (billingClient == null) {
            logWarning("Billing init failed, mBillingClient==null");
            return false;
        }
        // When the client already reports ready, no connection is started and neither runnable is
        // called here.
        if (!billingClient.isReady()) {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    logDebug("Billing Setup finished. Response code: " + billingResult.getResponseCode());

                    // Any other response code runs neither runnable and leaves connected
                    // unchanged.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        connected = true;
                        if (onConnectionSuccess != null) {
                            onConnectionSuccess.run();
                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Clearing the flag makes the next runWhenReady start a fresh connection
                    // instead of using the dropped service.
                    connected = false;
                    try {
                        listener.onDisconnected(onConnectionSuccess != null);
                        if (onConnectionClosed != null) {
                            onConnectionClosed.run();
                        }
                    } catch (Exception e) {
                        logError(e.getMessage());
                    }
                }
            });
        }
        return true;
    }

    /**
     * Disconnects from the Google Play Billing library.
     */
    public void disconnect() {
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    public void queryInAppSkus(List<String> skuList) {
        querySkuDetails(BillingClient.SkuType.INAPP, skuList);
    }


    private void querySkuDetails(final String type, final List<String> skusList) {
        // The type and id list are captured in the runnable, so a call made before the connection
        // is ready sends the same query once setup finishes.
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder paramsBuilder = SkuDetailsParams.newBuilder();
                paramsBuilder.setSkusList(skusList).setType(type);

                billingClient.querySkuDetailsAsync(paramsBuilder.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                                // Simply pass the sku details to listener
                                try {
                                    listener.onSkuDetailsResult(result, skuDetailsList);
                                } catch (Exception e) {
                                    logError(e.getMessage());
                                }
                            }
                        });
            }
        }, null);
    }


    public void queryPurchases2() {
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                // Both queries run synchronously inside the ready runnable and block whichever
                // thread runs it; the elapsed-time logs measure that wait.
                long sysTime = System.currentTimeMillis();
                Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                logDebug("Querying purchases elapsed time: " + (System.currentTimeMillis() - sysTime) + "ms");
                // If there are subscriptions supported, we add subscription rows as well
                if (isSubscriptionsSupported()) {
                    // Subscriptions are queried only when the client supports them, and their
                    // purchases are appended after the in-app ones in the in-app result's own
                    // list.
                    Purchase.PurchasesResult subscriptionResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    logDebug("Querying purchases and subscriptions elapsed time: " + (System.currentTimeMillis() - sysTime) + "ms");
                    logDebug("Querying subscriptions result code: " + subscriptionResult.getResponseCode()
                            + " res: " + subscriptionResult.getPurchasesList().size());

                    if (subscriptionResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // For example, two in-app purchases and one subscription produce a list of
                        // three with the in-app purchases first, while the response code remains
                        // that of the in-app query.
                        result.getPurchasesList().addAll(subscriptionResult.getPurchasesList());
                    } else {
                        logError("Got an error response trying to query subscription purchases");
                    }
                } else if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    logDebug("Skipped subscription purchases query since they are not supported");
                } else {
                    logDebug("queryPurchases() got an error response code: " + result.getResponseCode());
                }
                // Called even when the subscription query failed; only the in-app response code
                // decides whether the listener hears anything.
                handlePurchasesResult(result);
            }
        }, null);
    }

    private void handlePurchasesResult(Purchase.PurchasesResult result) {
        // A non-OK in-app code is only logged as a warning and no callback is made, while an OK
        // result with an empty list is still forwarded.
        if (billingClient == null || result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            logWarning("Billing client was null or result code (" + result.getResponseCode() + ") was bad - quitting");
            return;
        } else {
            logDebug("Query purchase was successful.");
            onPurchasesUpdated(result.getBillingResult(), result.getPurchasesList());
        }
    }

    public void launchPurchaseFlow(final SkuDetails sku, String oldSku,
                                   final String profileId, final String accountId) {
        // profileId and accountId are set on the flow params alongside the chosen SkuDetails.
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                logDebug("Launching in-app purchase flow.");

                BillingFlowParams params = BillingFlowParams
                        .newBuilder()
                        .setSkuDetails(sku)
                        .setObfuscatedProfileId(profileId)
                        .setObfuscatedAccountId(accountId)
                        .build();

                // Launch purchase flow / Open purchase dialog
                BillingResult response = billingClient.launchBillingFlow(currentActivity(), params);
                logDebug("launchBillingFlow: BillingResponse " + response.getResponseCode() + " " + response.getDebugMessage());

                // The launch result only tells whether the purchase dialog could be shown; the
                // purchase itself arrives later through onPurchasesUpdated.
                listener.onPurchaseFlowResult(response, sku);
            }
        }, new Runnable() {
            @Override
            public void run() {
                // No connection: report the purchase flow without a result
                listener.onPurchaseFlowResult(null, sku);
            }
        });
    }


    public void consumePurchase(final String purchaseToken, String orderId) {
        logDebug("consumeAsync ");
        // The consume params are built before the connection check, so a deferred consume still
        // uses the token given here; the listener receives the token echoed in the response.
        final ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();

        runWhenReady(new Runnable() {
            @Override
            public void run() {
                billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(BillingResult result, String token) {
                                // Simply pass the result to listener
                                listener.onConsumeResult(result, token);
                            }
                        }
                );
            }
        }, null);
    }

    public void acknowledgePurchase(final String purchaseToken, String orderId) {
        logDebug("acknowledgePurchase ");

        final AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        // The callback reports the purchaseToken argument because the acknowledge response carries
        // only a BillingResult.
        billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult result) {
                        // Simply pass the result to listener
                        listener.onAcknowledgeResult(result, purchaseToken);
                    }
                });
    }

    /* = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = */
    /* = = = = = = = = = = = = = = = = = = = = = = = = Logs  = = = = = = = = = = = = = = = = = = = = = = = = = = = */
    /* = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = */

    void logDebug(String msg) {
        // Debug and info messages are written only while setLogging has enabled them; the error
        // and warning methods below ignore that flag.
        if (logEnabled) {
            Log.d(logTag, msg);
        }
    }

    void logInfo(String msg) {
        if (logEnabled) {
            Log.i(logTag, msg);
        }
    }

    void logError(String msg) {
        // Errors always get a fixed prefix, and a null message, such as one from an exception
        // without a message, prints as null.
        Log.e(logTag, "Billing Client error: " + msg);
    }

    void logWarning(String msg) {
        Log.w(logTag, "Billing Client warning: " + msg);
    }
}

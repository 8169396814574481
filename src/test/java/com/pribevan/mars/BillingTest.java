/*
 * Exercises the SDK's purchase paths against StandInBillingClient and the backend that SdkTest
 * starts: Play billing, web billing pages and the DmmAppStorePlatform order. Each Play test first
 * calls startGoogleBilling. It logs in, registers two products, and then either initializes
 * billing or reloads the SKU details, depending on the billing status an earlier test left in the
 * same JVM. Progress is read from the messages the SDK sends to the game. await removes each
 * matched message, so a later await with the same prefix waits for a new one. Purchases are driven
 * through StandInBillingClient.last(), and owned() tells whether a purchase is still unconsumed.
 */
package com.pribevan.mars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.pribevan.mars.billing.GoogleBillingManager;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.platform.GooglePlatform;
import com.pribevan.mars.platform.PribevanPlatform;
import com.pribevan.mars.platform.external.DmmAppStorePlatform;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import standin.billing.StandInBillingClient;

/** Jobs 23 (web billing, UJ web pages), 24 (Google Play billing) and 25 (DMM store). */
public class BillingTest extends SdkTest {
    /**
     * SKU details for product 1001. With price_amount_micros as millionths, 30000000 / 1,000,000 =
     * 30, which agrees with "NT$30" and is the exact value GetSkuPriceAmountMicros must return.
     */
    private static final String GEMS = "{\"productId\":\"1001\",\"type\":\"inapp\",\"price\":\"NT$30\","
            + "\"price_amount_micros\":30000000,\"price_currency_code\":\"TWD\",\"title\":\"Gems\",\"description\":\"\"}";
    /**
     * Matching the quoted "1001" replaces only the productId value, giving "1001.rew" at "NT$0".
     * The reward test expects the SDK to report designID 1001 for this id.
     */
    private static final String REWARD = GEMS.replace("\"1001\"", "\"1001.rew\"").replace("NT$30", "NT$0");

    /** A purchase as Play hands it back after the player paid (purchaseState 0). */
    private static String purchase(String orderId, String sku) {
        // The token is built from the order id ("token-GPA.1"), so a replay can change only the
        // token and keep the same orderId.
        return "{\"orderId\":\"" + orderId + "\",\"packageName\":\"com.pribevan.mars\",\"productId\":\"" + sku
                + "\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"token-" + orderId + "\",\"acknowledged\":false}";
    }

    /** Logs in as this device's guest, accepting the user rules when the SDK asks (the device's account is known after one test). */
    private void login() {
        LoginMgr.Instance().LoginByOneClickV2();
        awaitLogin();
    }

    private void awaitLogin() {
        // Polls up to 20 settle rounds (about 1 s each) for the login reply. It checks with
        // contains and does not consume the reply, so the final await still finds it.
        for (int i = 0; i < 20 && !messages().toString().contains("1@@@1@@@"); i++) {
            settle();
            if (messages().toString().contains("1@@@19@@@")) {
                // Consuming the rules prompt keeps the next round from seeing it and clicking
                // again.
                await("1@@@19@@@");
                click("readme_ask_agree");
                click("readme_ask_agree");
            }
        }
        // Consumes the login reply, so a later login waits for its own reply; fails after about 10
        // s without one.
        await("1@@@1@@@");
    }

    /** Google billing of this game process: the first test of the JVM initializes it (70, SKU details), later ones reload the details. */
    private GooglePlatform startGoogleBilling() throws Exception {
        // the device's part: the game is in the foreground (the process lifecycle here starts after the game's activity)
        ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        login();
        // Both products are registered before any query, so the loaded details include the reward
        // SKU as well as 1001.
        StandInBillingClient.addProduct(GEMS);
        StandInBillingClient.addProduct(REWARD);
        GooglePlatform google = GooglePlatform.Instance();
        // The status belongs to a process-wide singleton. When it reads 1, InitGoogleIAB must
        // return 0 and report "2@@@1@@@1"; otherwise billing already runs and only the inventory
        // is queried again.
        if (GoogleBillingManager.getInstance().getBillingStatus() == 1) {
            assertEquals(0, google.InitGoogleIAB("rsa-key", "", "", ""));
            await("2@@@1@@@1");
        } else {
            google.queryInventoryInApp();
        }
        // Either path ends with the "2@@@16@@@0###" details message, whose payload must name 1001.
        assertTrue(await("2@@@16@@@0###").contains("1001"));
        return google;
    }

    /** Waits until the SDK has created the order (53) and opened the Play purchase flow. */
    private static StandInBillingClient awaitFlow() {
        // last() is re-read every round, so the check follows whichever client the SDK uses; gives
        // up after 20 settle rounds.
        for (int i = 0; i < 20 && !StandInBillingClient.last().isPurchaseFlowOpen(); i++) settle();
        assertTrue("purchase flow not opened", StandInBillingClient.last().isPurchaseFlowOpen());
        return StandInBillingClient.last();
    }

    private static boolean owned(String orderId) {
        // Play keeps listing a purchase until it is consumed, so false after a grant means the SDK
        // consumed it.
        for (Purchase p : StandInBillingClient.last().queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList()) {
            if (p.getOrderId().equals(orderId)) return true;
        }
        return false;
    }

    /** Job 24: init (70, SKU details), cancel, double tap, paid purchase (53, 50, consume, 51), order count (12), refused purchase. */
    @Test
    public void googlePlayPurchaseIsGrantedOnlyWhenPaidAndVerified() throws Exception {
        GooglePlatform google = startGoogleBilling();
        // The currency and micros come back from GEMS. 1002 has no details, so its price reads -1.
        assertEquals("TWD", GooglePlatform.GetSkuCurrency("1001"));
        assertEquals(30000000L, GooglePlatform.GetSkuPriceAmountMicros("1001"));
        assertEquals(-1L, GooglePlatform.GetSkuPriceAmountMicros("1002"));

        // the player closes the Play sheet: canceled, nothing granted; a second tap within 1 s is refused
        assertEquals(0, google.DoPurchase("1001", "hero"));
        // The second tap comes while the first flow is still being opened; it is refused with
        // 41010, which is also sent to the game as "2@@@4@@@41010".
        assertEquals(41010, google.DoPurchase("1001", "hero"));
        await("2@@@4@@@41010");
        awaitFlow().cancelPurchaseFlow();
        await("2@@@3@@@1");
        // settle sleeps 20 × 50 ms = 1 s, which takes the next DoPurchase past the one-second
        // double-tap window.
        settle();

        // the player pays: verified by the server, consumed, reported, granted
        assertEquals(0, google.DoPurchase("1001", "hero"));
        // Unlike completePurchaseUnheard, this delivers the paid purchase to the SDK's listener.
        awaitFlow().deliverPurchase(purchase("GPA.1", "1001"), "signature-1");
        await("2@@@2@@@1");
        await("2@@@10@@@1");
        // The grant and report messages alone do not prove consumption; the order must also be
        // gone from the owned list.
        assertFalse(owned("GPA.1"));
        // The earlier "2@@@10@@@1" was removed by await, so this await needs a fresh report from
        // the order-list request.
        google.RequestUJOrderList();
        await("2@@@10@@@1");

        // the same paid Play order handed in again (replayed): the server refuses it as already credited, the SDK
        // consumes it without granting it a second time
        String replay = purchase("GPA.1", "1001").replace("token-GPA.1", "token-replay");
        // The same orderId with a new token reaches the SDK as a separate Play purchase.
        StandInBillingClient.last().deliverPurchase(replay, "signature-1");
        // Waits up to 10 settle rounds for the replay to be consumed.
        for (int i = 0; i < 10 && owned("GPA.1"); i++) settle();
        assertFalse(owned("GPA.1"));
        google.RequestUJOrderList();
        await("2@@@10@@@1");
        // The first grant message was consumed above, so any "2@@@2@@@" left now would be a second
        // grant from the replay.
        assertFalse(messages().toString(), messages().toString().contains("2@@@2@@@"));
    }

    /** Job 24, Play Points: a reward redeemed in the Play Store (no game order) gets its state from the server (37), is
     *  granted when the game claims it (38) and then consumed; the same store order replayed is consumed, not offered again. */
    @Test
    public void playPointsRewardIsGrantedWhenClaimed() throws Exception {
        startGoogleBilling();
        // The reward arrives with no DoPurchase, so there is no game order to match it to.
        StandInBillingClient.last().deliverPurchase(purchase("GPA.R1", "1001.rew"), "signature-r1");
        String info = await("2@@@17@@@");
        // The info is keyed by store order id, and designID 1001 is derived from the "1001.rew"
        // SKU.
        assertTrue(info, info.contains("\"GPA.R1\":{") && info.contains("\"designID\":\"1001\""));
        // The reward stays unconsumed until the game claims it.
        assertTrue(owned("GPA.R1"));
        GooglePlatform.GPPClaimOrder(new String[] {"GPA.R1"});
        await("2@@@10@@@");
        for (int i = 0; i < 10 && owned("GPA.R1"); i++) settle();
        assertFalse(owned("GPA.R1"));

        // The same order id with a new token, as in the paid-order replay.
        StandInBillingClient.last().deliverPurchase(purchase("GPA.R1", "1001.rew").replace("token-GPA.R1", "token-R1b"), "signature-r1");
        for (int i = 0; i < 10 && owned("GPA.R1"); i++) settle();
        assertFalse(owned("GPA.R1"));
        // No new "2@@@17@@@" means the replayed reward was not offered to the game again.
        assertFalse(messages().toString(), messages().toString().contains("2@@@17@@@"));
    }

    /** Job 24: a purchase Play completed while the game was gone is found by queryPurchases, verified (50), consumed, reported (51). */
    @Test
    public void unfinishedPurchaseIsFoundByQueryPurchases() throws Exception {
        GooglePlatform google = startGoogleBilling();
        assertEquals(0, google.DoPurchase("1001", "hero"));
        // Play completes the purchase but the SDK's listener never hears of it, as if the game had
        // gone away.
        awaitFlow().completePurchaseUnheard(purchase("GPA.2", "1001"), "signature-2");
        settle();
        // Still owned, which shows the SDK has not handled it yet.
        assertTrue(owned("GPA.2"));
        // Only this query lets the SDK find the purchase, verify it and consume it.
        google.queryPurchases();
        await("2@@@2@@@1");
        await("2@@@10@@@");
        assertFalse(owned("GPA.2"));
    }

    /** Job 24: a paid purchase the server verified while its SKU details were gone (the game had queried other products)
     *  does not hold the purchase queue: it is consumed once the details are back, and the next purchase starts. */
    @Test
    public void verifiedPurchaseWithoutSkuDetailsDoesNotHoldTheQueue() throws Exception {
        GooglePlatform google = startGoogleBilling();
        assertEquals(0, google.DoPurchase("1001", "hero"));
        StandInBillingClient flow = awaitFlow();
        // Querying only 1002 replaces the loaded details, so 1001 has none when the purchase is
        // verified.
        google.queryInventoryInApp(java.util.Collections.singletonList("1002"));
        await("2@@@16@@@0###");
        flow.deliverPurchase(purchase("GPA.3", "1001"), "signature-3");
        // The purchase is verified while its details are missing and stays owned for now.
        settle();
        // Reloading the default inventory brings 1001's details back, which lets the held purchase
        // be consumed.
        google.queryInventoryInApp();
        await("2@@@16@@@0###");
        for (int i = 0; i < 10 && owned("GPA.3"); i++) settle();
        assertFalse(owned("GPA.3"));
        // A new purchase returning 0 shows the queue moved on; the cancel then closes it.
        assertEquals(0, google.DoPurchase("1001", "hero"));
        awaitFlow().cancelPurchaseFlow();
        await("2@@@3@@@1");
    }

    /** Job 23: web billing opens the payment page in frame 4, UJ web hands the URL to the game, no session no page. */
    @Test
    public void webBillingOpensPaymentPageForThisPlayerOnly() {
        login();
        String playerId = LoginMgr.Instance().GetPlayerID();
        PribevanPlatform.DoPurchase("server-1", "char-1", "gold", "", "{}");
        // The page view is built asynchronously, so this polls up to 20 settle rounds for it to
        // show.
        for (int i = 0; i < 20 && view("webview") == null; i++) settle();
        String url = shadowOf((WebView) view("webview")).getLastLoadedUrl();
        // The billing URL must carry the logged-in player's id and a token.
        assertTrue(url, url.contains("/pages/billing.html?") && url.contains("playerid=" + playerId) && url.contains("token="));
        // Closing the panels removes the view, so the next wait finds the new page and not this
        // one.
        PribevanPlatform.CloseAllPanell();
        settle();

        PribevanPlatform.StartUJWebExtend("1", "2", "1001", "", "k", "", PribevanPlatform.OptionPassURL, "");
        // With OptionPassURL no page opens; the URL is the third "@@@" field of the "1@@@20@@@"
        // message.
        String sent = await("1@@@20@@@").split("@@@")[2];
        assertTrue(sent, sent.contains("playerid=" + playerId) && sent.endsWith("&showtype=1"));

        PribevanPlatform.StartUJWeb("1", "2", "ja", "1001", "k"); // category, order kind, language, product, key
        for (int i = 0; i < 20 && view("webview") == null; i++) settle();
        url = shadowOf((WebView) view("webview")).getLastLoadedUrl();
        // With this five-argument overload, product 1001 appears in the URL as redirectno=1001.
        assertTrue(url, url.contains("redirectno=1001"));
        PribevanPlatform.CloseAllPanell();
        settle();

        // Clearing the login removes the session, so the next page request must be refused.
        LoginMgr.Instance().ClearMarsInfoForLogin();
        PribevanPlatform.StartUJWeb("1", "2", "1001", "", "k", "");
        settle();
        settle();
        // No view is opened; the refusal shows only as the "ujwebconfirmerror" toast.
        assertNull(view("webview"));
        assertEquals(com.pribevan.mars.core.common.utils.UjTools.GetStringResource("ujwebconfirmerror"),
                ShadowToast.getTextOfLatestToast());
    }

    /** Job 25: the DMM store refuses an order until it is set up, then creates it on the Mars server. */
    @Test
    public void dmmStoreCreatesOrderOnceSetUp() throws Exception {
        // The instance is reset by reflection, so this test sees a store that was never set up,
        // whatever earlier tests did.
        Field instance = DmmAppStorePlatform.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);                  // the DMM set-up lives for the process
        DmmAppStorePlatform dmm = DmmAppStorePlatform.Instance();
        // Before InitDmmGameStore the order is refused with 67001, and the same code reaches the
        // game.
        assertEquals(67001, dmm.CreateUJOrder("1001", "1001", 1, 30, "gems"));
        await("26@@@2@@@67001");

        assertEquals(0, dmm.InitDmmGameStore("dmm-app", "dmm-user", "dmm-session", "dmm-auth", false));
        await("26@@@1@@@0");
        // The server order needs a logged-in player, so login comes after the store set-up and
        // before CreateUJOrder.
        login();
        assertEquals(0, dmm.CreateUJOrder("1001", "1001", 1, 30, "gems"));
        // The order id sent back is "UJ" followed by digits.
        assertTrue(await("26@@@2@@@").matches("26@@@2@@@0###UJ\\d+"));
    }
}

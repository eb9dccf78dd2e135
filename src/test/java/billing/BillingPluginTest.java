/*
 * Tests the plug-in's channel methods through the example's DartSide, against the billing client
 * the plug-in holds, whose store each test fills itself. Before each test, every subscription tier
 * is listed with an offer-less monthly base plan whose offer token is the tier id, plus a one-time
 * product "coins". Tests then add purchases, set setup codes or purchase outcomes, call methods,
 * and check three things: the answer maps, the pushed purchaseUpdated events, and the plug-in's
 * log lines under tag GooglePlayBilling. Purchases are built from JSON with a fixed signature.
 */
package billing;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.OK;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails;
import com.android.billingclient.api.Purchase;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BillingPluginTest {
    private final BillingPluginExample.DartSide dart = new BillingPluginExample.DartSide();
    /**
     * This is the same client object the plug-in calls, so catalogue and purchase changes made
     * here are seen by the plug-in's next call.
     */
    private final BillingClient play = dart.plugin.billingClient;

    @Before
    public void fillCatalogue() {
        for (String tier : BillingPlugin.SUBSCRIPTION_PRODUCT_IDS) {
            play.addProductDetails(new ProductDetails(tier, "subs", new SubscriptionOfferDetails("monthly", null, tier)));
        }
        // "coins" has type inapp. Purchase queries match on the catalogue type, so a coins
        // purchase appears only under "inapp".
        play.addProductDetails(new ProductDetails("coins", "inapp"));
    }

    @Test
    public void connectAnswersPlaysSetup() {
        Map<String, Object> answer = dart.call("connect");
        assertEquals(true, answer.get("ok"));
        assertEquals(OK, answer.get("responseCode"));
        assertTrue(play.isReady());
    }

    @Test
    public void failedOrLostSetupAndCallersQueuedOnOneAttempt() {
        // A failed setup still answers, with ok false and the setup's own code.
        play.setSetupResponseCode(BILLING_UNAVAILABLE);
        Map<String, Object> failed = dart.call("connect");
        assertEquals(false, failed.get("ok"));
        assertEquals(BILLING_UNAVAILABLE, failed.get("responseCode"));

        // A lost service calls onBillingServiceDisconnected rather than finishing setup, so this
        // connect gets no answer and stays pending.
        play.setSetupResponseCode(SERVICE_DISCONNECTED);
        List<Object> lost = dart.send("connect");
        idle();
        assertTrue(lost.isEmpty());

        play.setSetupResponseCode(OK);
        // The lost connect is still waiting, and this connect and query join it before the looper
        // runs. After one successful setup, each of the three has exactly one answer with ok true:
        // the earlier callers are answered once, not dropped and not answered twice.
        List<Object> connect = dart.send("connect");
        List<Object> query = dart.send("queryPurchases", "productType", "subs");
        idle();
        for (List<Object> answer : List.of(lost, connect, query)) {
            assertEquals(1, answer.size());
            assertEquals(true, ((Map<?, ?>) answer.get(0)).get("ok"));
        }
    }

    @Test
    public void buyLaunchesANewPurchaseAndACanceledScreenIsOneEvent() {
        // The client's default outcome is USER_CANCELED with no purchases. That yields exactly one
        // event, with status "canceled" and the launched product id. isReplacement is false
        // because no old product is named.
        Map<String, Object> answer = dart.call("startPurchase", "productId", "tfls_plus", "productType", "subs", "obfuscatedAccountId", "a1");
        assertEquals(true, answer.get("ok"));
        assertEquals("tfls_plus", answer.get("productId"));
        assertEquals(false, answer.get("isReplacement"));
        assertEquals(1, dart.events().size());
        assertEquals("canceled", dart.events().get(0).get("status"));
        assertEquals("tfls_plus", dart.events().get(0).get("productId"));

        // An old product id on an inapp purchase does not make it a replacement; the purchase
        // launches as a plain new one.
        Map<String, Object> inapp = dart.call("startPurchase", "productId", "coins", "productType", "inapp", "oldProductId", "tfls_plus");
        assertEquals(true, inapp.get("ok"));
        assertEquals(false, inapp.get("isReplacement"));
    }

    @Test
    public void startPurchaseRefusesBadRequests() {
        // First request: productId is missing. Second: the type "SUBS" is refused because it is
        // upper case. Third: tfls_plus is listed only as subs, so an inapp lookup finds nothing.
        assertEquals("EMPTY_PRODUCT_ID", errorCode("startPurchase", "productType", "subs"));
        assertEquals("INVALID_PRODUCT_TYPE", errorCode("startPurchase", "productId", "tfls_plus", "productType", "SUBS"));
        assertEquals("PRODUCT_NOT_FOUND", errorCode("startPurchase", "productId", "tfls_plus", "productType", "inapp"));
        // tfls_trial is listed with no subscription offer details, so there is no base plan to
        // choose.
        play.addProductDetails(new ProductDetails("tfls_trial", "subs"));
        assertEquals("BASE_PLAN_NOT_FOUND", errorCode("startPurchase", "productId", "tfls_trial", "productType", "subs"));
        // None of the refused requests reached a purchase screen, so no event was pushed.
        assertTrue(dart.events().isEmpty());
    }

    @Test
    public void basePlanWithoutOfferIsChosenBeforeTheFirstOffer() {
        // For yearly, the offer-less base plan is listed second but is still chosen. For weekly,
        // every entry carries an offer, so the first one ("intro") is chosen.
        play.addProductDetails(new ProductDetails("yearly", "subs",
                new SubscriptionOfferDetails("year", "intro", "a"), new SubscriptionOfferDetails("year", null, "b")));
        play.addProductDetails(new ProductDetails("weekly", "subs",
                new SubscriptionOfferDetails("week", "intro", "c"), new SubscriptionOfferDetails("week", "late", "d")));
        dart.call("startPurchase", "productId", "yearly", "productType", "subs");
        dart.call("startPurchase", "productId", "weekly", "productType", "subs");
        // The trailing space ends the match at the offer's full value, so a longer offer id would
        // not match.
        assertTrue(log().contains("launch product=yearly basePlan=year offer=null "));
        assertTrue(log().contains("launch product=weekly basePlan=week offer=intro "));
    }

    @Test
    public void changeWithTheServersTokenIsAReplacementUnlessTheSameTier() throws Exception {
        play.addPurchase(purchase("tfls_plus", "old", 1, Purchase.PurchaseState.PURCHASED, true));
        // The server's token arrives padded with spaces and is answered as "old", so it is
        // trimmed. The replacement mode is echoed back unchanged.
        Map<String, Object> answer = dart.call("startPurchase", "productId", "tfls_pro", "productType", "subs",
                "oldProductId", "tfls_plus", "oldPurchaseToken", " old ", "replacementMode", "deferred");
        assertEquals(true, answer.get("ok"));
        assertEquals(true, answer.get("isReplacement"));
        assertEquals("old", answer.get("oldPurchaseToken"));
        assertEquals("deferred", answer.get("replacementMode"));
        // Naming the same tier as both old and new is refused even when a token is given.
        assertEquals("SAME_SUBSCRIPTION_REQUEST", errorCode("startPurchase", "productId", "tfls_plus", "productType", "subs",
                "oldProductId", "tfls_plus", "oldPurchaseToken", "old"));
    }

    @Test
    public void changeLookedUpInPlayReplacesTheNewestPurchasedTier() throws Exception {
        // Two purchased tfls_plus entries (times 1 and 2) and a pending one (time 3): the answer
        // picks "newer", so the pending purchase is skipped even though it is the newest, and the
        // older purchased one loses on time.
        play.addPurchase(purchase("tfls_plus", "older", 1, Purchase.PurchaseState.PURCHASED, true));
        play.addPurchase(purchase("tfls_plus", "newer", 2, Purchase.PurchaseState.PURCHASED, true));
        play.addPurchase(purchase("tfls_plus", "pending", 3, Purchase.PurchaseState.PENDING, true));
        Map<String, Object> answer = dart.call("startPurchase", "productId", "tfls_pro", "productType", "subs",
                "oldProductId", "tfls_plus", "replacementMode", "charge_prorated_price");
        assertEquals(true, answer.get("isReplacement"));
        assertEquals("newer", answer.get("oldPurchaseToken"));
        assertEquals("charge_prorated_price", answer.get("replacementMode"));
    }

    @Test
    public void changeLookedUpInPlayFindsNoneOrTheSameTierOwned() throws Exception {
        // No purchases at all. The second request names the new tier as the old one without a
        // token, and also gets OLD_SUBSCRIPTION_NOT_FOUND rather than SAME_SUBSCRIPTION_REQUEST.
        assertEquals("OLD_SUBSCRIPTION_NOT_FOUND", errorCode("startPurchase", "productId", "tfls_pro", "productType", "subs", "oldProductId", "tfls_plus"));
        assertEquals("OLD_SUBSCRIPTION_NOT_FOUND", errorCode("startPurchase", "productId", "tfls_pro", "productType", "subs", "oldProductId", "tfls_pro"));
        // legacy is listed, owned and purchased, yet looking it up as the old subscription still
        // finds nothing.
        play.addProductDetails(new ProductDetails("legacy", "subs", new SubscriptionOfferDetails("monthly", null, "legacy")));
        play.addPurchase(purchase("legacy", "legacy", 1, Purchase.PurchaseState.PURCHASED, true));
        assertEquals("OLD_SUBSCRIPTION_NOT_FOUND", errorCode("startPurchase", "productId", "tfls_pro", "productType", "subs", "oldProductId", "legacy"));

        play.addPurchase(purchase("tfls_pro", "pro", 1, Purchase.PurchaseState.PURCHASED, true));
        // Owning the requested tier itself is answered with SUBSCRIPTION_ALREADY_OWNED and that
        // purchase's map, and no screen opens.
        Map<String, Object> owned = dart.call("startPurchase", "productId", "tfls_pro", "productType", "subs", "oldProductId", "tfls_pro");
        assertEquals("SUBSCRIPTION_ALREADY_OWNED", owned.get("errorCode"));
        assertEquals("pro", ((Map<?, ?>) owned.get("purchase")).get("purchaseToken"));
        assertTrue(dart.events().isEmpty());
    }

    @Test
    public void lapsedTierIsBoughtAgainAndChangesFromItDropProrationUnlessDeferred() throws Exception {
        // The purchase is not auto-renewing, so buying the same tier again is a plain new
        // purchase, not a refusal or a replacement.
        play.addPurchase(purchase("tfls_pro", "pro", 1, Purchase.PurchaseState.PURCHASED, false));
        Map<String, Object> again = dart.call("startPurchase", "productId", "tfls_pro", "productType", "subs", "oldProductId", "tfls_pro");
        assertEquals(true, again.get("ok"));
        assertEquals(false, again.get("isReplacement"));
        // Changing away from the lapsed tier turns charge_prorated_price into without_proration,
        // while deferred is kept.
        Map<String, Object> prorated = dart.call("startPurchase", "productId", "tfls_max", "productType", "subs",
                "oldProductId", "tfls_pro", "replacementMode", "charge_prorated_price");
        assertEquals("without_proration", prorated.get("replacementMode"));
        Map<String, Object> deferred = dart.call("startPurchase", "productId", "tfls_max", "productType", "subs",
                "oldProductId", "tfls_pro", "replacementMode", "deferred");
        assertEquals("deferred", deferred.get("replacementMode"));
    }

    @Test
    public void purchasedAndPendingEventsCarryTheLaunchedProduct() throws Exception {
        // An OK outcome adds both purchases to the account and reports them in one update.
        play.setPurchaseOutcome(result(OK, ""), List.of(
                purchase("bundle", "bought", 5, Purchase.PurchaseState.PURCHASED, true),
                purchase("bundle", "waiting", 6, Purchase.PurchaseState.PENDING, true)));
        dart.call("startPurchase", "productId", "tfls_plus", "productType", "subs");
        List<Map<String, Object>> events = dart.events();
        assertEquals(2, events.size());
        // Both events carry the launched product id tfls_plus rather than the purchases' own
        // "bundle", and the stored pending product id is cleared once they are sent.
        assertEquals(List.of("purchased", "pending"), List.of(events.get(0).get("status"), events.get(1).get("status")));
        assertEquals("tfls_plus", events.get(0).get("productId"));
        assertEquals("tfls_plus", events.get(1).get("productId"));
        assertEquals("bought", events.get(0).get("purchaseToken"));
        assertNull(dart.plugin.pendingProductId);
    }

    @Test
    public void itemNotOwnedWhenTheOldPurchaseIsGoneIsOneMismatchEvent() {
        // The old token "gone" is not owned, so the client ends the flow with ITEM_NOT_OWNED. With
        // no owned old purchase, the plug-in pushes a single mismatch event for the new product.
        dart.call("startPurchase", "productId", "tfls_pro", "productType", "subs", "oldProductId", "tfls_plus", "oldPurchaseToken", "gone");
        assertEquals(1, dart.events().size());
        assertEquals("PLAY_ACCOUNT_OR_CACHE_MISMATCH", dart.events().get(0).get("errorCode"));
        assertEquals("tfls_pro", dart.events().get(0).get("productId"));
    }

    @Test
    public void itemNotOwnedWhenTheOldPurchaseIsStillOwnedRelaunchesOnce() throws Exception {
        play.addPurchase(purchase("tfls_plus", "old", 1, Purchase.PurchaseState.PURCHASED, true));
        // Every launch now ends with ITEM_NOT_OWNED, even though the old purchase is owned, so any
        // relaunch fails again.
        play.setPurchaseOutcome(result(ITEM_NOT_OWNED, "not this account"), null);
        dart.call("startPurchase", "productId", "tfls_pro", "productType", "subs", "oldProductId", "tfls_plus", "oldPurchaseToken", "old");
        // A limit of -1 keeps trailing empty pieces, so pieces minus one always counts
        // occurrences. For example, "xAy" split on "A" gives 2 pieces, which counts 1 match. Here,
        // exactly one retry was logged.
        assertEquals(1, log().split("ITEM_NOT_OWNED retry launch code=0", -1).length - 1);
        assertEquals(1, dart.events().size());
        Map<String, Object> event = dart.events().get(0);
        assertEquals("error", event.get("status"));
        assertEquals(ITEM_NOT_OWNED, event.get("responseCode"));
        // After the retry fails, one error event carries the response code and a debug message
        // holding the plug-in's own text.
        assertTrue(((String) event.get("debugMessage")).contains("付款账号不拥有该订阅"));
    }

    @Test
    public void queryPurchasesListsTheAccountsPurchasesOfAType() throws Exception {
        play.addPurchase(purchase("tfls_plus", "plus", 1, Purchase.PurchaseState.PURCHASED, true));
        play.addPurchase(new Purchase(json("coins", "coins", 2, Purchase.PurchaseState.PENDING, false)
                .put("obfuscatedAccountId", "a1").toString(), "signature"));
        // The tfls_plus purchase is left out because its catalogue type is subs.
        Map<String, Object> inapp = dart.call("queryPurchases", "productType", "inapp");
        List<?> purchases = (List<?>) inapp.get("purchases");
        assertEquals(1, purchases.size());
        Map<?, ?> coins = (Map<?, ?>) purchases.get(0);
        assertEquals("pending", coins.get("status"));
        assertEquals("coins", coins.get("productId"));
        assertEquals("a1", coins.get("obfuscatedAccountId"));
        // With no productType argument the answer lists subs purchases.
        Map<String, Object> subs = dart.call("queryPurchases");
        assertEquals("plus", ((Map<?, ?>) ((List<?>) subs.get("purchases")).get(0)).get("purchaseToken"));
    }

    @Test
    public void queryPurchasesAnswersAnEmptyListWhenNotConnected() {
        play.setSetupResponseCode(BILLING_UNAVAILABLE);
        // Even with setup failing, the query still answers, with ok false and an empty list rather
        // than no answer.
        Map<String, Object> answer = dart.call("queryPurchases", "productType", "subs");
        assertEquals(false, answer.get("ok"));
        assertEquals(List.of(), answer.get("purchases"));
    }

    @Test
    public void acknowledgeMarksThePurchase() throws Exception {
        // The JSON has no acknowledged field, so the purchase starts out unacknowledged.
        play.addPurchase(purchase("coins", "coins", 1, Purchase.PurchaseState.PURCHASED, false));
        assertEquals(true, dart.<Map<String, Object>>call("acknowledgePurchase", "purchaseToken", "coins").get("ok"));
        Map<String, Object> answer = dart.call("queryPurchases", "productType", "inapp");
        assertEquals(true, ((Map<?, ?>) ((List<?>) answer.get("purchases")).get(0)).get("isAcknowledged"));
    }

    @Test
    public void consumeRemovesThePurchase() throws Exception {
        play.addPurchase(purchase("coins", "coins", 1, Purchase.PurchaseState.PURCHASED, false));
        assertEquals(true, dart.<Map<String, Object>>call("consumePurchase", "purchaseToken", "coins").get("ok"));
        // Consume removes the purchase from the account, so the next inapp query answers an empty
        // list.
        assertEquals(List.of(), dart.<Map<String, Object>>call("queryPurchases", "productType", "inapp").get("purchases"));
    }

    @Test
    public void disposeRemovesTheHandlerAndEndsTheConnection() {
        dart.call("connect");
        // dispose answers null, which is distinct from the notImplemented marker. Once the handler
        // is gone, the next connect gets the marker.
        assertNull(dart.call("dispose"));
        assertFalse(play.isReady());
        assertEquals(BillingPluginExample.NOT_IMPLEMENTED, dart.call("connect"));
    }

    @Test
    public void unknownOrMissingMethodIsNotImplemented() {
        assertEquals(BillingPluginExample.NOT_IMPLEMENTED, dart.call("refund"));
        // A null method name is treated like an unknown one.
        assertEquals(BillingPluginExample.NOT_IMPLEMENTED, dart.call(null));
    }

    private String errorCode(String method, Object... keysAndValues) {
        // Gives null when the answer carries no errorCode.
        return (String) dart.<Map<String, Object>>call(method, keysAndValues).get("errorCode");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String log() {
        // ShadowLog keeps the whole test's entries, so every message for the tag is joined with
        // newlines and contains() can search all of them.
        return ShadowLog.getLogsForTag("GooglePlayBilling").stream().map(item -> item.msg).collect(Collectors.joining("\n"));
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    /**
     * purchaseTime orders purchases when the newest purchased tier is looked up; purchaseState and
     * autoRenewing decide whether a tier counts as owned.
     */
    private static JSONObject json(String product, String token, long time, int state, boolean autoRenewing) throws Exception {
        return new JSONObject().put("productIds", new JSONArray().put(product)).put("purchaseToken", token)
                .put("purchaseTime", time).put("purchaseState", state).put("autoRenewing", autoRenewing);
    }

    private static Purchase purchase(String product, String token, long time, int state, boolean autoRenewing) throws Exception {
        return new Purchase(json(product, token, time, state, autoRenewing).toString(), "signature");
    }
}

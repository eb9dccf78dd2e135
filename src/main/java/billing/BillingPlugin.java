/*
 * Bridges a Flutter method channel to the Google Play Billing client. Calls from Dart arrive in
 * onMethodCall, and most of them wait on ensureConnected before they query product details or
 * purchases, launch the purchase sheet, or acknowledge or consume a token; each answers with a map
 * built by resultMap or errorResult. The outcome of a launched sheet arrives separately in
 * onPurchasesUpdated and is pushed to Dart as a "purchaseUpdated" call on the UI thread.
 * launchBillingFlow stores the target product, the old token and the built params in the pending
 * fields, so onPurchasesUpdated can tag its events and retry one ITEM_NOT_OWNED failure before
 * clearPendingState resets them. ensureConnected coordinates connection attempts through the
 * shared pendingResults list and the connecting flag.
 */
package billing;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kotlin.Unit;

/**
 * Acts both as the channel's call handler and as the client's purchase listener, so one instance
 * owns the channel, the billing client and all pending flow state. The Activity it receives is
 * used to launch flows, to post to the UI thread and to read the package name.
 */
public final class BillingPlugin implements MethodChannel.MethodCallHandler, PurchasesUpdatedListener {

    /**
     * Log tag shared by every debug and warning line written here.
     */
    private static final String TAG = "GooglePlayBilling";

    // 本应用的订阅档位商品 ID
    public static final Set<String> SUBSCRIPTION_PRODUCT_IDS =
            new LinkedHashSet<>(Arrays.asList("tfls_plus", "tfls_pro", "tfls_max"));

    /**
     * Passed to launchBillingFlow, used by sendToFlutter to reach the UI thread, and read by
     * purchaseToMap for the package name.
     */
    public final Activity activity;
    /**
     * Carries both the incoming Dart calls and the outgoing "purchaseUpdated" events.
     */
    public final MethodChannel channel;
    /**
     * Built once in the constructor and shared by every call and callback in this class.
     */
    public final BillingClient billingClient;
    /**
     * Callbacks waiting for the current connection attempt. ensureConnected adds to it, and
     * onBillingSetupFinished invokes each entry once with the setup result and then empties it.
     */
    public final List<Function1<BillingResult, Unit>> pendingResults;
    /**
     * True from startConnection until either listener callback runs. While it is true, callers of
     * ensureConnected only queue, so a single startConnection is ever in flight at a time.
     */
    public boolean connecting;
    /**
     * Target product of the flow that is currently open. emitPurchase and the error events send it
     * as productId, and it is null when no flow is pending.
     */
    public String pendingProductId;
    /**
     * Old subscription token of a replacement flow, or null for a new purchase. onPurchasesUpdated
     * attempts its ITEM_NOT_OWNED retry only when this is non-null.
     */
    public String pendingPurchaseToken;
    /**
     * Exact params of the last launch, kept so that the retry can reopen the same flow without
     * rebuilding it.
     */
    public BillingFlowParams pendingParams;
    /**
     * 0 until the single ITEM_NOT_OWNED retry is attempted, then 1. The check for 0 limits retries
     * to one per launch, and both launchBillingFlow and clearPendingState set it back to 0.
     */
    public int retryCount;

    /**
     * Creates the channel and the client but opens no connection. The first call that needs the
     * client triggers ensureConnected.
     */
    public BillingPlugin(Activity activity, BinaryMessenger messenger) {
        this.activity = activity;
        // The channel name has to match the name used on the Dart side, or calls never reach this
        // handler.
        this.channel = new MethodChannel(messenger, "com.nlpchina.NameTheory/google_play_billing");
        
        // Created before the client and before the handler is registered, because ensureConnected
        // reads it.
        this.pendingResults = new ArrayList<>();
        
        BillingClient.Builder billingClientBuilder = BillingClient.newBuilder(activity);

        // Sends the result of every launched flow to this instance's onPurchasesUpdated.
        billingClientBuilder.setListener(this);

        // Allows pending purchases for one-time products. These report PurchaseState.PENDING,
        // which purchaseToMap turns into "pending".
        billingClientBuilder.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build());

        // The library re-establishes a lost connection on its own. ensureConnected still checks
        // isReady before each operation.
        this.billingClient = billingClientBuilder.enableAutoServiceReconnection().build();

        // Registered last, so a Dart call can only arrive after the client and the callback list
        // exist.
        this.channel.setMethodCallHandler(this);
    }

    /**
     * Dispatches on the method name. Each branch answers either directly or later from a billing
     * callback, and unknown names get notImplemented.
     */
    @Override
    public void onMethodCall(
            MethodCall call,
            MethodChannel.Result result
    ) {
        // A switch on a null String throws NullPointerException, so a null name is handled before
        // the switch.
        if (call.method == null) {
            result.notImplemented();
            return;
        }
        switch (call.method) {
            case "connect":
                // Replies with the setup result as a map. If the client is already ready, this is
                // the synthetic OK result from ensureConnected.
                ensureConnected(billingResult -> {
                    result.success(resultMap(billingResult));
                    return Unit.INSTANCE;
                });
                break;

            case "startPurchase":
                startPurchase(call, result);
                break;

            case "queryPurchases":
                queryPurchases(call, result);
                break;

            case "acknowledgePurchase":
                acknowledgePurchase(call, result);
                break;

            case "consumePurchase":
                consumePurchase(call, result);
                break;

            // Tears down first, then answers null, so Dart knows the handler is already detached.
            case "dispose":
                dispose();
                result.success(null);
                break;

            default:
                result.notImplemented();
        }
    }

    /**
     * 确保 BillingClient 可用。
     */
    public final void ensureConnected(Function1<BillingResult, Unit> callback) {
        // Fast path: a ready client yields a locally built OK result, so callers handle "already
        // connected" and "just connected" the same way.
        if (this.billingClient.isReady()) {
            BillingResult result = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).setDebugMessage("BillingClient is ready").build();
            callback.invoke(result);
            return;
        }
        // Queued before the connecting check, so a caller that arrives during an attempt receives
        // that same attempt's result.
        this.pendingResults.add(callback);
        if (this.connecting) {
            return;
        }
        // Only the caller that finds no attempt running starts one. Later callers return at the
        // check above and wait in pendingResults.
        this.connecting = true;
        this.billingClient.startConnection(
                new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        // Cleared before the callbacks run, so a callback that calls
                        // ensureConnected again after a failed setup can start a new attempt.
                        connecting = false;
                        // The list is copied and emptied before the loop. A callback that
                        // re-enters ensureConnected adds to pendingResults, which would break
                        // iteration of the live list, and its entry stays queued for the next
                        // attempt instead of being wiped.
                        List<Function1<BillingResult, Unit>> callbacks = new ArrayList<>(pendingResults);
                        pendingResults.clear();
                        for (Function1<BillingResult, Unit> pending : callbacks) {
                            pending.invoke(billingResult);
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        // Only resets the flag and logs. Callbacks already queued remain in
                        // pendingResults until a later onBillingSetupFinished runs them.
                        connecting = false;
                        Log.w(TAG, "Billing service disconnected");
                    }
                });
    }

    /**
     * 发起购买或订阅变更。
     */
    public final void startPurchase(
            MethodCall call,
            MethodChannel.Result result
    ) {
        // All arguments are optional strings from Dart, and a missing one reads as null.
        String productId = call.argument("productId");
        String productType = call.argument("productType");
        String oldProductId = call.argument("oldProductId");
        String oldPurchaseToken = call.argument("oldPurchaseToken");
        String replacementMode = call.argument("replacementMode");
        String obfuscatedAccountId = call.argument("obfuscatedAccountId");

        productId = productId != null ? productId : "";
        productType = productType != null ? productType : "";
        oldProductId = oldProductId != null ? oldProductId.trim() : "";
        oldPurchaseToken = oldPurchaseToken != null ? oldPurchaseToken.trim() : "";
        replacementMode = replacementMode != null ? replacementMode : "";

        // A blank id, including whitespace only, is rejected before any connection is made.
        if (productId.isBlank()) {
            result.success(errorResult("EMPTY_PRODUCT_ID", "商品 ID 不能为空"));
            return;
        }

        // 规范化类型
        if ("subs".equals(productType)) {
            productType = "subs";
        } else if ("inapp".equals(productType)) {
            productType = "inapp";
        } else {
            // Only the exact strings "subs" and "inapp" pass. For example, "SUBS" or a missing
            // type returns INVALID_PRODUCT_TYPE.
            result.success(errorResult("INVALID_PRODUCT_TYPE", "商品类型无效：" + productType));
            return;
        }

        // Final copies are made because the nested lambdas can only capture effectively final
        // locals.
        final String normalizedProductType = productType;
        final String finalProductId = productId;
        final String finalOldProductId = oldProductId;
        final String finalOldPurchaseToken = oldPurchaseToken;
        final String finalReplacementMode = replacementMode;
        final String finalObfuscatedAccountId = obfuscatedAccountId;

        ensureConnected(
                billingResult -> {
                    // A failed connection is returned as the result map, and no product query is
                    // made.
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        result.success(resultMap(billingResult));
                        return Unit.INSTANCE;
                    }
                    // 查询商品详情
                    queryProductDetails(
                            finalProductId,
                            normalizedProductType,
                            (br, productDetails) -> {
                                if (br.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    result.success(resultMap(br));
                                    return Unit.INSTANCE;
                                }
                                // queryProductDetails passes null when the response held no entry
                                // with this exact id.
                                if (productDetails == null) {
                                    result.success(errorResult("PRODUCT_NOT_FOUND", "Google Play 未找到商品：" + finalProductId));
                                    return Unit.INSTANCE;
                                }

                                // A subscription with an old product from the server is a tier
                                // change. With a server token it launches directly; without one,
                                // the token is looked up on the device. Every other request takes
                                // the else branch as a new purchase.
                                if ("subs".equals(normalizedProductType) && !finalOldProductId.isBlank()) {
                                    if (!finalOldPurchaseToken.isBlank()) {
                                        // A server-reported token whose product equals the target
                                        // is neither an upgrade nor a downgrade, so it is refused
                                        // before any launch.
                                        if (finalOldProductId.equals(finalProductId)) {
                                            result.success(errorResult("SAME_SUBSCRIPTION_REQUEST", "服务端当前订阅与目标订阅相同：" + finalProductId));
                                            return Unit.INSTANCE;
                                        }
                                        Log.d(TAG,
                                                "replacement source=SERVER oldProduct=" + finalOldProductId
                                                        + " target=" + finalProductId
                                                        + " hasOldToken=true mode=" + finalReplacementMode);
                                        // Uses the server's token and mode as given. Unlike the
                                        // device lookup below, no mode adjustment is made here.
                                        launchBillingFlow(
                                                finalProductId,
                                                normalizedProductType,
                                                productDetails,
                                                finalOldProductId,
                                                finalOldPurchaseToken,
                                                finalReplacementMode,
                                                finalObfuscatedAccountId,
                                                result);
                                        return Unit.INSTANCE;
                                    }
                                    // 服务端没有旧购买凭证时，从 Google Play 查找当前有效的旧订阅
                                    queryPurchasesAsync(
                                            "subs",
                                            (purchaseResult, purchases) -> {
                                                // A failed purchase query ends the request with that
                                                // result, and nothing is launched.
                                                if (purchaseResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                                    result.success(resultMap(purchaseResult));
                                                    return Unit.INSTANCE;
                                                }
                                                // Only PURCHASED entries count, so a PENDING
                                                // subscription is never used as the old purchase.
                                                List<Purchase> activePurchases = new ArrayList<>();
                                                for (Purchase purchase : purchases) {
                                                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                                        activePurchases.add(purchase);
                                                    }
                                                }
                                                // Keeps purchases that list at least one of the
                                                // app's tier ids. The break stops after the first
                                                // match, so a purchase that lists several tiers is
                                                // added only once.
                                                List<Purchase> activeSubscriptions = new ArrayList<>();
                                                for (Purchase purchase : activePurchases) {
                                                    for (String product : purchase.getProducts()) {
                                                        if (SUBSCRIPTION_PRODUCT_IDS.contains(product)) {
                                                            activeSubscriptions.add(purchase);
                                                            break;
                                                        }
                                                    }
                                                }
                                                // Logs every PURCHASED subscription, including ones
                                                // outside the tier set, with token, order id and
                                                // time.
                                                Log.d(TAG,
                                                        "active subscriptions="
                                                                + activePurchases.stream()
                                                                .map(purchase -> purchase.getProducts()
                                                                        + ", token=" + purchase.getPurchaseToken()
                                                                        + ", order=" + purchase.getOrderId()
                                                                        + ", time=" + purchase.getPurchaseTime())
                                                                .collect(Collectors.joining(", ")));
                                                // 取包含旧商品且购买时间最新的订阅
                                                Purchase oldPurchase = null;
                                                // Picks the newest purchase by purchaseTime among
                                                // the tier purchases that contain the old product.
                                                // For example, two "tfls_plus" purchases at times
                                                // 1000 and 2000 yield the one at 2000.
                                                for (Purchase purchase : activeSubscriptions) {
                                                    if (purchase.getProducts().contains(finalOldProductId)
                                                            && (oldPurchase == null
                                                            || oldPurchase.getPurchaseTime() < purchase.getPurchaseTime())) {
                                                        oldPurchase = purchase;
                                                    }
                                                }
                                                // When the old and target products are the same and
                                                // there is no server token, a resubscribe is allowed
                                                // only if the current subscription no longer
                                                // auto-renews. An auto-renewing one returns
                                                // SUBSCRIPTION_ALREADY_OWNED with the purchase
                                                // attached.
                                                if (finalOldProductId.equals(finalProductId)) {
                                                    if (oldPurchase == null) {
                                                        result.success(errorResult("OLD_SUBSCRIPTION_NOT_FOUND", "Google Play 当前账号未查到服务端记录的有效订阅：" + finalOldProductId));
                                                        return Unit.INSTANCE;
                                                    }
                                                    if (!oldPurchase.isAutoRenewing()) {
                                                        Log.d(TAG,
                                                                "current " + finalProductId
                                                                        + " is not auto-renewing; launch same product as resubscribe");
                                                        // Launched with a null old product and token, so
                                                        // launchBillingFlow treats it as a plain new
                                                        // purchase and not a replacement.
                                                        launchBillingFlow(
                                                                finalProductId,
                                                                normalizedProductType,
                                                                productDetails,
                                                                null,
                                                                null,
                                                                finalReplacementMode,
                                                                finalObfuscatedAccountId,
                                                                result);
                                                        return Unit.INSTANCE;
                                                    }
                                                    // errorResult returns a mutable LinkedHashMap, which
                                                    // is why put can add the purchase here.
                                                    Map<String, Object> owned = errorResult("SUBSCRIPTION_ALREADY_OWNED", "Google Play 当前已持有该档位：" + finalProductId);
                                                    owned.put("purchase", purchaseToMap(oldPurchase));
                                                    result.success(owned);
                                                    return Unit.INSTANCE;
                                                }
                                                // When the targets differ but no owned old
                                                // subscription is found, the request ends with an
                                                // error instead of falling back to a new purchase.
                                                if (oldPurchase == null) {
                                                    result.success(errorResult("OLD_SUBSCRIPTION_NOT_FOUND", "Google Play 当前账号未查到服务端记录的有效旧订阅：" + finalOldProductId));
                                                    return Unit.INSTANCE;
                                                }
                                                // For an old subscription that no longer
                                                // auto-renews, any mode other than "deferred" is
                                                // forced to "without_proration". For example,
                                                // "charge_prorated_price" becomes
                                                // "without_proration", while "deferred" is kept.
                                                String effectiveReplacementMode = finalReplacementMode;
                                                if (!oldPurchase.isAutoRenewing() && !"deferred".equals(finalReplacementMode)) {
                                                    effectiveReplacementMode = "without_proration";
                                                }
                                                // Logs only when the mode was actually changed
                                                // above.
                                                if (!effectiveReplacementMode.equals(finalReplacementMode)) {
                                                    Log.d(TAG,
                                                            "old subscription is not auto-renewing; change replacement mode from "
                                                                    + finalReplacementMode + " to " + effectiveReplacementMode);
                                                }
                                                Log.d(TAG,
                                                        "replacement source: serverOld=" + finalOldProductId
                                                                + " purchaseProducts=" + oldPurchase.getProducts()
                                                                + " tokenTime=" + oldPurchase.getPurchaseTime()
                                                                + " target=" + finalProductId);
                                                // Uses the token found on the device, not one from
                                                // the server, together with the possibly adjusted
                                                // mode.
                                                launchBillingFlow(
                                                        finalProductId,
                                                        normalizedProductType,
                                                        productDetails,
                                                        finalOldProductId,
                                                        oldPurchase.getPurchaseToken(),
                                                        effectiveReplacementMode,
                                                        finalObfuscatedAccountId,
                                                        result);
                                                return Unit.INSTANCE;
                                            });
                                } else {
                                    // The else branch covers every inapp request and any
                                    // subscription without an old product. Only the subscription
                                    // case is logged.
                                    if ("subs".equals(normalizedProductType)) {
                                        Log.d(TAG,
                                                "server subscriptionInfo has no active Google subscription; launch "
                                                        + finalProductId
                                                        + " as a NEW purchase without replacement");
                                    }
                                    // Null old values make isReplacement false, so replacementMode
                                    // is only echoed in the log and the result map.
                                    launchBillingFlow(
                                            finalProductId,
                                            normalizedProductType,
                                            productDetails,
                                            null,
                                            null,
                                            finalReplacementMode,
                                            finalObfuscatedAccountId,
                                            result);
                                }
                                return Unit.INSTANCE;
                            });
                    return Unit.INSTANCE;
                });
    }

    /**
     * Builds the flow params from the product details and opens the purchase sheet, then answers
     * with the launch result and the request fields. The real purchase outcome arrives later in
     * onPurchasesUpdated. A subscription with no offer details returns BASE_PLAN_NOT_FOUND instead
     * of launching.
     */
    public final void launchBillingFlow(
            String productId,
            String productType,
            ProductDetails productDetails,
            String oldProductId,
            String oldPurchaseToken,
            String replacementMode,
            String obfuscatedAccountId,
            MethodChannel.Result result
    ) {
        // A flow counts as a replacement only when both the old product id and the token are
        // non-blank. Either one alone produces a new purchase flow.
        boolean isReplacement =
                oldProductId != null && !oldProductId.isBlank()
                        && oldPurchaseToken != null && !oldPurchaseToken.isBlank();

        // 组装 ProductDetailsParams
        BillingFlowParams.ProductDetailsParams.Builder productParamsBuilder =
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails);

        // These two values are only recorded for the launch log.
        String basePlanId = null;
        String offerId = null;

        // Subscriptions need an offer token. Inapp products skip this block and use the product
        // details alone.
        if ("subs".equals(productType)) {
            // 优先选取不带 offerId 的基础方案，否则取首个
            List<ProductDetails.SubscriptionOfferDetails> offers =
                    productDetails.getSubscriptionOfferDetails();
            ProductDetails.SubscriptionOfferDetails selected = null;
            if (offers != null) {
                for (ProductDetails.SubscriptionOfferDetails offer : offers) {
                    // An offer whose offerId is null is the base plan itself, which is preferred
                    // over any promotional offer.
                    if (offer.getOfferId() == null) {
                        selected = offer;
                        break;
                    }
                }
                if (selected == null) {
                    selected = offers.get(0);
                }
            }
            // Stays null only when the product details carry no subscription offer list.
            if (selected == null) {
                result.success(errorResult("BASE_PLAN_NOT_FOUND", "订阅 " + productId + " 没有可购买的基础方案"));
                return;
            }
            basePlanId = selected.getBasePlanId();
            offerId = selected.getOfferId();

            // 必须设置 offerToken
            productParamsBuilder.setOfferToken(selected.getOfferToken());

            // 升级 / 降级参数
            if (isReplacement) {
                // Maps the Dart mode string to the integer passed to setReplacementMode. Any
                // unknown or empty string gets the same value as "charge_prorated_price".
                // startPurchase never passes null here, which a String switch requires.
                int replacementModeValue;
                switch (replacementMode) {
                    case "without_proration":
                        replacementModeValue = 3;
                        break;
                    case "charge_prorated_price":
                        replacementModeValue = 2;
                        break;
                    case "with_time_proration":
                        replacementModeValue = 1;
                        break;
                    case "deferred":
                        replacementModeValue = 5;
                        break;
                     default:
                        replacementModeValue = 2;
                }
                // Names the old product here, while the old token goes into
                // SubscriptionUpdateParams further down.
                productParamsBuilder.setSubscriptionProductReplacementParams(
                        BillingFlowParams.ProductDetailsParams.SubscriptionProductReplacementParams.newBuilder()
                                .setOldProductId(oldProductId)
                                .setReplacementMode(replacementModeValue)
                                .build());
            }
        }

        // Every flow carries exactly one product.
        BillingFlowParams.Builder flowBuilder =
                BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(Collections.singletonList(productParamsBuilder.build()));
        // The account id is attached only when it is non-blank.
        if (obfuscatedAccountId != null && !obfuscatedAccountId.isBlank()) {
            flowBuilder.setObfuscatedAccountId(obfuscatedAccountId);
        }
        // The old token is sent only for replacements, matching the replacement params set above.
        if (isReplacement) {
            flowBuilder.setSubscriptionUpdateParams(
                    BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                            .setOldPurchaseToken(oldPurchaseToken)
                            .build());
        }

        Log.d(TAG,
                "launch product=" + productId
                        + " basePlan=" + basePlanId
                        + " offer=" + offerId
                        + " oldProduct=" + oldProductId
                        + " hasOldToken=" + !(oldPurchaseToken == null || oldPurchaseToken.isBlank())
                        + " isReplacement=" + isReplacement
                        + " mode=" + replacementMode
                        + " offerTokenSet=true");

        BillingFlowParams flowParams = flowBuilder.build();
        // Pending state is recorded before the sheet opens, for onPurchasesUpdated to read.
        // retryCount is set to 0 so this flow has one ITEM_NOT_OWNED retry available. A null
        // token, meaning a new purchase, rules that retry out.
        this.pendingProductId = productId;
        this.pendingPurchaseToken = oldPurchaseToken;
        this.pendingParams = flowParams;
        this.retryCount = 0;

        BillingResult launchResult = this.billingClient.launchBillingFlow(this.activity, flowParams);
        // If the sheet did not open, the pending state is cleared so no stale product or params
        // remain.
        if (launchResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            clearPendingState();
        }
        // OK here only means the sheet opened, not that anything was bought. The extra keys are
        // placed after ok, responseCode and debugMessage.
        result.success(
                resultMap(
                        launchResult,
                        linkedMapOf(
                                "productId", productId,
                                "oldProductId", oldProductId,
                                "oldPurchaseToken", oldPurchaseToken,
                                "isReplacement", isReplacement,
                                "replacementMode", replacementMode)));
    }

    /**
     * Queries a single product and passes the callback the details whose id equals productId, or
     * null. The billing result is passed through unchanged even when it is not OK.
     */
    public final void queryProductDetails(
            String productId,
            String productType,
            Function2<BillingResult, ProductDetails, Unit> callback
    ) {
        QueryProductDetailsParams
                .Product
                productParams =
                QueryProductDetailsParams
                        .Product
                        .newBuilder()
                        .setProductId(productId)
                        .setProductType(productType)
                        .build();
        QueryProductDetailsParams params =
                QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(productParams)).build();
        this.billingClient.queryProductDetailsAsync(
                params,
                (billingResult, productDetailsResult) ->
                {
                    ProductDetails matched = null;
                    // Takes the first exact id match instead of blindly using the first entry of
                    // the list.
                    for (ProductDetails details : productDetailsResult.getProductDetailsList()) {
                        if (details.getProductId().equals(productId)) {
                            matched = details;
                            break;
                        }
                    }
                    callback.invoke(billingResult, matched);
                });
    }

    /**
     * 查询有效购买 / 订阅。
     */
    public final void queryPurchases(
            MethodCall call,
            MethodChannel.Result result
    ) {
        // Any value other than "inapp", including null, is treated as "subs".
        String productType = call.argument("productType");
        String normalized =
                "inapp".equals(productType) ? "inapp" : "subs";
        ensureConnected(
                billingResult -> {
                    // A failed connection still includes an empty purchases list, so Dart can
                    // always read that key.
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        result.success(
                                resultMap(
                                        billingResult,
                                        Map.of(
                                                "purchases",
                                                Collections.emptyList())));
                        return Unit.INSTANCE;
                    }
                    queryPurchasesAsync(
                            normalized,
                            (br, purchases) -> {
                                // Every returned purchase is mapped whatever its state, pending
                                // included. br is passed through, so a failed query still reports
                                // its code.
                                List<Map<String, Object>> list = new ArrayList<>();
                                for (Purchase purchase : purchases) {
                                    list.add(purchaseToMap(purchase));
                                }
                                result.success(
                                        resultMap(
                                                br,
                                                Map.of("purchases", list)));
                                return Unit.INSTANCE;
                            });
                    return Unit.INSTANCE;
                });
    }

    /**
     * Thin adapter from the library's listener to a Kotlin Function2. It does not call
     * ensureConnected itself; startPurchase and queryPurchases call it from inside their
     * connection callbacks.
     */
    public final void queryPurchasesAsync(
            String productType,
            Function2<BillingResult, List<Purchase>, Unit> callback
    ) {
        QueryPurchasesParams params =
                QueryPurchasesParams.newBuilder().setProductType(productType).build();
        this.billingClient.queryPurchasesAsync(
                params,
                (billingResult, purchases) ->
                        callback.invoke(billingResult, purchases));
    }

    /**
     * 确认购买。
     */
    public final void acknowledgePurchase(
            MethodCall call,
            MethodChannel.Result result
    ) {
        // A missing token becomes an empty string and is still sent. The library's result is
        // returned as it comes.
        String purchaseToken = call.argument("purchaseToken");
        if (purchaseToken == null) {
            purchaseToken = "";
        }
        final String finalPurchaseToken = purchaseToken;
        ensureConnected(
                billingResult -> {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        result.success(resultMap(billingResult));
                        return Unit.INSTANCE;
                    }
                    AcknowledgePurchaseParams params =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(finalPurchaseToken)
                                    .build();
                    // The acknowledgement result answers the Dart call directly, and no pending
                    // flow state is touched.
                    this.billingClient.acknowledgePurchase(
                            params,
                            br -> result.success(resultMap(br)));
                    return Unit.INSTANCE;
                });
    }

    /**
     * 消耗购买。
     */
    public final void consumePurchase(
            MethodCall call,
            MethodChannel.Result result
    ) {
        // As with acknowledgement, a missing token is sent as an empty string.
        String purchaseToken = call.argument("purchaseToken");
        if (purchaseToken == null) {
            purchaseToken = "";
        }
        final String finalPurchaseToken = purchaseToken;
        ensureConnected(
                billingResult -> {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        result.success(resultMap(billingResult));
                        return Unit.INSTANCE;
                    }
                    ConsumeParams params =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(finalPurchaseToken)
                                    .build();
                    // The token passed back by the library is ignored, and only the result code
                    // and message reach Dart.
                    this.billingClient.consumeAsync(
                            params,
                            (br, token) -> result.success(resultMap(br)));
                    return Unit.INSTANCE;
                });
    }

    /**
     * 将购买记录转换为传给 Flutter 的 Map。
     */
    public final Map<String, Object> purchaseToMap(Purchase purchase) {
        // Maps PURCHASED to "purchased" and PENDING to "pending"; any other state becomes
        // "unspecified".
        String status;
        switch (purchase.getPurchaseState()) {
            case Purchase.PurchaseState.PURCHASED:
                status = "purchased";
                break;
            case Purchase.PurchaseState.PENDING:
                status = "pending";
                break;
            default:
                status = "unspecified";
        }

        // productId is the first of possibly several products, while "products" holds the full
        // list. Several values can be null, which linkedMapOf allows.
        return linkedMapOf(
                "status", status,
                "productId",
                purchase.getProducts().get(0),
                "products", purchase.getProducts(),
                "purchaseToken", purchase.getPurchaseToken(),
                "orderId", purchase.getOrderId(),
                "purchaseTime", purchase.getPurchaseTime(),
                "originalJson", purchase.getOriginalJson(),
                "signature", purchase.getSignature(),
                "isAcknowledged",
                purchase.isAcknowledged(),
                "isAutoRenewing",
                purchase.isAutoRenewing(),
                "pendingProductIds",
                purchase.getPendingPurchaseUpdate() != null
                        ? purchase.getPendingPurchaseUpdate().getProducts()
                        : null,
                "pendingPurchaseToken",
                purchase.getPendingPurchaseUpdate() != null
                        ? purchase.getPendingPurchaseUpdate().getPurchaseToken()
                        : null,
                "obfuscatedAccountId",
                purchase.getAccountIdentifiers() != null
                        ? purchase.getAccountIdentifiers().getObfuscatedAccountId()
                        : null,
                "packageName",
                this.activity.getPackageName());
    }

    /**
     * 将 BillingResult 转换为结果 Map。
     */
    public final Map<String, Object> resultMap(BillingResult billingResult) {
        // Shorthand for a result with no extra keys.
        return resultMap(billingResult, Map.of());
    }

    public final Map<String, Object> resultMap(
            BillingResult billingResult,
            Map<String, Object> extra
    ) {
        // "ok" is derived from the OK code. Keys from extra are added afterwards, so a key of the
        // same name in extra replaces the base value.
        Map<String, Object> result =
                linkedMapOf(
                        "ok",
                        billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK,
                        "responseCode",
                        billingResult.getResponseCode(),
                        "debugMessage",
                        billingResult.getDebugMessage());
        result.putAll(extra);
        return result;
    }

    /**
     * Used for failures found locally, before or instead of a billing call. errorCode tells them
     * apart, and responseCode is set to the library's ERROR constant so Dart checks on
     * responseCode also see a failure. The map stays mutable, and startPurchase adds to it.
     */
    public final Map<String, Object> errorResult(
            String errorCode,
            String debugMessage
    ) {
        return linkedMapOf(
                "ok", false,
                "errorCode", errorCode,
                "responseCode", BillingClient.BillingResponseCode.ERROR,
                "debugMessage", debugMessage);
    }

    // 按键值对顺序构建允许 null 值的有序 Map
    private static Map<String, Object> linkedMapOf(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Reads a key at each even index and its value at the next index, and a trailing odd
        // element is ignored. For example, ("a", 1, "b") yields {a=1}. A non-String key throws
        // ClassCastException, and a repeated key keeps its first position but takes the later
        // value.
        for (int index = 0; index + 1 < keysAndValues.length; index += 2) {
            map.put((String) keysAndValues[index], keysAndValues[index + 1]);
        }
        return map;
    }

    /**
     * Receives the outcome of every launched flow and ends it in one of three ways: emitted
     * purchases, a single ITEM_NOT_OWNED retry, or an error or cancel event.
     */
    @Override
    public void onPurchasesUpdated(
            BillingResult billingResult,
            List<Purchase> purchases
    ) {
        // A null purchase list is logged as a count of 0.
        Log.d(TAG,
                "onPurchasesUpdated code=" +
                        billingResult.getResponseCode() +
                        " message=" +
                        billingResult.getDebugMessage() +
                        " count=" +
                        (purchases != null
                                ? purchases.size()
                                : 0));
        // Each purchase is emitted on its own, and the pending state is cleared only after the
        // loop because emitPurchase reads pendingProductId.
        if (billingResult.getResponseCode() ==
                BillingClient.BillingResponseCode.OK && purchases != null && !purchases.isEmpty()) {
            for (Purchase purchase : purchases) {
                emitPurchase(purchase, billingResult);
            }
            clearPendingState();
            return;
        }
        // Only replacement flows, which have a non-null pendingPurchaseToken, get the
        // refresh-and-retry. retryCount is set to 1 before the async query, so a later
        // ITEM_NOT_OWNED for the same flow skips this branch.
        if (billingResult.getResponseCode() ==
                BillingClient.BillingResponseCode.ITEM_NOT_OWNED && this.retryCount == 0 && this.pendingPurchaseToken != null && this.pendingParams != null) {
            // Copied into locals so the query callback works with this flow's values even if the
            // fields change while the query runs.
            final String oldPurchaseToken = this.pendingPurchaseToken;
            final BillingFlowParams flowParams = this.pendingParams;
            this.retryCount = 1;
            queryPurchasesAsync(
                    "subs",
                    (queryResult, currentPurchases) -> {
                        boolean stillOwnsOldPurchase = false;
                        // A failed query or a null list counts as not owning the old purchase.
                        if (queryResult
                                .getResponseCode() ==
                                BillingClient.BillingResponseCode.OK && currentPurchases != null) {
                            for (Purchase purchase : currentPurchases) {
                                // Matches the stored old token exactly, and only a PURCHASED entry
                                // counts.
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchase.getPurchaseToken()
                                        .equals(
                                                oldPurchaseToken)) {
                                    stillOwnsOldPurchase = true;
                                    break;
                                }
                            }
                        }
                        Log.w(TAG,
                                "ITEM_NOT_OWNED refresh result=" +
                                        queryResult.getResponseCode() +
                                        " stillOwnsOldPurchase=" +
                                        stillOwnsOldPurchase +
                                        "; retryCount=" +
                                        this.retryCount);
                        // Relaunches the stored params when the old subscription is still held.
                        // After a successful relaunch the pending state stays in place with
                        // retryCount at 1, so the relaunched flow's result comes back here and a
                        // second ITEM_NOT_OWNED falls to the final branch.
                        if (stillOwnsOldPurchase && flowParams != null) {
                            BillingResult retryResult =
                                    this.billingClient.launchBillingFlow(
                                            this.activity,
                                            flowParams);
                            Log.w(TAG,
                                    "ITEM_NOT_OWNED retry launch code=" +
                                            retryResult.getResponseCode() +
                                            " message=" +
                                            retryResult.getDebugMessage());
                            if (retryResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                return Unit.INSTANCE;
                            }
                        }
                        // Reports PLAY_ACCOUNT_OR_CACHE_MISMATCH when the relaunch is skipped or
                        // fails. The message depends on whether the old token was still found as
                        // purchased.
                        sendToFlutter(
                                linkedMapOf(
                                        "status",
                                        "error",
                                        "productId",
                                        this.pendingProductId,
                                        "errorCode",
                                        "PLAY_ACCOUNT_OR_CACHE_MISMATCH",
                                        "responseCode",
                                        BillingClient.BillingResponseCode.ITEM_NOT_OWNED,
                                        "debugMessage",
                                        stillOwnsOldPurchase
                                                ? "Google Play 查询到旧订阅，但付款账号不拥有该订阅。请使用最初从 Google Play 下载本应用并购买旧订阅的账号"
                                                : "Google Play 已刷新旧订阅状态，请重新进入升级页面后再试"));
                        // The flow ends here whether the relaunch was skipped or failed to open.
                        clearPendingState();
                        return Unit.INSTANCE;
                    });
            return;
        }
        // Every other outcome, including OK with a null or empty list, ends here. USER_CANCELED
        // becomes "canceled" and everything else "error". ITEM_NOT_OWNED after a retry, when
        // retryCount is greater than 0, gets the account message in place of the library's text.
        sendToFlutter(
                linkedMapOf(
                        "status",
                        billingResult.getResponseCode() ==
                                BillingClient.BillingResponseCode.USER_CANCELED ? "canceled" : "error",
                        "productId",
                        this.pendingProductId,
                        "responseCode",
                        billingResult.getResponseCode(),
                        "debugMessage",
                        billingResult.getResponseCode() ==
                                BillingClient.BillingResponseCode.ITEM_NOT_OWNED && this.retryCount > 0 ? "Google Play 查询到旧订阅，但付款账号不拥有该订阅。请使用最初从 Google Play 下载本应用并购买旧订阅的账号" : billingResult.getDebugMessage()));
        // Clears the state after the event is built, because the event reads pendingProductId.
        clearPendingState();
    }

    /**
     * Sends one purchase to Dart. The pending flow's target product replaces the purchase's own
     * first product, and outside a flow the first product is used. putAll overwrites productId
     * from purchaseToMap and adds the response code and message.
     */
    public final void emitPurchase(
            Purchase purchase,
            BillingResult billingResult
    ) {
        String productId =
                this.pendingProductId != null
                        ? this.pendingProductId
                        : purchase.getProducts().get(0);

        Map<String, Object> payload = purchaseToMap(purchase);

        payload.putAll(
                Map.of(
                        "productId",
                        productId,
                        "responseCode",
                        billingResult.getResponseCode(),
                        "debugMessage",
                        billingResult.getDebugMessage()));

        sendToFlutter(payload);
    }

    /**
     * Returns the plugin to having no flow in progress, with the retry available again.
     */
    public final void clearPendingState() {
        this.pendingProductId = null;
        this.pendingPurchaseToken = null;
        this.pendingParams = null;
        this.retryCount = 0;
    }

    /**
     * invokeMethod must run on the platform main thread, and billing callbacks are not guaranteed
     * to arrive there, so each event is posted through runOnUiThread.
     */
    public final void sendToFlutter(Map<String, Object> payload) {
        this.activity.runOnUiThread(() -> this.channel.invokeMethod("purchaseUpdated", payload));
    }

    /**
     * Detaches the handler so no further Dart calls reach this instance, and drops queued
     * connection callbacks without invoking them. endConnection is called only when the client
     * reports ready.
     */
    public final void dispose() {
        this.channel.setMethodCallHandler(null);
        this.pendingResults.clear();
        this.pendingProductId = null;
        if (this.billingClient.isReady()) {
            this.billingClient.endConnection();
        }
    }
}

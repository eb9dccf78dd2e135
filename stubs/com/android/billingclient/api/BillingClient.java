// A stand-in for Play's billing client. It holds the store it stands in for: the catalogue that
// Play lists and the purchases the account owns, both empty until a caller fills them; the code
// that a connection's setup answers; and how a purchase screen ends, unpaid (USER_CANCELED, no
// purchases) unless a test's own call sets another outcome. It answers every listener through a
// Handler on the main looper, as Play answers on the main thread, so each call returns first.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public final class BillingClient {
    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ERROR = 6;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductDetailsResponseListener {
        void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
    }

    public interface PurchasesResponseListener {
        void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
    }

    public interface AcknowledgePurchaseResponseListener {
        void onAcknowledgePurchaseResponse(BillingResult billingResult);
    }

    public interface ConsumeResponseListener {
        void onConsumeResponse(BillingResult billingResult, String purchaseToken);
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<ProductDetails> catalogue = new ArrayList<>();
    private final List<Purchase> ownedPurchases = new ArrayList<>();
    private int setupResponseCode = BillingResponseCode.OK;
    private BillingResult purchaseOutcome = result(BillingResponseCode.USER_CANCELED, "User canceled");
    private List<Purchase> outcomePurchases;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Lists a product in Play's catalogue. */
    public void addProductDetails(ProductDetails productDetails) {
        catalogue.add(productDetails);
    }

    /** Gives the account a purchase. */
    public void addPurchase(Purchase purchase) {
        ownedPurchases.add(purchase);
    }

    /** The code that the next setups answer; SERVICE_DISCONNECTED reports a lost service instead. */
    public void setSetupResponseCode(int responseCode) {
        setupResponseCode = responseCode;
    }

    /** How the next purchase screens end; on OK their purchases become the account's. */
    public void setPurchaseOutcome(BillingResult outcome, List<Purchase> purchases) {
        purchaseOutcome = outcome;
        outcomePurchases = purchases;
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener listener) {
        mainHandler.post(() -> {
            if (setupResponseCode == BillingResponseCode.SERVICE_DISCONNECTED) {
                ready = false;
                listener.onBillingServiceDisconnected();
                return;
            }
            ready = setupResponseCode == BillingResponseCode.OK;
            listener.onBillingSetupFinished(result(setupResponseCode, ready ? "" : "Billing setup failed"));
        });
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Answers OK even when no connection is ready, unlike Play's client, which answers
     * SERVICE_DISCONNECTED when not connected. The same holds here for the purchase query,
     * acknowledge and consume.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            for (ProductDetails details : catalogue) {
                if (details.getProductId().equals(product.productId) && details.productType.equals(product.productType)) {
                    found.add(details);
                }
            }
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(ok(), new QueryProductDetailsResult(found)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : ownedPurchases) {
            for (ProductDetails details : catalogue) {
                if (purchase.getProducts().contains(details.getProductId()) && details.productType.equals(params.getProductType())) {
                    found.add(purchase);
                    break;
                }
            }
        }
        mainHandler.post(() -> listener.onQueryPurchasesResponse(ok(), found));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = ownedPurchase(params.getPurchaseToken());
        if (purchase != null) {
            try {
                String json = new JSONObject(purchase.getOriginalJson()).put("acknowledged", true).toString();
                ownedPurchases.set(ownedPurchases.indexOf(purchase), new Purchase(json, purchase.getSignature()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        BillingResult billingResult = purchase != null ? ok() : notOwned();
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(billingResult));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        Purchase purchase = ownedPurchase(params.getPurchaseToken());
        ownedPurchases.remove(purchase);
        BillingResult billingResult = purchase != null ? ok() : notOwned();
        mainHandler.post(() -> listener.onConsumeResponse(billingResult, params.getPurchaseToken()));
    }

    /** Opens the purchase screen; its end is reported to the PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Shows no screen and reads neither the activity nor the product list; Play's client opens
        // its purchase screen over the given activity.
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected");
        }
        BillingFlowParams.SubscriptionUpdateParams update = params.subscriptionUpdateParams;
        boolean oldPurchaseMissing = update != null && ownedPurchase(update.oldPurchaseToken) == null;
        BillingResult outcome = oldPurchaseMissing ? notOwned() : purchaseOutcome;
        List<Purchase> purchases = oldPurchaseMissing ? null : outcomePurchases;
        mainHandler.post(() -> {
            if (outcome.getResponseCode() == BillingResponseCode.OK && purchases != null) {
                ownedPurchases.addAll(purchases);
            }
            purchasesUpdatedListener.onPurchasesUpdated(outcome, purchases);
        });
        return ok();
    }

    private Purchase ownedPurchase(String purchaseToken) {
        for (Purchase purchase : ownedPurchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    private static BillingResult ok() {
        return result(BillingResponseCode.OK, "");
    }

    private static BillingResult notOwned() {
        return result(BillingResponseCode.ITEM_NOT_OWNED, "The account does not own this purchase");
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /** Turns on reconnecting a lost service on the next call; the stand-in's next startConnection does it. */
        public Builder enableAutoServiceReconnection() {
            return this;
        }

        /**
         * Builds with a null listener and never checks the context, unlike Play's builder, which
         * throws when either is missing.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}

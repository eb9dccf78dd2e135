// A stand-in for Play's billing client: a purchase, read from the JSON that Play signs.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Purchase {
    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public List<String> getProducts() {
        return products(json);
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getOrderId() {
        return json.optString("orderId", null);
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public int getPurchaseState() {
        // This stub returns the stored value, 0 when absent, while Play's library maps a stored 4
        // to PENDING and any other value to PURCHASED.
        return json.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE);
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged");
    }

    public boolean isAutoRenewing() {
        return json.optBoolean("autoRenewing");
    }

    /** The change of products that waits on payment, or null. */
    public PendingPurchaseUpdate getPendingPurchaseUpdate() {
        JSONObject update = json.optJSONObject("pendingPurchaseUpdate");
        return update == null ? null : new PendingPurchaseUpdate(update);
    }

    /** The account id that the app gave the purchase, or null. */
    public AccountIdentifiers getAccountIdentifiers() {
        String obfuscatedAccountId = json.optString("obfuscatedAccountId", null);
        return obfuscatedAccountId == null ? null : new AccountIdentifiers(obfuscatedAccountId);
    }

    private static List<String> products(JSONObject json) {
        List<String> products = new ArrayList<>();
        // Only the productIds array is read here; Play's library also takes a lone productId field
        // as the one product, which gives an empty list in this stub.
        JSONArray ids = json.optJSONArray("productIds");
        for (int index = 0; ids != null && index < ids.length(); index++) {
            products.add(ids.optString(index));
        }
        return products;
    }

    public static final class PendingPurchaseUpdate {
        private final JSONObject json;

        PendingPurchaseUpdate(JSONObject json) {
            this.json = json;
        }

        public List<String> getProducts() {
            return products(json);
        }

        public String getPurchaseToken() {
            return json.optString("purchaseToken");
        }
    }

    public static final class AccountIdentifiers {
        private final String obfuscatedAccountId;

        AccountIdentifiers(String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
        }

        public String getObfuscatedAccountId() {
            return obfuscatedAccountId;
        }
    }
}

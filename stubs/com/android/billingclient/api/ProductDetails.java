// A stand-in for Play's billing client: a product that Play lists, with a subscription's offers.
package com.android.billingclient.api;

import java.util.List;

public final class ProductDetails {
    private final String productId;
    final String productType;
    private final List<SubscriptionOfferDetails> offers;

    /** A product with no offers, as a one-time product has, answers null for its offers. */
    public ProductDetails(String productId, String productType, SubscriptionOfferDetails... offers) {
        this.productId = productId;
        this.productType = productType;
        this.offers = offers.length == 0 ? null : List.of(offers);
    }

    public String getProductId() {
        return productId;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return offers;
    }

    /** A base plan, or an offer on it when offerId is not null, bought with its offer token. */
    public static final class SubscriptionOfferDetails {
        private final String basePlanId;
        private final String offerId;
        private final String offerToken;

        public SubscriptionOfferDetails(String basePlanId, String offerId, String offerToken) {
            this.basePlanId = basePlanId;
            this.offerId = offerId;
            this.offerToken = offerToken;
        }

        public String getBasePlanId() {
            return basePlanId;
        }

        public String getOfferId() {
            return offerId;
        }

        public String getOfferToken() {
            return offerToken;
        }
    }
}

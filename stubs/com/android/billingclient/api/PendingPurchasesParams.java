// A stand-in for Play's billing client: the settings of pending purchases, which it always accepts.
package com.android.billingclient.api;

public final class PendingPurchasesParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        /** Turns on pending purchases of one-time products; the stand-in reports every pending purchase. */
        public Builder enableOneTimeProducts() {
            return this;
        }

        public PendingPurchasesParams build() {
            // Builds without enableOneTimeProducts too, where Play's library throws.
            return new PendingPurchasesParams();
        }
    }
}

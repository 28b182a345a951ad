// Stand-in for Google Play Billing (com.android.billingclient:billing, not served here):
// which kinds of pending purchases the app accepts.
package com.android.billingclient.api;

public class PendingPurchasesParams {
    private final boolean oneTimeProducts;
    private final boolean prepaidPlans;

    private PendingPurchasesParams(boolean oneTimeProducts, boolean prepaidPlans) {
        this.oneTimeProducts = oneTimeProducts;
        this.prepaidPlans = prepaidPlans;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private boolean oneTimeProducts;
        private boolean prepaidPlans;

        private Builder() {
        }

        public Builder enableOneTimeProducts() {
            oneTimeProducts = true;
            return this;
        }

        public Builder enablePrepaidPlans() {
            prepaidPlans = true;
            return this;
        }

        /**
         * Play's builder throws IllegalArgumentException when enableOneTimeProducts was never
         * called; this one builds the params either way.
         */
        public PendingPurchasesParams build() {
            return new PendingPurchasesParams(oneTimeProducts, prepaidPlans);
        }
    }
}

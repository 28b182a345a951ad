// Stand-in for Google Play Billing (com.android.billingclient:billing, not served here):
// what a purchase flow is for. The stand-in's flows end unpaid, so it only keeps these.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class BillingFlowParams {
    private final boolean offerPersonalized;
    private final String obfuscatedAccountId;
    private final String obfuscatedProfileId;
    private final List<ProductDetailsParams> productDetailsParamsList;
    private final SubscriptionUpdateParams subscriptionUpdateParams;

    private BillingFlowParams(Builder builder) {
        this.offerPersonalized = builder.offerPersonalized;
        this.obfuscatedAccountId = builder.obfuscatedAccountId;
        this.obfuscatedProfileId = builder.obfuscatedProfileId;
        this.productDetailsParamsList = builder.productDetailsParamsList;
        this.subscriptionUpdateParams = builder.subscriptionUpdateParams;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private boolean offerPersonalized;
        private String obfuscatedAccountId;
        private String obfuscatedProfileId;
        private List<ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        private SubscriptionUpdateParams subscriptionUpdateParams;

        private Builder() {
        }

        public Builder setIsOfferPersonalized(boolean offerPersonalized) {
            this.offerPersonalized = offerPersonalized;
            return this;
        }

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        public Builder setObfuscatedProfileId(String obfuscatedProfileId) {
            this.obfuscatedProfileId = obfuscatedProfileId;
            return this;
        }

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            this.productDetailsParamsList = new ArrayList<>(productDetailsParamsList);
            return this;
        }

        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams subscriptionUpdateParams) {
            this.subscriptionUpdateParams = subscriptionUpdateParams;
            return this;
        }

        /**
         * Builds with an empty product list, unlike Play Billing, which throws
         * IllegalArgumentException when no product details are given.
         */
        public BillingFlowParams build() {
            return new BillingFlowParams(this);
        }
    }

    public static final class ProductDetailsParams {
        private final ProductDetails productDetails;
        private final String offerToken;

        private ProductDetailsParams(ProductDetails productDetails, String offerToken) {
            this.productDetails = productDetails;
            this.offerToken = offerToken;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private ProductDetails productDetails;
            private String offerToken;

            private Builder() {
            }

            public Builder setProductDetails(ProductDetails productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            public Builder setOfferToken(String offerToken) {
                this.offerToken = offerToken;
                return this;
            }

            /**
             * Accepts a null ProductDetails and any offer token, unlike Play Billing, which throws
             * when ProductDetails is missing.
             */
            public ProductDetailsParams build() {
                return new ProductDetailsParams(productDetails, offerToken);
            }
        }
    }

    public static final class SubscriptionUpdateParams {
        private final String oldPurchaseToken;
        private final int subscriptionReplacementMode;

        private SubscriptionUpdateParams(String oldPurchaseToken, int subscriptionReplacementMode) {
            this.oldPurchaseToken = oldPurchaseToken;
            this.subscriptionReplacementMode = subscriptionReplacementMode;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private String oldPurchaseToken;
            private int subscriptionReplacementMode;

            private Builder() {
            }

            public Builder setOldPurchaseToken(String oldPurchaseToken) {
                this.oldPurchaseToken = oldPurchaseToken;
                return this;
            }

            public Builder setSubscriptionReplacementMode(int subscriptionReplacementMode) {
                this.subscriptionReplacementMode = subscriptionReplacementMode;
                return this;
            }

            public SubscriptionUpdateParams build() {
                return new SubscriptionUpdateParams(oldPurchaseToken, subscriptionReplacementMode);
            }
        }
    }
}

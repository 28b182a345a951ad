package com.fenlerel.connect.common.api;

import java.util.Date;

/**
 * Beans of the server's subscriptions API.
 */
public interface Subscriptions {
    /**
     * A subscription of the account and when it ends.
     */
    class SubscriptionResult {
        private String product;
        private Date validTo;

        public SubscriptionResult() {
        }

        /**
         * A sample: the given product, valid for a year.
         */
        public SubscriptionResult(String product) {
            this.product = product;
            this.validTo = new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000);
        }

        public String getProduct() {
            return product;
        }

        public Date getValidTo() {
            return validTo;
        }
    }

    /**
     * Whether a pricing plan may be offered (see CanOfferPricingPlansResponse.Status).
     */
    class ValidatePlanResponse {
        private Status status;

        public Status getStatus() {
            return status;
        }

        public enum Status {
            valid, invalid
        }
    }
}

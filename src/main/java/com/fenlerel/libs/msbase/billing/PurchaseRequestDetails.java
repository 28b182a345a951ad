package com.fenlerel.libs.msbase.billing;

import billing.api.ProrationMode;

/**
 * What the last purchase flow was launched for, and the response code of the launch.
 */
public class PurchaseRequestDetails {
    private final String productId;
    private final String offerTag;
    private final PurchaseFlavored oldPurchase;
    private final ProrationMode prorationMode;
    private final int responseCode;

    public PurchaseRequestDetails(String productId, String offerTag, PurchaseFlavored oldPurchase, ProrationMode prorationMode, int responseCode) {
        this.productId = productId;
        this.offerTag = offerTag;
        this.oldPurchase = oldPurchase;
        this.prorationMode = prorationMode;
        this.responseCode = responseCode;
    }

    public String getProductId() {
        return productId;
    }
}

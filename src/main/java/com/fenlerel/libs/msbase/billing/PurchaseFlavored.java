package com.fenlerel.libs.msbase.billing;

import com.android.billingclient.api.Purchase;

import billing.api.PurchaseInfo;

import java.time.Period;

/**
 * A Play purchase seen through PurchaseInfo. Its offer token is the purchased SKU, which is what
 * BillingAdapter and SkuType classify. Prices, trial and period come from the product's offer,
 * and are unknown (-1, null, 0) when the product was not listed.
 */
public class PurchaseFlavored implements PurchaseInfo {
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private final Purchase purchase;
    private final ProductInfo productInfo;
    private final boolean fromUpdate;
    private boolean acknowledged;
    private PurchaseRequestDetails requestDetails;

    private PurchaseFlavored(Purchase purchase, ProductInfo productInfo, boolean fromUpdate) {
        this.purchase = purchase;
        this.productInfo = productInfo;
        this.fromUpdate = fromUpdate;
        this.acknowledged = purchase.isAcknowledged();
    }

    /**
     * fromUpdate is true for a purchase that came from a purchase flow, false for one found by a
     * query.
     */
    public static PurchaseFlavored fromPurchase(Purchase purchase, ProductInfo productInfo, boolean fromUpdate) {
        return new PurchaseFlavored(purchase, productInfo, fromUpdate);
    }

    public void setRequestDetails(PurchaseRequestDetails requestDetails) {
        this.requestDetails = requestDetails;
    }

    public String getProductType() {
        return productInfo != null ? productInfo.getProductType() : null;
    }

    public String getPurchaseToken() {
        return purchase.getPurchaseToken();
    }

    @Override
    public String getProductId() {
        return purchase.getProducts().isEmpty() ? null : purchase.getProducts().get(0);
    }

    /**
     * A purchase carries no title, so the product id stands for it.
     */
    @Override
    public String getTitle() {
        return getProductId();
    }

    @Override
    public String getOfferToken() {
        return getProductId();
    }

    @Override
    public long getTrialMillis() {
        return periodDays(productInfo != null ? productInfo.getTrial() : null) * DAY_MILLIS;
    }

    /**
     * The offer price when there is one, else the regular price; -1 when unknown.
     */
    @Override
    public long getPriceMicros() {
        if (productInfo == null) {
            return -1;
        }
        return productInfo.getOfferPriceMicros() > 0 ? productInfo.getOfferPriceMicros() : productInfo.getPriceMicros();
    }

    @Override
    public void setAcknowledged(boolean isAcknowledged) {
        this.acknowledged = isAcknowledged;
    }

    @Override
    public boolean isTrial() {
        return productInfo != null && productInfo.getTrial() != null;
    }

    @Override
    public String getCurrency() {
        return productInfo != null ? productInfo.getCurrency() : null;
    }

    @Override
    public long getPeriodMillis() {
        return getPeriodDays() * DAY_MILLIS;
    }

    @Override
    public int getPeriodDays() {
        return periodDays(productInfo != null ? productInfo.getPeriod() : null);
    }

    @Override
    public String getOrderId() {
        return purchase.getOrderId();
    }

    @Override
    public long getPurchaseTime() {
        return purchase.getPurchaseTime();
    }

    @Override
    public String getOriginalPurchase() {
        return purchase.getOriginalJson();
    }

    /**
     * Counts a year as 365 days and a month as 30, so "P1Y" gives 365 and "P1W" gives 7. Null gives
     * 0.
     */
    private static int periodDays(String isoPeriod) {
        if (isoPeriod == null) {
            return 0;
        }
        Period period = Period.parse(isoPeriod);
        return period.getYears() * 365 + period.getMonths() * 30 + period.getDays();
    }
}

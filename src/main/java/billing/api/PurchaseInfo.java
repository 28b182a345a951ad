package billing.api;

/**
 * Prices are in micros and periods in milliseconds or days; BillingHub divides micros by 10^6.
 */
public interface PurchaseInfo {
    String getProductId();
    String getTitle();
    String getOfferToken();
    long getTrialMillis();
    long getPriceMicros();
    void setAcknowledged(boolean isAcknowledged);
    boolean isTrial();
    String getCurrency();
    long getPeriodMillis();
    int getPeriodDays();
    String getOrderId();
    long getPurchaseTime();
    /**
     * The purchase as the store delivered it (its JSON text for Play).
     */
    String getOriginalPurchase();
}

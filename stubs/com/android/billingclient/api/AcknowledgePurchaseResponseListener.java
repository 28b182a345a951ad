// Stand-in for Google Play Billing (com.android.billingclient:billing, not served here):
// hears whether a purchase was acknowledged.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult result);
}

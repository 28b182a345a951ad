// Stand-in for Google Play Billing (com.android.billingclient:billing, not served here):
// hears whether the connection to the billing service was set up.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);

    void onBillingServiceDisconnected();
}

// Stand-in for Google Play Billing (com.android.billingclient:billing, not served here):
// receives the products a query listed.
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult productDetailsResult);
}

// Stand-in for Google Play Billing (com.android.billingclient:billing, not served here):
// hears how the in-app messages ended.
package com.android.billingclient.api;

public interface InAppMessageResponseListener {
    void onInAppMessageResponse(InAppMessageResult result);
}

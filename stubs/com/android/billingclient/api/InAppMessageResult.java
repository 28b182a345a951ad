// Stand-in for Google Play Billing (com.android.billingclient:billing, not served here):
// the outcome of showing in-app messages.
package com.android.billingclient.api;

public class InAppMessageResult {

    public static final class InAppMessageResponseCode {
        public static final int NO_ACTION_NEEDED = 0;
        public static final int SUBSCRIPTION_STATUS_UPDATED = 1;
    }

    private final int responseCode;

    InAppMessageResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}

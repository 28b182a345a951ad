// Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing, not served here).
// It connects at once, lists the products it is asked for (priced from its catalogue), reports no purchase
// unless a test has recorded one, and every purchase flow ends unpaid (USER_CANCELED).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    /**
     * Holds only some of Play Billing's response codes; those present keep the library's values.
     */
    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ERROR = 6;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    // purchases by product type; only setTestPurchases fills this
    private static final Map<String, List<Purchase>> testPurchases = new HashMap<>();

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * For tests only: replaces the purchases of the given type that queryPurchasesAsync reports
     * (no purchases clears them). Nothing else records a purchase.
     */
    public static void setTestPurchases(String productType, Purchase... purchases) {
        synchronized (testPurchases) {
            testPurchases.put(productType, new ArrayList<>(Arrays.asList(purchases)));
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Here isReady() turns true at once and setup always reports OK. Play Billing instead binds to
     * the Play Store service, can report failure, and may later call onBillingServiceDisconnected,
     * which this stub never calls.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        mainHandler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            details.add(new ProductDetails(product.getProductId(), product.getProductType()));
        }
        mainHandler.post(() -> responseListener.onProductDetailsResponse(result(),
                QueryProductDetailsResult.create(details, Collections.emptyList())));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> purchases;
        synchronized (testPurchases) {
            List<Purchase> recorded = testPurchases.get(params.getProductType());
            purchases = recorded == null ? new ArrayList<>() : new ArrayList<>(recorded);
        }
        mainHandler.post(() -> responseListener.onQueryPurchasesResponse(result(), purchases));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        Purchase found = null;
        synchronized (testPurchases) {
            for (List<Purchase> purchases : testPurchases.values()) {
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseToken() != null && purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                        found = purchase;
                    }
                }
            }
        }
        BillingResult ack;
        if (found != null) {
            found.acknowledged = true;
            ack = result();
        } else {
            ack = new BillingResult(BillingResponseCode.ERROR, "Unknown purchase token");
        }
        mainHandler.post(() -> responseListener.onAcknowledgePurchaseResponse(ack));
    }

    /**
     * The flow is launched, but nobody pays: the listener then hears USER_CANCELED.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
        }
        mainHandler.post(() -> listener.onPurchasesUpdated(
                new BillingResult(BillingResponseCode.USER_CANCELED, "Purchase flow ended unpaid"), null));
        return result();
    }

    /**
     * There are no in-app messages to show.
     */
    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener responseListener) {
        mainHandler.post(() -> responseListener.onInAppMessageResponse(
                new InAppMessageResult(InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED)));
        return result();
    }

    private BillingResult result() {
        return ready ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        // no purchase is ever pending here, so the params change nothing
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds even when no listener was set, unlike Play Billing, whose build() throws
         * IllegalArgumentException without a purchases-updated listener.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}

package billing.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Callbacks a billing manager uses while loading products and running a purchase. Only
 * onProductsLoaded, onPurchased and getBillingContext must be implemented; the other callbacks
 * default to doing nothing.
 */
public interface PurchaseListener {

    void onProductsLoaded(List products);

    void onPurchased(PurchaseInfo purchaseInfo);

    /**
     * Only the first purchase is forwarded. A null or empty list calls onPurchased(null).
     */
    default void onPurchasesUpdated(ArrayList purchaseList) {
        PurchaseInfo purchaseInfo = null;
        if (purchaseList != null && purchaseList.size() != 0) {
            purchaseInfo = (PurchaseInfo) purchaseList.get(0);
        }
        onPurchased(purchaseInfo);
    }

    default void onStarted() {
    }

    default void onCancelled() {
    }

    default void onError(String reason) {}

    default void onPurchasePending() {}

    Context getBillingContext();
}

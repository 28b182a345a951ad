package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;

import java.util.List;

import app.dialogs.ThemeActivity;
import app.offer.BillingHub;
import app.offer.SkuType;
import billing.api.PurchaseInfo;
import billing.api.PurchaseListener;

/**
 * Billing-aware base of the dictionary screens. restoreSubscriptions loads the store's products
 * and the user's purchases through BillingHub; the result and every new purchase come back here
 * and go on to the hooks below, which the screens override. The store alone decides what is
 * bought: nothing here counts as a purchase.
 */
public abstract class SubscriptionActivity extends ThemeActivity implements PurchaseListener {

    /**
     * Runs when the dictionaries and the remote config are ready.
     */
    public void onUpdate() {
    }

    /**
     * Runs when a load finds no purchase although the last one had one: the paid tier has ended.
     */
    protected void onFreeTierEntered() {
    }

    protected void onConfigLoaded() {
    }

    protected void onDialogsDismissed() {
    }

    protected void onOfferDismissed() {
    }

    protected void onRefreshDrawer() {
    }

    protected boolean shouldRestorePurchases() {
        return true;
    }

    protected void restoreSubscriptions() {
        if (shouldRestorePurchases()) {
            BillingHub.queryProducts(this, this);
        }
    }

    public void purchase(SkuType skuType) {
        BillingHub.purchase(this, this, SkuType.skuFor(this, skuType));
    }

    /**
     * A purchase closes the purchase and offer dialogs and updates the drawer.
     */
    public void onPurchase(PurchaseInfo purchase) {
        savePurchased(true);
        onDialogsDismissed();
        onOfferDismissed();
        refreshDrawer();
    }

    /**
     * The list holds the user's purchases.
     */
    @Override
    public void onProductsLoaded(List products) {
        boolean purchased = products != null && !products.isEmpty();
        boolean wasPurchased = getBillingPrefs().getBoolean("purchased", false);
        savePurchased(purchased);
        if (purchased) {
            onDialogsDismissed();
            onOfferDismissed();
        } else if (wasPurchased) {
            onFreeTierEntered();
        }
        refreshDrawer();
    }

    @Override
    public void onPurchased(PurchaseInfo purchaseInfo) {
        if (purchaseInfo != null) {
            onPurchase(purchaseInfo);
        }
    }

    /**
     * The store's flow ended without a payment: the user is told, and nothing changes.
     */
    @Override
    public void onCancelled() {
        Toast.makeText(this, R.string.purchase_not_completed, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onError(String reason) {
        onCancelled();
    }

    @Override
    public Context getBillingContext() {
        return this;
    }

    /**
     * The screens build their drawer on every resume, so it is refreshed here only while resumed.
     */
    private void refreshDrawer() {
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            onRefreshDrawer();
        }
    }

    private SharedPreferences getBillingPrefs() {
        return MSDictApp.getBillingPreferences(this);
    }

    private void savePurchased(boolean purchased) {
        getBillingPrefs().edit().putBoolean("purchased", purchased).apply();
    }
}

/*
 * Adapts the store's purchase list into a PurchaseType state for the billing manager. setProducts
 * picks one purchase from the list, classifies its offer token with PurchaseType, and keeps both
 * the resulting state and that purchase. getConfig hands the state to BillingHub.getPurchaseType,
 * and the id lists and status come from PurchaseType's static data. The constructor runs
 * PurchaseType.init before any of this.
 */
package app.offer;

import android.content.Context;

import billing.api.BillingState;
import billing.api.PurchaseInfo;

import java.util.List;

public class BillingAdapter implements BillingState {
    private PurchaseType state;
    private PurchaseInfo purchaseInfo;


    public BillingAdapter(Context context) {
        PurchaseType.init(context);
    }

    @Override
    public Object getConfig() {
        // Null until setProducts has run once.
        return state;
    }

    @Override
    public void setProducts(List purchases) {
        // The loop stops at the first purchase whose token is not OneTime, including tokens
        // fromSku cannot map. If every purchase is OneTime, the last one wins. A null or empty
        // list gives None but leaves purchaseInfo as it was.
        PurchaseType newState = PurchaseType.None;
        if (purchases != null) {
            for (PurchaseInfo info : (List<PurchaseInfo>)purchases) {
                newState = PurchaseType.classify(info.getOfferToken());
                purchaseInfo = info;
                if (PurchaseType.Unknown == newState) {
                    newState = PurchaseType.Subscription;
                }
                // one-time purchases are skipped in favour of a later non-one-time one
                if (SkuType.fromSku(info.getOfferToken()) != SkuType.OneTime) {
                    break;
                }
            }
        }
        state = newState;
    }

    /**
     * The purchase the current classification came from; null before any purchase was seen.
     */
    public PurchaseInfo getPurchaseInfo() {
        return purchaseInfo;
    }

    @Override
    public List getProducts() {
        return PurchaseType.getOneTimeIds();
    }

    @Override
    public List getPolicy() {
        return PurchaseType.getSubscriptionIds();
    }

    @Override
    public String getStatus() {
        return PurchaseType.getSourceName();
    }

}

/*
 * Static front for the single BillingManager that createManager picks from the build flavor.
 * createManager must run first: every other method dereferences getManager() directly. The
 * enum-based calls turn a SkuType into a product id through SkuType.skuFor before asking the
 * manager. queryProducts reloads SkuType's cached ids before querying, so SkuType.fromSku can
 * classify the results.
 */
package app.offer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.flavor.FeatureFlags;
import billing.api.BillingManager;
import billing.api.BillingState;
import billing.api.PurchaseListener;
import com.fenlerel.libs.msbase.billing.PlayBillingManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class BillingHub {
    /**
     * Set only through setManager, and replaced on every createManager call.
     */
    private static BillingManager manager;


    public static boolean canPurchase() {
        return getManager().isSubscribed();
    }

    public static void purchase(Activity activity, PurchaseListener purchaseListener, String id) {
        getManager().purchase(activity, purchaseListener, id);
    }

    public static void initialize(Context context) {
        getManager().initialize(context);
    }

    public static void createManager(Context context) {
        BillingManager manager = null;
        // There is no default branch, so any other flavor stores a null manager.
        switch (FeatureFlags.getFlavor()) {
            case gplay:
            case bemobi:
                manager = new PlayBillingManager();
                ((PlayBillingManager) manager).setConfig(new BillingAdapter(context));
                break;
            case huawei:
                // The class and its setBillingConfig method are looked up by name. If any
                // reflective step throws, the trace is printed and manager stays null, or stays
                // the unconfigured instance when only invoke fails. Either way setManager still
                // stores it.
                try {
                    // the Huawei billing implementation is only present in that flavor
                    Class aClass = Class.forName("com.fenlerel.billing.BillingFlavoredHuawei");
                    Method setConfig = aClass.getDeclaredMethod("setBillingConfig", new Class[]{BillingState.class});
                    manager = (BillingManager) aClass.newInstance();
                    setConfig.invoke(manager, new Object[]{null});
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
                break;
        }

        setManager(manager);
    }

    public static String getPriceTextFor(Context context, SkuType sku) {
        String skuId = SkuType.skuFor(context, sku);
        return getManager().getPrice(skuId);
    }

    public static String getPrice(Context context, SkuType sku) {
        return getPriceTextFor(context, sku);
    }

    public static String getTrialTextFor(Context context, SkuType sku) {
        String skuId = SkuType.skuFor(context, sku);
        return getManager().getTrialPeriod(skuId);
    }

    public static String getPriceText(String skuType) {
        // The manager reports -1 when it has no price for this id, and an empty string is returned
        // then.
        long micros = getManager().getPriceMicros(skuType);
        if (micros != -1) {
            // Converts micros to units and divides by 12. For example, 29990000 micros gives
            // 29.99, then 2.4991…, which formats as the currency text, a space and "2.50".
            float price = (float) micros / (float) Math.pow(10, 6), pricePerMonth = price / 12;
            return String.format("%s%.2f", getManager().getCurrency(skuType) + " ", pricePerMonth);
        } else {
            return "";
        }
    }

    public static String getCurrencyText(String skuType) {

        return getManager().getPriceText(skuType);
    }

    public static void release() {
        getManager().release();
    }

    public static boolean hasProducts() {
        return getManager().hasProducts();
    }

    public static boolean onActivityResult(Context context, final int requestCode, final int responseCode,
                                    Intent intent) {
        return getManager().onActivityResult(context, requestCode, responseCode, intent);
    }

    public static boolean isReady() {
        return getManager().isReady();
    }

    public static boolean isPurchased() {
        return getManager().isPurchased();
    }

    public static boolean hasPurchase() {
        return isPurchased();
    }

    public static PurchaseType getPurchaseType() {
        // The cast holds when the manager's state returns a PurchaseType from getConfig, as
        // BillingAdapter does.
        return (PurchaseType) getManager().getState().getConfig();
    }

    /**
     * The state the manager classifies purchases with; BillingAdapter in the Play flavors.
     */
    public static BillingAdapter getBilling() {
        return (BillingAdapter) getManager().getState();
    }


    public static void queryProducts(Activity activity, PurchaseListener purchaseListener) {
        // Must precede the query: the static ids SkuType compares against are refreshed here.
        SkuType.loadSkus(activity);
        getManager().queryProducts(activity, purchaseListener);
    }

    private static void setManager(BillingManager manager) {
        BillingHub.manager = manager;
    }

    public static BillingManager getManager() {
        return manager;
    }
}

/*
 * Contract for a store-specific billing backend. Implementations supply the two-key price,
 * currency and trial lookups, the BillingState, the product list and the purchase flow. The
 * defaults build the single-key helpers on top of these by passing null as the secondary key.
 * purchase passes a null secondary key and responseEnabled true. The static helpers show a warning
 * dialog for simulated builds and read day counts from period text.
 */
package billing.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.time.Period;
import java.util.List;

public interface BillingManager {
    String getPriceInternal(String key, String secondaryKey);

    String getPriceTextInternal(String key, String secondaryKey);

    long getPriceMicrosInternal(String key, String secondaryKey);

    String getCurrencyInternal(String key, String secondaryKey);

    String getTrialInternal(String key, String secondaryKey);
    BillingState getState();
    PurchaseInfo getBillingConfig();

    default void initialize(Context context){}

    List getProductList();

    boolean isReady();

    boolean isSubscribed();

    void queryProducts(Context context, PurchaseListener listener);

    void launchPurchase(Activity activity, PurchaseListener listener, String key, String secondaryKey, boolean responseEnabled);

    boolean isPurchased();

    void release();

    default boolean onActivityResult(Context context, final int requestCode, final int responseCode, Intent intent){
        return false;
    }

    default boolean hasProducts() {
        // A null or empty product list gives false.
        return getProductList() != null && getProductList().size() > 0;
    }

    default void purchase(Activity activity, PurchaseListener purchaseListener, String key) {
        launchPurchase(activity, purchaseListener, key, null, true);
    }


    /**
     * Runs only when the state reports a simulated build. Dialogs must be created on the main
     * thread, so calls from other threads are posted to the main looper.
     */
    default void showSimulatedWarning(final Context context) {
        if (getState().isSimulated()) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                showSimulatedDialog(context);
            }else {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showSimulatedDialog(context);
                    }
                });
            }
        }
    }

    default String getPrice(String key) {
        return getPriceInternal(key, null);
    }

    default String getPriceText(String key) {
        return getPriceTextInternal(key, null);
    }

    default long getPriceMicros(String key) {
        return getPriceMicrosInternal(key, null);
    }

    default String getCurrency(String key) {
        return getCurrencyInternal(key, null);
    }

    default String getTrialPeriod(String key) {
        return getTrialInternal(key, null);
    }


    static void showSimulatedDialog(Context context) {
        // Only a non-finishing Activity can host the dialog; any other context is silently
        // ignored.
        if (context instanceof Activity && !((Activity)context).isFinishing()) {
            AlertDialog alert= new AlertDialog.Builder(context).create();
            if (!alert.isShowing()) {
                alert.setMessage("THIS BUILD USES A SIMULATED PURCHASE.\nIT WILL NOT MAKE A REAL PURCHASE!");
                alert.show();
            }
        }
    }

    static int parsePeriodDays(String periodText) {
        // Parses ISO-8601 period text; malformed text throws DateTimeParseException.
        Period period = Period.parse(periodText);
        // getDays returns only the day component. For example, "P7D" and "P1W" give 7, but "P1M"
        // gives 0.
        return period != null ? period.getDays() : 0;
    }

}

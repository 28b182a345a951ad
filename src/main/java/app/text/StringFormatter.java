package app.text;

import android.content.Context;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.flavor.RemoteConfig;
import app.lookup.WordLookup;
import app.util.TimeUtils;

/**
 * Texts of the promos and the ids of the promo products, which are named after their discount.
 */
public abstract class StringFormatter {

    private static boolean isBulkPromoDay() {
        String today = ((SimpleDateFormat) TimeUtils.isoDateFormat.get()).format(new Date());
        return today.equals(RemoteConfig.getBulkNotificationDate());
    }

    /**
     * The discount of the running promo, e.g. "30": the bulk promo's on its day, otherwise the
     * personal promo's.
     */
    public static String getDiscountPercent(Context context) {
        return isBulkPromoDay() ? RemoteConfig.getBulkNotificationDiscount()
                : RemoteConfig.getPersonaNotificationDiscount();
    }

    public static String formatPercent(Context context) {
        return getDiscountPercent(context);
    }

    public static String getPromoTitle(Context context, boolean bulk) {
        return bulk ? RemoteConfig.getBulkNotificationTitle() : RemoteConfig.getPersonalPromoTitle();
    }

    /**
     * Id of the one-time promo product with the given discount: "50" gives
     * "&lt;application id&gt;.promo_50".
     */
    public static String formatValue(Context context, String discount) {
        return context.getPackageName() + ".promo_" + discount;
    }

    /**
     * The promo product of the bulk promo's discount.
     */
    public static String formatDefaultHint(Context context, WordLookup lookup) {
        return formatValue(context, RemoteConfig.getBulkNotificationDiscount());
    }

    /**
     * The promo product of the personal promo's discount; null when that has no discount.
     */
    public static String formatFallbackHint(Context context, WordLookup lookup) {
        String discount = RemoteConfig.getPersonaNotificationDiscount();
        return TextUtils.isEmpty(discount) ? null : formatValue(context, discount);
    }
}

package app.dialog;

/**
 * The default premium offer: the one-time purchase sheet of app.buy.BuyFragment, shown under TAG.
 * Also names the analytics events of every premium dialog after the place it was opened from
 * (the "comes-from" argument), for example "GP_Buy_Drawer_Menu".
 */
public class PurchaseSource extends app.buy.BuyFragment {
    public static final String TAG = "PurchaseSource";

    /**
     * A dialog opened without a "comes-from" argument counts as "Unknown".
     */
    private static String originName(String origin) {
        return origin != null ? origin : "Unknown";
    }

    public static String buyClickedEvent(String origin) {
        return "GP_Buy_" + originName(origin);
    }

    public static String dismissedEvent(String origin) {
        return "GP_Dismiss_" + originName(origin);
    }

    public static String forOrigin(String origin) {
        return buyClickedEvent(origin);
    }

    public static String toEventName(String origin) {
        return buyClickedEvent(origin);
    }
}

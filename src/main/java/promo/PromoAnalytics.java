/*
 * Routes promo analytics events to one lazily created backend and builds the event names. Card
 * clicks are named from the card PremiumCardPicker last saved, notification events from their type
 * or action. A first-go-premium step is sent as one event with an action parameter.
 */
package promo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenlerel.msdict.notifications.Notificator;

import java.security.InvalidParameterException;

public abstract class PromoAnalytics {
   /**
    * Created once on first use; the volatile field lets the double-checked locking in getBackend
    * publish a fully built backend.
    */
   private static volatile AnalyticsBackend backend;

   /**
    * The context passed by the first caller creates the Firebase backend; later contexts are only
    * passed through to its methods.
    */
   private static AnalyticsBackend getBackend(Context context) {
     if (backend == null) {
       synchronized (PromoAnalytics.class) {
         if (backend == null) {
           backend = new FirebaseAnalyticsBackend(context);
         }
       }
     }
     return backend;
   }

   public static void initialize(Context context) {
     getBackend(context).initialize(context);
   }

    /**
     * Reads the card saved by PremiumCardPicker, defaulting to premium when none is saved, and
     * overrides it with promo whenever Notificator would show the promo card, matching how the
     * card was chosen for display.
     */
    public static void logPremiumCardClick(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String card = prefs.getString(PremiumCardPicker.PREF_NEXT_PREMIUM_CARD, PremiumCardPicker.CARD_PREMIUM);

        if (Notificator.shouldShowPromo(context)) {
            card = PremiumCardPicker.CARD_PROMO;
        }

        String event;
        switch(card) {
            case PremiumCardPicker.CARD_OFFLINE:
                event = "Card_Offline_Click";
                break;
            case PremiumCardPicker.CARD_PREMIUM:
                event = "Card_Premium_Click";
                break;
            case PremiumCardPicker.CARD_ADS:
                event = "Card_Remove_Ads_Click";
                break;
            case PremiumCardPicker.CARD_AUDIO:
                event = "Card_Audio_Click";
                break;
            case PremiumCardPicker.CARD_PROMO:
                event = "Card_Promo_Click";
                break;
            case PremiumCardPicker.CARD_TRIAL:
                event = "Card_Trial_Click";
                break;
            // A stored name with no case falls back to the raw card value, as logCardShown does.
            default:
                event = "Card_" + card + "_Click";
                break;
        }

        logEvent(context, event);
    }

    public static void logCardShown(Context context, String card) {
        String event = "Card_" + card + "_Shown";
        logEventWithItem(context, event, null);
    }

    public static void logEvent(Context context, String event) {
      getBackend(context).logEvent(context, event);
    }

    public static void logEventWithItem(Context context, String event, String item) {
        getBackend(context).logEventWithItem(context, event, item);
    }

  public static void logEventWithParam(Context context, String event, String param, String value) {
    getBackend(context).logEventWithParam(context, event, param, value);
  }

    /**
     * Stored as the Firebase user property named publisher.
     */
    public static void setPublisher(Context context, String publisher) {
      setUserProperty(context, "publisher", publisher);
    }

    public static void logNotificationShow(Context context, String event) {
        String s = "Notification_" + event + "_Show";
        getBackend(context).logEvent(context, s);
    }

    /**
     * Maps the notification intent action to a short type; an unrecognized action gives an empty
     * type, so the event becomes Notification__Open.
     */
    public static void logNotificationOpen(Context context, String action) {
        String type;

        switch (action) {
            case "com.fenlerel.msdict.intent.action.PERSONAL_PROMO":
                type = "Personal";
                break;
            case "com.fenlerel.msdict.intent.action.BUY":
                type = "Trial";
                break;
            case "com.fenlerel.msdict.intent.action.BULK_PROMO":
                type = "Bulk";
                break;
            case "com.fenlerel.msdict.intent.action.WOTD":
                type = "WOTD";
                break;
            default:
                type = "";
                break;
        }

        String event = "Notification_" + type + "_Open";

        getBackend(context).logEvent(context, event);
    }

    private static void setUserProperty(Context context, String key, String value) {
      getBackend(context).setUserProperty(context, key, value);
    }

    public static void logNotificationNotShown(Context context, String event, String reason) {
        String s = "Notification_" + event + "_Not_Shown_" + reason;
        getBackend(context).logEvent(context, s);
    }

    /**
     * Logs only the first uninstall offer ever seen: the flag is set after logging and never
     * cleared here, so a later, different offer is not logged.
     */
    public static void logUninstallOffer(Context context, String offer) {
        String event = "Offer_Uninstalled_" + offer;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isLogged = prefs.getBoolean("accepted-app-uninstall-logged", false);
        if (!isLogged) {
            logEvent(context, event);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("accepted-app-uninstall-logged", true);
            edit.apply();
        }
    }

    public static void logSearch(Context context, String term) {
      getBackend(context).logSearch(context, term);
    }

    public enum FirstGoPremiumParam {
        DISPLAY,
        START_TRIAL,
        SUBSCRIBE_MONTHLY;

        /**
         * Maps each constant to its fixed action name; the default branch, which throws, is
         * reached only by a constant with no case.
         */
        public static String getEventName(FirstGoPremiumParam param) {
            switch (param) {
                case DISPLAY:
                    return "display_go_premium";
                case START_TRIAL:
                    return "start_trial";
                case SUBSCRIBE_MONTHLY:
                    return "subscribe_monthly";
                default:
                    throw new InvalidParameterException("FirstGoPremiumParam not handled");
            }
        }
    }

    /**
     * Example: START_TRIAL sends first_go_premium with action=start_trial, which the Firebase
     * backend drops unless the special-dictionary check passes.
     */
    public static void logFirstGoPremium(Context context, FirstGoPremiumParam param) {
        logEventWithParam(context, "first_go_premium", "action", FirstGoPremiumParam.getEventName(param));
    }

}

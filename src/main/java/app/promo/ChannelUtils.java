package app.promo;

import android.app.NotificationManager;

/**
 * Provide mapping from integer promo type to string
 */

public abstract class ChannelUtils {

    /**
     * Creates the channel id for a promo based on its type.
     * @param type Promo type
     * @return Channel id based on type string
     */
    public static String channelIdFor(PromoType type) {
        // Bulk gives "channel_Bulk".
        return "channel_" + type.toString();
    }

    /**
     * Creates the channel displayed name for promo based on its type.
     * @param promoType Promo type
     * @return displayed name based on type string
     */
    public static String displayName(PromoType promoType) {
        switch (promoType) {
            case WOTD:
                return "Word";
            case TTT:
                return "TTT";
            case Personal:
                return "Promo";
            case Bulk:
                return "Special Promo";
            default:
                // None gets an empty display name.
                return "";
        }
    }

    /**
     * Creates the channel priority based on its type.
     * @param promoType Promo type
     * @return notification importance based on type
     */
    public static int channelImportance(PromoType promoType) {
        // Only Bulk gets high importance; all others are default.
        if (promoType.equals(PromoType.Bulk)) {
            return NotificationManager.IMPORTANCE_HIGH;
        } else {
            return NotificationManager.IMPORTANCE_DEFAULT;
        }
    }

    /**
     * Gives the same ids as channelIdFor: 2 gives "channel_Bulk". Any other code, None included,
     * gives bare "channel_".
     */
    public static String channelIdForCode(int promoCode) {
        switch (promoCode) {
            case 5:
                return "channel_" + PromoType.Personal.toString();
            case 6:
                return "channel_" + PromoType.TTT.toString();
            case 2:
                return "channel_" + PromoType.Bulk.toString();
            case 1:
                return "channel_" + PromoType.WOTD.toString();
            default:
        }

        return "channel_";
    }
}

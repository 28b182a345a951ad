package app.buy;

import android.content.Context;
import android.content.SharedPreferences;

import app.flavor.RemoteConfig;
import app.util.DeviceUtils;

/**
 * Which subscription offer this device gets: remote config subscription_option 1 to 6 picks tier
 * one to six, any other value tier one. Once the user has closed a premium offer (initialize), the
 * tier is kept, so a later config change does not switch the design the user has already seen.
 */
public abstract class DeviceHelper {
    public enum Tier {
        one, two, three, four, five, six
    }

    private static final String PREFS_NAME = "device_helper";
    private static final String KEY_TIER = "tier";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static Tier getConfiguredTier() {
        int option = RemoteConfig.getSubscriptionOption();
        Tier[] tiers = Tier.values();
        return option >= 1 && option <= tiers.length ? tiers[option - 1] : Tier.one;
    }

    public static Tier getDeviceTier(Context context) {
        String tier = getPrefs(context).getString(KEY_TIER, null);
        return tier != null ? Tier.valueOf(tier) : getConfiguredTier();
    }

    public static boolean isInitialized(Context context) {
        return getPrefs(context).contains(KEY_TIER);
    }

    public static void initialize(Context context) {
        getPrefs(context).edit().putString(KEY_TIER, getConfiguredTier().name()).apply();
    }

    /**
     * Partner apps are offered through the phone and tablet store, so not on TVs and Chromebooks.
     */
    public static boolean canShowOffer(Context context) {
        return !DeviceUtils.isTv() && !DeviceUtils.isChromeOs();
    }
}

package app.util;

import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

import app.context.BaseApplication;
import app.auth2.FeatureFlags;

public abstract class DeviceUtils {
    // Cached result of the leanback feature check
    private static Boolean cachedLeanback;

    /**
     * True when the lowercased model name contains "chromebook", "chromebox" or "chromebit";
     * otherwise the answer comes from the ARC device-management system feature.
     */
    public static boolean isChromeOs() {
        if (Build.MODEL.toLowerCase(Locale.ENGLISH).contains("chromebook")) {
            return true;
        }

        if (Build.MODEL.toLowerCase(Locale.ENGLISH).contains("chromebox")) {
            return true;
        }

        if (Build.MODEL.toLowerCase(Locale.ENGLISH).contains("chromebit")) {
            return true;
        }

        PackageManager pm = BaseApplication.getInstance().getPackageManager();
        return pm.hasSystemFeature("org.chromium.arc.device_management");
    }

    public static boolean isTv() {
        if (FeatureFlags.isEnabled("istv")) {
            return true;
        }
        // Only the leanback lookup is cached; the "istv" flag is read on every call, so it can
        // force true but cannot hide a cached true.
        if (cachedLeanback != null) {
            return cachedLeanback;
        }

        PackageManager pm = BaseApplication.getInstance().getPackageManager();
        return cachedLeanback = pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }
}

package app.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

/**
 * What the device supports of the app's optional features.
 */
public abstract class DeviceFeatures {

    /**
     * Following the system dark theme needs Android 10.
     */
    public static boolean isAutoThemeSupported(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * Tap-to-translate draws over other apps. TVs have no clipboard to watch, and from Android 10
     * low-RAM devices cannot grant the draw-over-apps permission.
     */
    public static boolean supportsTapToTranslate(Context context) {
        if (DeviceUtils.isTv()) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && am.isLowRamDevice());
    }

    public static boolean isTapToTranslateSupported(Context context) {
        return supportsTapToTranslate(context);
    }

    /**
     * The lookup card explains tap-to-translate, so it shows where that is supported.
     */
    public static boolean isLookupCardEnabled(Context context) {
        return supportsTapToTranslate(context);
    }
}

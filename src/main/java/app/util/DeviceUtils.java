package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.context.BaseApplication;
import app.auth2.FeatureFlags;

public abstract class DeviceUtils {
    // Cached result of the leanback feature check
    private static Boolean cachedLeanback;

    /**
     * All-files-access mode. Off: the app keeps its files in its own folders and does not ask for
     * MANAGE_EXTERNAL_STORAGE.
     */
    public static final boolean useStorageManager = false;

    // Diagnostic values set since the last flush
    private static final Map<String, String> pendingValues = new HashMap<>();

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

    /**
     * The all-files-access switch, as read by the sign-in dialog.
     */
    public static boolean isEnabled() {
        return useStorageManager;
    }

    /**
     * The Android ID, unique per device, user and app signing key.
     */
    public static String getDeviceId() {
        return Settings.Secure.getString(BaseApplication.getInstance().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isOnline() {
        return isOnline(BaseApplication.getInstance());
    }

    public static boolean isNetworkAvailable(Context context) {
        return isOnline(context);
    }

    public static boolean isOffline(Context context) {
        return !isOnline(context);
    }

    public static int getVersionCode(Context context) {
        return BaseApplication.getInstance().getVersionCode();
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Rating needs a store app that opens this app's page.
     */
    public static boolean isRatingAllowed(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * Some app must accept plain text shared to it.
     */
    public static boolean canShare(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * Write access to the shared external storage, where the licence is copied.
     */
    public static boolean isPermissionGranted(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isStorageAvailable(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && isPermissionGranted(context);
    }

    /**
     * Whether the app may draw over other apps, as tap-to-translate does.
     */
    public static boolean isOverlayActive() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.canDrawOverlays(BaseApplication.getInstance());
    }

    /**
     * Opens the system screen where the user allows drawing over other apps.
     */
    public static void requestOverlayPermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        // MainActivity.onActivityResult refreshes tap-to-translate on this request code.
        activity.startActivityForResult(intent, 2084);
    }

    /**
     * Sets a diagnostic value (e.g. the resource configuration); flush stores the values set so
     * far in the "diagnostics" preferences.
     */
    public static void setValue(String key, String value) {
        synchronized (pendingValues) {
            pendingValues.put(key, value);
        }
    }

    public static void flush() {
        SharedPreferences.Editor editor = BaseApplication.getInstance()
                .getSharedPreferences("diagnostics", Context.MODE_PRIVATE).edit();
        synchronized (pendingValues) {
            for (Map.Entry<String, String> entry : pendingValues.entrySet()) {
                editor.putString(entry.getKey(), entry.getValue());
            }
            pendingValues.clear();
        }
        editor.apply();
    }
}

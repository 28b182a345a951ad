package app.network;

import android.content.Context;
import android.net.ConnectivityManager;

import androidx.core.net.ConnectivityManagerCompat;

import java.io.File;

import app.prefs.PrefsStore;

/**
 * Network use policy for downloads and promotions.
 */
public abstract class NetworkUtil {
    private static final String PREFS_NAME = "network_util";

    /**
     * Makes sure the dictionary folder exists before anything is downloaded into it.
     */
    public static void initStorage(Context context, String dictDir) {
        if (dictDir != null)
            new File(dictDir).mkdirs();
    }

    public static void setDownloadAllowed(Context context, boolean allowed) {
        PrefsStore.getPrefs(PREFS_NAME).edit().putBoolean("download-allowed", allowed).apply();
    }

    /**
     * Restricted while the system limits this app's background data (Data Saver), unless
     * downloads were allowed explicitly.
     */
    public static boolean isRestricted(Context context) {
        if (PrefsStore.getPrefs(PREFS_NAME).getBoolean("download-allowed", false))
            return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return ConnectivityManagerCompat.getRestrictBackgroundStatus(cm)
                == ConnectivityManagerCompat.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }
}

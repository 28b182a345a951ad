package app.startup;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Tells a fresh copy of the app from one that has run before.
 */
public abstract class InstallChecks {
    private static final String PREFS_NAME = "install_days";
    private static final String KEY_INSTALL_ID = "install-id";

    /**
     * Gives this copy a random install id the first time; returns true when it had none yet, that
     * is on the first start after an install or after its data was cleared.
     */
    public static boolean getInstallId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.contains(KEY_INSTALL_ID)) {
            return false;
        }
        prefs.edit().putString(KEY_INSTALL_ID, UUID.randomUUID().toString()).apply();
        return true;
    }
}

package license.store;

import android.content.Context;

/**
 * Keeps the licence server's last answer on a key checked at start-up.
 */
public abstract class PredefinedKeyStore {

    public static void saveKeyState(Context context, boolean valid) {
        context.getSharedPreferences("predefined-key", Context.MODE_PRIVATE).edit()
                .putBoolean("valid", valid)
                .apply();
    }
}

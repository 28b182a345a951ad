package app.auth2;

import app.context.BaseApplication;
import app.prefs.PrefsStore;

/**
 * Hands a newly fetched push token (kept by AnonUtils in "FirebasePreferences") to the login
 * service, the way PushListenerService hands on the tokens Firebase sends.
 */
public abstract class TokenRegistry {
    public static void onTokenUpdated() {
        String token = PrefsStore.getPrefs("FirebasePreferences").getString("FirebaseMessagesToken", null);
        if (token != null) {
            BaseApplication.getComponent().onNewToken(token);
        }
    }
}

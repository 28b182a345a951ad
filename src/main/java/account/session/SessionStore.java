package account.session;

import app.prefs.PrefsStore;

/**
 * Private preferences kept beside the Android account of the signed-in user (see
 * AccountSession.kt): its id, its token and the package of the authenticator it was made with.
 */
public class SessionStore {
    public static final SessionStore GLOBAL = new SessionStore("com.fenlerel.connect.client.auth");

    private final String name;

    private SessionStore(String name) {
        this.name = name;
    }

    public String getString(String key) {
        return PrefsStore.getPrefs(name).getString(key, null);
    }

    public void putString(String key, String value) {
        PrefsStore.getPrefs(name).edit().putString(key, value).apply();
    }
}

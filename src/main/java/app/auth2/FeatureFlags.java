package app.auth2;

import android.content.Context;

import com.fenlerel.msdict.viewer.R;

import app.context.BaseApplication;

/**
 * Build settings of the account client. They are Java system properties, so a run can set them:
 * a debug switch is on with "app.flag.&lt;key&gt;=true" (e.g. app.flag.logs, app.flag.istv), the
 * Connect server is "connect.server" (this machine unless set) and the Firebase API key
 * "firebase.api.key".
 */
public abstract class FeatureFlags {
    public static final boolean allowScreenshots = isEnabled("allow-screenshots");
    public static final boolean testModeForced = isEnabled("test-mode");

    public static boolean isEnabled(String key) {
        return Boolean.getBoolean("app.flag." + key);
    }

    /**
     * Fill the sign-in form with the device's account.
     */
    public static boolean isAccountPrefillEnabled() {
        return isEnabled("account-prefill");
    }

    /**
     * Base URL of the Connect server, without a trailing slash.
     */
    public static String getServerUrl() {
        return System.getProperty("connect.server", "http://localhost");
    }

    /**
     * The scheme of the server URL with its colon, e.g. "https:": the prefix NamedItem checks
     * the server URLs against.
     */
    public static String getServerName() {
        String url = getServerUrl();
        return url.substring(0, url.indexOf(':') + 1);
    }

    public static String getEventsName() {
        return getServerName();
    }

    /**
     * The app is known to the server by its application id.
     */
    public static String getApplicationId() {
        return BaseApplication.getInstance().getPackageName();
    }

    /**
     * Links in verification mails start with this.
     */
    public static String getVerifyUrlPrefix() {
        return getServerUrl() + "/verify";
    }

    public static String getSenderId() {
        return BaseApplication.getInstance().getString(R.string.firebase_sender_id);
    }

    /**
     * Empty when no key is set.
     */
    public static String getApiKey(Context context) {
        return System.getProperty("firebase.api.key", "");
    }
}

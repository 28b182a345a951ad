// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config, not served here). There
// is no config server: the values are the defaults the app sets (an XML resource of
// <entry><key/><value/></entry> items), and fetchAndActivate completes with nothing new (false)
// unless a test has set what the server serves (setTestServedValues).
// A key without a value reads as false, 0 or "".
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {
    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static FirebaseRemoteConfig instance;

    private final FirebaseApp app;
    private final Map<String, String> values = new HashMap<>();

    // what the config server serves; only a test's own call puts values here
    private static final Map<String, String> served = new HashMap<>();

    private FirebaseRemoteConfig(FirebaseApp app) {
        this.app = app;
    }

    /**
     * Needs the default FirebaseApp, as Firebase does.
     */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig(FirebaseApp.getInstance());
        }
        return instance;
    }

    /**
     * The fetch interval and timeout do not matter without a config server.
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /**
     * Reads the defaults from the XML resource; they replace the earlier defaults.
     */
    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> defaults = new HashMap<>();
        try (XmlResourceParser parser = app.getApplicationContext().getResources().getXml(resourceId)) {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText().trim();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName())) {
                        if (key != null) {
                            defaults.put(key, value != null ? value : "");
                        }
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            return Tasks.forException(e);
        }
        synchronized (this) {
            values.clear();
            values.putAll(defaults);
        }
        return Tasks.forResult(null);
    }

    /**
     * For tests only: the values the config server serves from now on (none clears them); each
     * fetchAndActivate activates them over the defaults.
     */
    public static void setTestServedValues(Map<String, String> values) {
        synchronized (served) {
            served.clear();
            served.putAll(values);
        }
    }

    public Task<Boolean> fetchAndActivate() {
        synchronized (served) {
            if (served.isEmpty()) {
                return Tasks.forResult(false);
            }
            synchronized (this) {
                values.putAll(served);
            }
        }
        return Tasks.forResult(true);
    }

    public synchronized String getString(String key) {
        String value = values.get(key);
        return value != null ? value : "";
    }

    public synchronized boolean getBoolean(String key) {
        return TRUE.matcher(getString(key).trim()).matches();
    }

    public synchronized long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}

/*
 * All helpers open preferences through the application instance, so BaseApplication.getInstance()
 * must be set before any call. Every write commits one edit with apply, so the new value is
 * visible in memory at once while the disk write follows later.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import app.context.BaseApplication;

/**
 * Named SharedPreferences of the application and small write helpers. Writes use apply().
 * getPrefsNamed, getSessionPrefs, getDialogPrefs and open are other names for getPrefs.
 */
public abstract class PrefsStore {

    public static SharedPreferences getPrefs(String name) {
        // The same name always yields the same private preferences, whichever alias opened them.
        return BaseApplication.getInstance().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getPrefsNamed(String name) {
        return getPrefs(name);
    }

    public static SharedPreferences getSessionPrefs(String name) {
        return getPrefs(name);
    }

    public static SharedPreferences getDialogPrefs(String name) {
        return getPrefs(name);
    }

    public static SharedPreferences open(String name) {
        return getPrefs(name);
    }

    /**
     * A null value removes the key, as SharedPreferences treats putString with null.
     */
    public static void putString(String name, String key, String value) {
        putStringToPrefs(getPrefs(name), key, value);
    }

    public static void putStringToPrefs(SharedPreferences prefs, String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public static void putInt(String name, String key, int value) {
        getPrefs(name).edit().putInt(key, value).apply();
    }

    public static void putLong(String name, String key, long value) {
        putLong(getPrefs(name), key, value);
    }

    public static void putLong(SharedPreferences prefs, String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public static void putBoolean(SharedPreferences prefs, String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * Removes one key from the named preferences.
     */
    public static void clear(String name, String key) {
        getPrefs(name).edit().remove(key).apply();
    }

    /**
     * All removals go into one editor, so they are applied together; an empty array applies no
     * change.
     */
    public static void clearKeys(SharedPreferences prefs, String[] keys) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : keys)
            editor.remove(key);
        editor.apply();
    }
}

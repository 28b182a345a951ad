/*
 * Static helpers over named SharedPreferences obtained from PrefsStore. Strings and booleans are
 * read and written directly, and other objects are stored as JSON strings made by
 * CommandServer.MAPPER. Writes use apply, so the in-memory value changes at once while the disk
 * write happens in the background.
 */
package com.fenlerel.connect.client.utils;

import android.content.SharedPreferences;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fenlerel.connect.common.io.CommandServer;

import java.io.IOException;

import app.prefs.PrefsStore;

public abstract class PreferenceUtils {

    public static String getString(String prefsName, String key, String defaultValue) {
        return getPrefs(prefsName).getString(key, defaultValue);
    }

    public static Boolean getBoolean(String prefsName, String key, boolean defaultValue) {
        return getPrefs(prefsName).getBoolean(key, defaultValue);
    }

    /**
     * Returns defaultValue both when the key is absent and when the stored JSON cannot be read
     * into clazz. Failures are logged, not thrown.
     */
    public static <T> T getObject(Class<T> clazz, String prefsName, String key, T defaultValue) {
        String json = getString(prefsName, key, null);
        if (json == null) {
            return defaultValue;
        }
        try {
            return CommandServer.MAPPER.readValue(json, clazz);
        } catch (JsonMappingException e) {
            ConnectLog.log("error reading mapped value", e);
            return defaultValue;
        } catch (JsonParseException e) {
            ConnectLog.log("error reading mapped value", e);
            return defaultValue;
        } catch (IOException e) {
            ConnectLog.log("error reading mapped value", e);
            return defaultValue;
        }
    }

    private static SharedPreferences getPrefs(String prefsName) {
        return PrefsStore.getPrefs(prefsName);
    }

    public static void removeKey(String prefsName, String key) {
        getPrefs(prefsName).edit().remove(key).apply();
    }

    public static void putString(String prefsName, String key, String value) {
        getPrefs(prefsName).edit().putString(key, value).apply();
    }

    public static void putBoolean(String prefsName, String key, boolean value) {
        getPrefs(prefsName).edit().putBoolean(key, value).apply();
    }

    public static void putObject(String prefsName, String key, Object value) {

        // A null value deletes the key, so a later getObject returns its default.
        if (value == null) {
            removeKey(prefsName, key);
            return;
        }

        try {
            String json = CommandServer.MAPPER.writeValueAsString(value);

            putString(prefsName, key, json);
        } catch (IOException e) {
            // On a serialization failure nothing is written, and any earlier stored value stays.
            ConnectLog.log("error writing mapped object", e);
        }
    }
}

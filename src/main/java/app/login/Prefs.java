/*
 * Timestamped key-value storage. SharedPrefs keeps each value, together with its change time in
 * milliseconds, as a small JSON string in an Android SharedPreferences file. A SharedPrefs
 * instance reopens its file on every read. The editor collects puts and removals and writes them
 * only on commit. PrefsMigrator builds on this interface to replace one store's contents with
 * another's.
 */
package app.login;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.context.BaseApplication;

/**
 * Key-value preferences that also record the time of each value's last change
 */
public interface Prefs {

    /**
     * @return the property object or null if the property has never been set
     */
    Entry get(String key);

    Set<String> getKeys();


    PrefsEditor edit();

    interface PrefsEditor {

        /**
         * The basic edit method.  The key is mandatory, the value can be null.
         *
         * @param key         The key to store the value at
         * @param value       The value
         * @param dateChanged the timestamp of the change in millis from epoch
         * @return this editor
         */
        PrefsEditor put(String key, String value, long dateChanged);

        /**
         * Removes all the keys in the editor; call commit to apply it.
         *
         * @return this editor
         */
        PrefsEditor clear();

        /**
         * Commits the changes.
         */
        void commit();
    }

    interface Entry {
        String getValue();
        Date getUpdated();
    }

    class SharedPrefs implements Prefs {

        /**
         * Static bridges that let the inner SharedEditor reach the owner's private file access and
         * JSON encoding.
         */
        static SharedPreferences getPreferences(SharedPrefs owner) {
            return owner.openPreferences();
        }

        static String serializeEntry(SharedPrefs owner, Entry entry) {
            return owner.toJson(entry);
        }

        public static class StoredValue implements Entry {
            private Date updated;
            private String value;

            public StoredValue(String s, Date date) {
                this.value = s;
                this.updated = date;
            }

            @Override
            public Date getUpdated() {
                return updated;
            }

            @Override
            public String getValue() {
                return value;
            }
        }

        private String name;

        public SharedPrefs(String name) {
            // A null name falls back to the file name "g".
            this.name = name == null ? "g" : name;
        }

        /**
         * A missing key arrives as null and yields a null entry instead of an exception.
         */
        private StoredValue parseEntry(String json) {
            if (json == null) {
                return null;
            } else {
                try {
                    JSONObject o = new JSONObject(json);
                    String val = o.optString("value", null);
                    // A missing "value" reads back as null, and a missing "updated" as 0, giving
                    // the epoch date.
                    long field = o.optLong("updated", 0);
                    return new StoredValue(val, new Date(field));
                } catch (JSONException ex) {
                    // A stored string that is not valid JSON surfaces as an unchecked
                    // RuntimeException, not as null.
                    throw new RuntimeException(ex);
                }
            }
        }

        /*
         * Open the preferences object
         */
        private SharedPreferences openPreferences() {
            // The file is opened on every call in private mode, so reads always go to the current
            // application instance.
            return BaseApplication.getInstance()
                                  .getSharedPreferences(name, Context.MODE_PRIVATE);
        }

        private String toJson(Entry value) {
            if (value == null)
                return null;
            else {
                try {
                    JSONObject o = new JSONObject();
                    // With the org.json library, putting a null value leaves the "value" field
                    // out, and parseEntry reads it back as null; put("k", null, 5) thus
                    // round-trips to value null with updated 5.
                    o.put("value", value.getValue());
                    o.put("updated", value.getUpdated().getTime());
                    return o.toString();
                } catch (JSONException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }

        @Override
        public Set<String> getKeys() {
            // The keys come from the committed file and do not include changes still pending in an
            // editor.
            return openPreferences().getAll().keySet();
        }

        @Override
        public StoredValue get(String key) {
            return parseEntry(
                    openPreferences().getString(key, null));
        }

        @Override
        public PrefsEditor edit() {
            return new SharedEditor();
        }

        public class SharedEditor implements PrefsEditor {
            /**
             * One platform editor is created per edit() call, and everything done on this
             * SharedEditor goes into it.
             */
            private SharedPreferences.Editor editor = getPreferences(SharedPrefs.this).edit();

            @Override
            public PrefsEditor put(String key, String value, long dateChanged) {
                String str = serializeEntry(SharedPrefs.this, new StoredValue(value, new Date(dateChanged)));
                editor.putString(key, str);
                return this;
            }

            public PrefsEditor remove(String key) {
                editor.remove(key);
                return this;
            }

            @Override
            public PrefsEditor clear() {
                // Only keys already in the file are removed; a key first added by a put in this
                // same editor is not touched.
                Set<String> keys = getKeys();
                for (String k : keys) {
                    remove(k);
                }
                return this;
            }

            @Override
            public void commit() {
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background.
                editor.apply();
            }

        }
    }

    abstract class PrefsMigrator {
        public static void copyAll(Prefs src, Prefs dst) {
            Set<String> keys =
                    src.getKeys();
            Prefs.PrefsEditor editor = dst.edit();
            // clear and the puts go into the same editor, so keys that exist in both stores are
            // first marked for removal and then overwritten. Keys found only in dst end up
            // removed, and one commit applies everything.
            editor.clear();
            for (String k : keys) {
                Entry e = src.get(k);
                editor.put(k, e.getValue(), e.getUpdated()
                                             .getTime());
            }
            editor.commit();
        }
    }
}

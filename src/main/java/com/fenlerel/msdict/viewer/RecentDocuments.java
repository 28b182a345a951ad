package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * The articles opened most recently, newest first, at most MAX_ENTRIES of them. They are kept in
 * MSDictApp's history preferences as "count", "url" + i and "title" + i, written by save().
 */
public class RecentDocuments {

    static final int MAX_ENTRIES = 50;

    private static RecentDocuments instance;

    private final ArrayList<Entry> entries = new ArrayList<>();

    public static class Entry {
        private final String url;
        private final String word;

        Entry(String url, String word) {
            this.url = url;
            this.word = word;
        }

        public String getUrl() {
            return url;
        }

        /**
         * The title the article was shown with, e.g. "apple (Dictionary)".
         */
        public String getWord() {
            return word;
        }
    }

    public static synchronized RecentDocuments getInstance(Context context) {
        if (instance == null) {
            instance = new RecentDocuments();
            SharedPreferences prefs = MSDictApp.getHistoryPreferences(context);
            int count = prefs.getInt("count", 0);
            for (int i = 0; i < count; i++) {
                instance.entries.add(new Entry(prefs.getString("url" + i, ""), prefs.getString("title" + i, "")));
            }
        }
        return instance;
    }

    /**
     * Puts url first; an earlier entry for the same url is dropped, and so is the oldest entry
     * beyond MAX_ENTRIES.
     */
    public void add(String url, String title) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).url.equals(url)) {
                entries.remove(i);
                break;
            }
        }
        entries.add(0, new Entry(url, title));
        if (entries.size() > MAX_ENTRIES) {
            entries.remove(MAX_ENTRIES);
        }
    }

    public void save(Context context) {
        SharedPreferences.Editor editor = MSDictApp.getHistoryPreferences(context).edit().clear();
        editor.putInt("count", entries.size());
        for (int i = 0; i < entries.size(); i++) {
            editor.putString("url" + i, entries.get(i).url);
            editor.putString("title" + i, entries.get(i).word);
        }
        editor.apply();
    }

    public void clear() {
        entries.clear();
    }

    public int size() {
        return entries.size();
    }

    public Entry getEntry(int index) {
        return entries.get(index);
    }
}

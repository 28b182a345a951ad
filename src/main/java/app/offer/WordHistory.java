package app.offer;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The day's counts of the article bottom bar: pages read, and words looked up (the free-word
 * counter's words, see ReadingStats). ReadingStats.updateStats starts both again each day.
 */
public abstract class WordHistory {

    public static int getPageCount(Context context) {
        return ReadingStats.getPrefs(context).getInt(ReadingStats.KEY_PAGES, 0);
    }

    public static int getWordCount(Context context) {
        return ReadingStats.getWordCount(context);
    }

    /**
     * Counts the page turned to, unless it was reopened from the history.
     */
    public static void updateCounter(Context context, boolean fromHistory) {
        if (!fromHistory) {
            SharedPreferences prefs = ReadingStats.getPrefs(context);
            prefs.edit().putInt(ReadingStats.KEY_PAGES, prefs.getInt(ReadingStats.KEY_PAGES, 0) + 1).apply();
        }
    }

    public static void setFromHistory(Context context, boolean fromHistory) {
        updateCounter(context, fromHistory);
    }
}

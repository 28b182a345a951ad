package app.offer;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import app.flavor.FeatureFlags;
import app.flavor.RemoteConfig;
import app.startup.InstallDays;
import app.util.TimeUtils;

import com.fenlerel.msdict.viewer.MSDictApp;

/**
 * The free-word counter. Every distinct word (or article url) read is recorded for the day, in
 * order; the first getLimit() of them are free. While the counter is on (remote config
 * limit_words_use) and the user is not premium, a word recorded past the limit is blocked
 * (isInHistory): the caller records the word first, then asks. The day's limit is
 * free_words_before_change_day until article_change_day days after install, then
 * free_words_after_change_day.
 */
public abstract class ReadingStats {
    private static final String PREFS_NAME = "reading_stats";
    private static final String KEY_DAY = "day";
    private static final String KEY_WORDS = "words";
    static final String KEY_PAGES = "pages";

    static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // Kept as a JSON array of strings
    private static List<String> getWords(Context context) {
        List<String> words = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(getPrefs(context).getString(KEY_WORDS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                words.add(array.getString(i));
            }
        } catch (JSONException e) {
            // an unreadable list counts as empty
        }
        return words;
    }

    static int getWordCount(Context context) {
        return getWords(context).size();
    }

    private static int getLimit(Context context) {
        if (InstallDays.getDaysSinceInstall(context) < RemoteConfig.getArticleChangeDay()) {
            return RemoteConfig.getFreeWordsBeforeChangeDay();
        }
        return RemoteConfig.getFreeWordsAfterChangeDay();
    }

    private static boolean isLimited(Context context) {
        return FeatureFlags.isWordCounterEnabled() && !MSDictApp.isPremium(context);
    }

    /**
     * The day's free words not yet read.
     */
    public static int getFreeWordsLeft(Context context) {
        return Math.max(0, getLimit(context) - getWordCount(context));
    }

    /**
     * True when the word is over the day's free words: it must not be shown.
     */
    public static boolean isInHistory(Context context, String word) {
        return isLimited(context) && getWords(context).indexOf(word) >= getLimit(context);
    }

    public static void addToHistory(Context context, String word) {
        if (TextUtils.isEmpty(word)) {
            return;
        }
        List<String> words = getWords(context);
        if (!words.contains(word)) {
            words.add(word);
            getPrefs(context).edit().putString(KEY_WORDS, new JSONArray(words).toString()).apply();
        }
    }

    public static boolean isHistoryEmpty(Context context) {
        return getWords(context).isEmpty();
    }

    public static void addWord(Context context, String word) {
        addToHistory(context, word);
    }

    public static boolean hasWord(Context context, String word) {
        return isInHistory(context, word);
    }

    /**
     * Starts the counts of a new day. While an article screen is in front (reading), the new day
     * waits until the reader leaves it.
     */
    public static void updateStats(Context context, boolean reading) {
        SharedPreferences prefs = getPrefs(context);
        int today = TimeUtils.getTodayIndex();
        if (!prefs.contains(KEY_DAY)) {
            prefs.edit().putInt(KEY_DAY, today).apply();
        } else if (prefs.getInt(KEY_DAY, today) != today && !reading) {
            prefs.edit().putInt(KEY_DAY, today).remove(KEY_WORDS).remove(KEY_PAGES).apply();
        }
    }
}

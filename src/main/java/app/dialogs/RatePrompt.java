/*
 * Decides when to offer the rating dialog, keeping its state in the default shared preferences.
 * That state is a launch counter, the first-launch time, the last seen version code, an opt-out
 * flag and a shown-once flag. Each shouldShowRateDialog call counts a launch and, on a version
 * change, restarts the waiting period and clears the opt-out. The prompt becomes due after a first
 * or repeat number of days from FeatureFlags, chosen by the shown-once flag, and only for a
 * matching edition.
 */
package app.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.flavor.FeatureFlags;

public abstract class RatePrompt {

    /**
     * Cached on first use from whichever context is passed; contexts passed later are not used.
     */
    private static SharedPreferences prefs;

    /**
     * @return true if it should display rate dialog
     */
    public static boolean shouldShowRateDialog(Context context,
                                               int version,
                                               String showerEdition,
                                               boolean isPremium)
    {
        // The opt-out check returns before any counter is updated.
        if ((getPrefs(context).getBoolean("dontshowagain", false)))
            return false;
        // prefs is non-null here because getPrefs ran on the line above.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("launch_count",
                getPrefs(context).getLong("launch_count", 0) + 1);

        // Get record of first launch
        Long firstLaunch = getPrefs(context).getLong("date_firstlaunch", 0);
        // Zero means no first launch was recorded, so the current time is used and stored.
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", firstLaunch);
        }

        int versionCode = getPrefs(context).getInt("savedVersionCode", 0);
        // A new version code restarts the wait from now and clears the opt-out, so a user who
        // declined is asked again after an update. The first run also takes this path, because the
        // stored code defaults to 0, unless version itself is 0.
        if (versionCode != version) {
            editor.putInt("savedVersionCode", version);
            firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", firstLaunch);
            editor.putBoolean("dontshowagain", false);
        }

        editor.commit();

        // The edition is checked only after the counters are saved, so launches are counted even
        // for editions never prompted.
        return isDueForPrompt(context, firstLaunch) && matchesEdition(showerEdition, isPremium);
    }

    public static void disableRatePrompts(Context context) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putBoolean("dontshowagain", true);
        editor.commit();
    }


    /**
     * The shown-once flag that markShownOnce sets picks between the first and repeat intervals.
     */
    public static int getDaysUntilPrompt(Context context) {

        if (!isShownOnce(context)) {
            // If the prompt was not shown once before
            return FeatureFlags.getRateFirstPromptDays();
        } else {
            // If the prompt was shown once before
            return  FeatureFlags.getRateRepeatPromptDays();
        }
    }

    private static SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return prefs;
    }

    /**
     * today holds today's day number and dueDay the day the prompt becomes due, both
     * on UTC day boundaries. Example: first launch on day 19000 with 7 days configured is due from
     * day 19007.
     */
    private static boolean isDueForPrompt(Context context, Long firstLaunch) {
        // Prompt only once the configured number of days since first launch has passed
        int today =
                (int) (System.currentTimeMillis() / (1000 * 60 * 60 * 24));
        int dueDay = (int) (firstLaunch / (1000 * 60 * 60 * 24)
                + getDaysUntilPrompt(context));
        // With 0 days configured, dueDay equals the launch day, so the prompt is due on that same
        // day.
        return today >= dueDay && firstLaunch > 0;
    }

    public static boolean isShownOnce(Context context) {
        return getPrefs(context).getBoolean("rate_show_once", false);
    }

    /**
     * Restarts the waiting period without touching the launch count, version code or opt-out.
     */
    public static void resetFirstLaunch(Context context) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putLong("date_firstlaunch", System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Writes only on the first call; later calls just read the flag.
     */
    public static void markShownOnce(Context context) {
        if (!isShownOnce(context)) {
            SharedPreferences.Editor editor = getPrefs(context).edit();
            editor.putBoolean("rate_show_once", true);
            editor.commit();
        }
    }


    /**
     * Unknown edition strings return false. A null showerEdition throws NullPointerException,
     * since a switch on a String calls its hashCode.
     */
    public static boolean matchesEdition(String showerEdition,
                                         boolean isPremium) {
        switch (showerEdition) {
            case "none":
                return false;
            case "all":
                return true;
            case "premium":
                return isPremium;
            case "free":
                return !isPremium;
            default:
                return false;
        }
    }


}

package app.startup;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.TimeUtils;

/**
 * The day of the first launch (days since the epoch, as TimeUtils counts them), kept in
 * SharedPreferences, and the days counted from it.
 */
public abstract class InstallDays {
    private static final String PREFS_NAME = "install_days";
    private static final String KEY_INSTALL_DAY = "install-day";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores today as the install day on the first call; later calls keep the stored day.
     */
    public static void record(Context context) {
        SharedPreferences prefs = getPrefs(context);
        if (!prefs.contains(KEY_INSTALL_DAY)) {
            prefs.edit().putInt(KEY_INSTALL_DAY, TimeUtils.getCurrentDay()).apply();
        }
    }

    public static void recordInstallDay(Context context) {
        record(context);
    }

    public static void init(Context context) {
        record(context);
    }

    public static void initialize(Context context) {
        record(context);
    }

    public static void update(Context context) {
        record(context);
    }

    public static void refresh(Context context) {
        record(context);
    }

    /**
     * Today while no day is recorded yet.
     */
    public static int getInstallDay(Context context) {
        return getPrefs(context).getInt(KEY_INSTALL_DAY, TimeUtils.getCurrentDay());
    }

    /**
     * 0 on the install day, 1 the day after.
     */
    public static int getDaysSinceInstall(Context context) {
        return TimeUtils.getCurrentDay() - getInstallDay(context);
    }

    public static int getDays(Context context) {
        return getDaysSinceInstall(context);
    }

    public static boolean isInstalledToday(Context context) {
        return getDaysSinceInstall(context) == 0;
    }
}

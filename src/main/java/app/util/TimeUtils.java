package app.util;

import android.content.Context;
import android.content.pm.PackageManager;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import app.context.BaseApplication;
import app.prefs.PrefsStore;

public abstract class TimeUtils {

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance; Locale.US keeps
     * digits and day names fixed.
     */
    public static final ThreadLocal isoDateFormat = new ThreadLocal() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        }
    };
    public static final ThreadLocal dayNameFormat = new ThreadLocal() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("EEE", Locale.US);
        }
    };
    public static final ThreadLocal dateTimeFormat = new ThreadLocal() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        }
    };

    public static Long offsetTime = null;

    /**
     * Returns the time stored under {@code key} by {@link #storeDelay(String, long)}.
     *
     * @return the stored time, or 0 if none
     */
    public static long getStoredTime(String key) {
        // Gives 0 for a missing key, so isExpired is then true.
        long limit = PrefsStore.open("com.fenlerel.office.timesettings")
                .getLong(key, 0);
        return limit;
    }

    /**
     * Store a future time according to the provided delay.
     */
    public static void storeDelay(String key, long delay) {
        // Stores an absolute deadline; a delay of 3,600,000 ms stores now plus one hour.
        long limit = System.currentTimeMillis() + delay;
        PrefsStore.putLong("com.fenlerel.office.timesettings", key, limit);
    }

    /**
     * Returns true if the locally stored time indicated by {@code key} has passed
     */
    public static boolean isExpired(String key) {
        // Strictly less: a stored time equal to now is not yet expired.
        return getStoredTime(key) < System.currentTimeMillis();
    }

    // ISO 8601 duration pattern (years, weeks, days)
    private static final Pattern durationPattern = Pattern.compile("^P((\\d)*Y)?((\\d)*W)?((\\d)*D)?");

    private static final long DAY_MILLIS = 86400000L;

    /**
     * Number of the local calendar day of the given time, counted from 1970-01-01 (day 0): any
     * time on 2022-01-08 gives 19000.
     */
    public static int getDayIndex(long time) {
        return (int) ((time + TimeZone.getDefault().getOffset(time)) / DAY_MILLIS);
    }

    public static int getTodayIndex() {
        return getDayIndex(System.currentTimeMillis());
    }

    public static int getCurrentDay() {
        return getTodayIndex();
    }

    public static int currentDay() {
        return getTodayIndex();
    }

    /**
     * Counted in days, like the offer periods it is compared with.
     */
    public static int getCurrentTime() {
        return getTodayIndex();
    }

    /**
     * The day the package was first installed on this device; today if the package manager does
     * not know it.
     */
    public static int getInstallDay() {
        Context context = BaseApplication.getInstance();
        try {
            return getDayIndex(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).firstInstallTime);
        } catch (PackageManager.NameNotFoundException e) {
            return getTodayIndex();
        }
    }
}

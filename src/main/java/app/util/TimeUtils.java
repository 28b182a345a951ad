package app.util;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Pattern;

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

}

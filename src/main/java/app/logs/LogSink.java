package app.logs;

import android.util.Log;

/**
 * The app's log writer. Every line goes to android.util.Log with the level, tag and text it is
 * given. The static fields are one shared instance under the names its callers use.
 */
public class LogSink {
    private static final String TAG = "LogSink";

    public static final LogSink instance = new LogSink();
    public static final LogSink INSTANCE = instance;
    public static final LogSink logger = instance;
    public static final LogSink writer = instance;
    public static final LogSink sink = instance;

    /**
     * Verbose logging is on when the LogSink tag is loggable at DEBUG level
     * (adb shell setprop log.tag.LogSink DEBUG).
     */
    public boolean isEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public void log(int level, String tag, String msg) {
        Log.println(level, tag, String.valueOf(msg));
    }

    public void write(int level, String tag, String msg) {
        log(level, tag, msg);
    }

    public void log(String tag, String msg) {
        log(Log.DEBUG, tag, msg);
    }

    public void debug(String tag, String msg) {
        log(Log.DEBUG, tag, msg);
    }

    /**
     * Writes the throwable with its stack trace when enabled is true; otherwise nothing.
     */
    public void log(int level, String tag, Throwable t, boolean enabled) {
        if (enabled)
            log(level, tag, Log.getStackTraceString(t));
    }

    public void error(int level, String tag, String msg, Throwable t) {
        log(level, tag, msg + '\n' + Log.getStackTraceString(t));
    }

    public void writeError(int level, String tag, String msg, Throwable t) {
        error(level, tag, msg, t);
    }

    public void logWithThrowable(int level, String tag, String msg, Throwable t) {
        error(level, tag, msg, t);
    }

    public void warning(int level, String tag, Throwable t) {
        log(level, tag, Log.getStackTraceString(t));
    }

    public void logException(String tag, Throwable t) {
        error(Log.ERROR, tag, String.valueOf(t.getMessage()), t);
    }

    /**
     * Trace lines are written only while verbose logging is on.
     */
    public void wtfTrace(String tag, String msg) {
        if (isEnabled())
            log(Log.DEBUG, tag, msg);
    }
}

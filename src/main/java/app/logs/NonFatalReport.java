package app.logs;

import android.util.Log;

/**
 * Non-fatal error reports. There is no crash-report service in this app, so a report is written
 * to the log with its stack trace.
 */
public abstract class NonFatalReport {

    public static void report(Error error) {
        LogSink.instance.error(Log.ERROR, "NonFatal", String.valueOf(error.getMessage()), error);
    }
}

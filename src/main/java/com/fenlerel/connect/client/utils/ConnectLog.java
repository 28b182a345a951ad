/*
 * Writes one debug line with the arguments joined by tabs, then writes each Throwable argument
 * again as its own error entry carrying the throwable. Whether anything is written is decided
 * once, when the class loads.
 */
package com.fenlerel.connect.client.utils;

import android.util.Log;

import app.context.BaseApplication;
import app.logs.LogFlag;
import app.logs.LogSink;

import java.util.ArrayList;
import java.util.List;

public abstract class ConnectLog {
    private static final boolean logEnabled =
            BaseApplication.isLoggingEnabled() || LogFlag.FENLEREL_CONNECT_LOGS.enabled;

    public static void log(Object... args) {
        if (logEnabled) {
            StringBuilder sb = new StringBuilder();
            List<Throwable> th = new ArrayList<Throwable>();
            for (Object s : args) {
                if (s instanceof Throwable) {
                    th.add((Throwable) s);
                }

                // For log("failed", e) the line is "failed", a tab and e.toString(), followed by
                // one error entry for e.
                sb.append(sb.length() == 0 ? "" : "\t").append(s);
            }

            LogSink.logger.write(
                    Log.DEBUG, "AcmeConnect", sb.toString());

            for (Throwable e : th) {
                LogSink.logger.writeError(
                        Log.ERROR, "AcmeConnect", e.getMessage(), e);
            }
        }
    }
}

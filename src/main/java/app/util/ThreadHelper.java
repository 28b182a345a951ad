package app.util;

import android.os.SystemClock;

import app.context.BaseApplication;

/**
 * Posts work to the main thread, tagged with its owner as the message token.
 */
public class ThreadHelper {
    public static final ThreadHelper instance = new ThreadHelper();

    public void post(Object owner, Runnable runnable) {
        BaseApplication.mainHandler.postAtTime(runnable, owner, SystemClock.uptimeMillis());
    }
}

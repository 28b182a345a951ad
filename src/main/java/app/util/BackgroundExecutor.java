package app.util;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

import app.context.BaseApplication;

/**
 * Where callbacks and jobs run: EXECUTOR is the pool for work off the main thread; execute and
 * runSafely run callbacks on the main thread.
 */
public abstract class BackgroundExecutor {
    public static final Executor EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;

    /**
     * Runs the callback on the main thread: at once when called there, otherwise posted to
     * mainHandler. A null callback is skipped.
     */
    public static void execute(Runnable runnable) {
        if (runnable == null)
            return;

        if (ThreadUtils.isMainThread())
            runnable.run();
        else
            BaseApplication.mainHandler.post(runnable);
    }

    /**
     * Runs the task now. A null task is skipped, and anything it throws is reported instead of
     * passed on.
     */
    public static void runSafely(Runnable runnable) {
        if (runnable == null)
            return;

        try {
            runnable.run();
        } catch (Throwable e) {
            Assert.checkThrowable(e);
        }
    }
}

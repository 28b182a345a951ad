/*
 * Central assertion handling: every public check and fail method funnels into handleAssert. On
 * failure it may send a non-fatal report when the build is recent, then logs an AssertError, and
 * in test mode it either throws, crashes the process or posts a notification. The static flags
 * fixed at class load (test runner present, test mode, crash on failure, non-fatal reporting)
 * decide which of these paths run. AssertError drops the leading stack frames that belong to this
 * class, so its first frame names the calling code. Both toString and the test notification rely
 * on that frame.
 */
package app.util;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Debug;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Arrays;
import java.util.Collections;

import app.context.BaseApplication;
import app.auth2.FeatureFlags;
import app.logs.LogSink;
import app.logs.NonFatalReport;

/**
 * Assert utility functions: assertion checks with logging, non-fatal reporting
 * and test mode notifications.
 */
public abstract class Assert {
    /**
     * Computed at class load before the flags below, which read it, so it must stay declared
     * first.
     */
    public static final boolean isTestRunner = isTestRunnerPresent();
    public static final boolean testMode = isTestRunner || FeatureFlags.testModeForced;

    /** Should WTFs crash the app? (depends on {@link #testMode}) */
    public static final boolean crashOnFailure =
            (isTestRunner || FeatureFlags.isEnabled("test-mode-crashes")) && ! ActivityManager.isUserAMonkey();

    /**
     * True in test mode or when app logging is on; handleAssert passes it to the log writer and
     * only goes past logging when this or testMode holds.
     */
    public static final boolean reportNonFatal = testMode || BaseApplication.isLoggingEnabled();

    /**
     * Per-thread switch written by setThrownOverride; a non-null value lets handleAssert throw the
     * error on that thread under the test runner.
     */
    private static final ThreadLocal thrownOverride = new ThreadLocal();

    /**
     * Read and written only inside the synchronized ensureTestChannel.
     */
    private static boolean channelCreated;
    /**
     * Keeps the first error recorded under the test runner; later ones are dropped.
     */
    private static Error firstAssertError = null;
    /**
     * Volatile so a value written on one thread is seen by handleAssert running on others.
     */
    private static volatile boolean breakOnAssert;

    private static synchronized void ensureTestChannel() {
        if (channelCreated) {
            return;
        }
        // Set before the channel is created, so creation is attempted at most once even if that
        // call throws.
        channelCreated = true;

        // Same condition under which handleAssert posts test notifications, so the channel is
        // created only when it will be used.
        if (testMode && ! crashOnFailure) {
            NotificationManager nm = (NotificationManager) BaseApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannels(Collections.singletonList(
                    new NotificationChannel("test_mode_channel", "TEST MODE", NotificationManager.IMPORTANCE_HIGH)));
        }
    }

    /**
     * True whenever the runner class can be loaded; a ClassNotFoundException gives false.
     */
    private static boolean isTestRunnerPresent() {
        boolean result;
        try {
            // Detects the AndroidX test runner on the class path
            Class.forName("androidx.test.runner.AndroidJUnitRunner");
            result = true;
        } catch (ClassNotFoundException ignored) {
            result = false;
        }
        return result;
    }

    static String describeApp() {
        return appDescription();
    }

    private static String appDescription() {
        return "!?";
    }

    /////////////////////////////////////////////////////////////////////////////////
    // Regular (fatal) assertions
    /////////////////////////////////////////////////////////////////////////////////

    /**
     * @see #fail()
     * @see #failWithMessage(Object)
     * @see #check(boolean)
     * @see #checkWithMessage(boolean, Object)
     * @see #checkThrowable(Throwable)
     */
    public static boolean assertTrue(boolean ok) {
        return !handleAssert(!ok, false, null, null);
    }

    /**
     * @see #fail()
     * @see #failWithMessage(Object)
     * @see #assertTrue(boolean)
     * @see #checkWithMessage(boolean, Object)
     * @see #checkThrowable(Throwable)
     */
    public static boolean check(boolean ok) {
        // Returns ok unchanged; false means the failure has already gone through reporting and
        // logging.
        return handleAssert(ok, false, null, null);
    }

    /**
     * @see #fail()
     * @see #failWithMessage(Object)
     * @see #assertTrue(boolean)
     * @see #check(boolean)
     * @see #checkThrowable(Throwable)
     */
    public static boolean checkWithMessage(boolean ok, Object param) {
        return handleAssert(ok, false, null, param);
    }

    /**
     * @see #failNonFatal()
     * @see #failNonFatalWithMessage(Object)
     * @see #checkNonFatalWithMessage(boolean, Object)
     * @see #checkNonFatalThrowable(Throwable)
     */
    public static boolean checkNonFatal(boolean ok) {
        // nonFatal set to true sends the report on recent builds even when the reportassrt log tag
        // is off.
        return handleAssert(ok, true, null, null);
    }

    /**
     * @see #failNonFatal()
     * @see #failNonFatalWithMessage(Object)
     * @see #checkNonFatal(boolean)
     * @see #checkNonFatalThrowable(Throwable)
     */
    public static boolean checkNonFatalWithMessage(boolean ok, Object param) {
        return handleAssert(ok, true, null, param);
    }

    /**
     * @see #failNonFatalWithMessage(Object)
     * @see #checkNonFatal(boolean)
     * @see #checkNonFatalWithMessage(boolean, Object)
     * @see #checkNonFatalThrowable(Throwable)
     */
    public static void failNonFatal() {
        handleAssert(false, true, null, null);
    }

    /**
     * @see #failNonFatal()
     * @see #checkNonFatal(boolean)
     * @see #checkNonFatalWithMessage(boolean, Object)
     * @see #checkNonFatalThrowable(Throwable)
     */
    public static void failNonFatalWithMessage(Object param) {
        handleAssert(false, true, null, param);
    }

    /**
     * @see #failWithMessage(Object)
     * @see #check(boolean)
     * @see #checkWithMessage(boolean, Object)
     * @see #checkThrowable(Throwable)
     */
    public static void fail() {
        handleAssert(false, false, null, null);
    }

    /**
     * @see #check(boolean)
     * @see #checkWithMessage(boolean, Object)
     * @see #checkThrowable(Throwable)
     */
    public static void failWithMessage(Object param) {
        handleAssert(false, false, null, param);
    }

    /**
     * @see #fail()
     * @see #check(boolean)
     */
    public static boolean checkThrowable(Throwable throwable) {
        // A null throwable counts as success; a non-null one is handled as a fatal failure with it
        // as cause, and the method then returns true, so the result tells whether a throwable was
        // given.
        return !handleAssert(throwable == null, false, throwable, null);
    }

    /**
     * Checks that the given thread (see account.session.ThreadGuard) is not the main thread.
     */
    public static boolean assertThread(Thread thread) {
        // Fails through check, the fatal path, when given the main looper's thread.
        return check(thread != Looper.getMainLooper().getThread());
    }

    /**
     * @see #failNonFatal()
     * @see #failNonFatalWithMessage(Object)
     * @see #checkNonFatal(boolean)
     * @see #checkNonFatalWithMessage(boolean, Object)
     */
    public static boolean checkNonFatalThrowable(Throwable throwable) {
        return !handleAssert(throwable == null, true, throwable, null);
    }

    /**
     * @return {@code ok}
     */
    private static boolean handleAssert(boolean ok, boolean nonFatal, Throwable cause, Object param) {
        if (! ok) {
            // The non-short-circuit | and & evaluate every operand. A report goes out only on
            // builds within 45 days, and then for non-fatal calls or when the reportassrt tag is
            // on. Example: a fatal check on a recent build with the tag off is logged but not
            // reported.
            if ((BaseApplication.isLogTagEnabled("reportassrt") | nonFatal) & isRecentBuild()) {
                // This copy carries no props, unlike the one logged below.
                NonFatalReport.report(createAssertError(param, cause, false, false));
            }

            // props set to true attaches the app description, or <failed> if building it throws.
            Error error = createAssertError(param, cause, true, false);
            LogSink.writer.log(Log.ERROR, "MS-ASSERT", error, reportNonFatal);

            if (reportNonFatal || testMode) {
                // Throwing is possible only under the test runner with breakOnAssert set and no
                // debugger attached; any other test-mode case goes on to crash or notify.
                if (isTestRunner && breakOnAssert && ! Debug.isDebuggerConnected()) {
                    // Test mode
                    recordFirstError(error);

                    // Throw only when requested via setThrownOverride
                    if (thrownOverride.get() != null) {
                        // Thrown only on a thread that has called setThrownOverride(true).
                        throw error;
                    }
                } else if (testMode) {
                    if (crashOnFailure) {
                        crashProcess(error);
                    } else {
                        showTestNotification(error, param);
                    }
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Passes the error to the default uncaught exception handler, then exits the process.
     */
    private static void crashProcess(Throwable error) {
        // The default handler gets the error first; System.exit then ends the process with status
        // 99 even if the handler returned.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        if (handler != null) {
            handler.uncaughtException(Thread.currentThread(), error);
        }
        System.exit(99);
    }

    private static Error createAssertError(Object param, Throwable cause, boolean props, boolean nonFatal) {
        // The last argument only picks the Non-Fatal form of AssertError.toString; both calls in
        // handleAssert pass false.
        return new AssertError(stringify(param), props ? appInfoOrFallback() : null, nonFatal, cause);
    }

    private static String appInfoOrFallback() {
        try {
            return "app = " + appDescription();
        } catch (Throwable t) {
            LogSink.writer.error(Log.ERROR, "MS-ASSERT", "", t);
            return "<failed>";
        }
    }

    public static Error createAssertionError() {
        // Goes through the fatal path first, then returns a plain AssertionError the caller can
        // throw.
        handleAssert(false, false, null, null);
        return new AssertionError();
    }

    private static String stringify(Object param) {
        // A null param becomes an empty message, which AssertError.toString leaves out.
        return param != null ? "" + param : "";
    }

    /**
     * Synchronized so two concurrent failures cannot both see null; the first one stays.
     */
    private static synchronized void recordFirstError(Error error) {
        if (firstAssertError == null) {
            firstAssertError = error;
        }
    }

    public static void setThrownOverride(boolean enabled) {
        // Stored for the calling thread only; any non-null value enables the throw in
        // handleAssert.
        thrownOverride.set(enabled ? "yes" : null);
    }

    private static void showTestNotification(Throwable error, Object param) {
        ensureTestChannel();

        String title;
        String msg;
        // For an AssertError this is the trimmed stack, so the frame is the code that called into
        // Assert.
        StackTraceElement errElem = error.getStackTrace()[0];
        String className = errElem.getClassName();
        // Keeps the simple class name; with no dot, or a dot at index 0, the name stays whole.
        int ixDot = className.lastIndexOf('.');
        if (ixDot > 0) {
            className = className.substring(ixDot + 1);
        }

        title = "WTF:  " + className.replace('$', '.') + "  " + errElem.getLineNumber();
        msg = errElem.getMethodName() + "()";
        if (param != null) {
            msg += "  " + param;
        }

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(BaseApplication.getInstance(), "test_mode_channel")
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
        builder.setSmallIcon(android.R.drawable.stat_notify_error);
        builder.setColor(0xFF0000);
        NotificationManager nm = (NotificationManager) BaseApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id, so each new test notification replaces the one shown before.
        nm.notify(666999, builder.build());
    }

    /////////////////////////////////////////////////////////////////////////////////
    // Specific checks
    /////////////////////////////////////////////////////////////////////////////////

    /**
     * @return true if the current build looks recent, i.e. less than 45 days old
     */
    public static boolean isRecentBuild() {
        return isBuildWithinDays(45);
    }

    /**
     * @return true if the current build looks within {@code n} days, i.e. less than {@code n} days old
     */
    public static boolean isBuildWithinDays(int n) {
        long tsStart = 1717718400000L; // 2024-06-07 in millis

        // Example: n = 45 gives 45 × 86,400,000 = 3,888,000,000 ms; the build counts as recent
        // while no more than that has passed since the fixed start time.
        long tsDays = DateUtils.DAY_IN_MILLIS * n;
        return System.currentTimeMillis() - tsStart <= tsDays;
    }

    /////////////////////////////////////////////////////////////////////////////////
    // Logging
    /////////////////////////////////////////////////////////////////////////////////

    // Logs the throwable only when non-fatal reporting is on
    public static void logDebug(Throwable t) {
        if (! reportNonFatal) {
            return;
        }

        LogSink.writer.warning(Log.WARN, "MS-DEBUG", t);
    }

    /////////////////////////////////////////////////////////////////////////////////
    // Testing
    /////////////////////////////////////////////////////////////////////////////////

    /**
     * A custom error class that carries extra props and a trimmed stack trace.
     */
    public static class AssertError extends Error  {
        /**
         * App description or null; toString prints it on a separate props line.
         */
        private final String props;
        /**
         * Selects the Non-Fatal form of toString.
         */
        private final boolean nonFatal;
        /**
         * Filled on the first getStackTrace call and returned unchanged afterwards.
         */
        private StackTraceElement[] trimmedStack;

        @Override
        public StackTraceElement[] getStackTrace() {
            if (trimmedStack != null) {
                return trimmedStack;
            }

            StackTraceElement[] res = super.getStackTrace();
            int firstOk;
            for (firstOk = 0; firstOk < res.length; ++firstOk) {
                // Nested classes such as AssertError share Assert's name as a prefix, so every
                // leading frame from this class is skipped and the first remaining frame is the
                // caller.
                if (! res[firstOk].getClassName().startsWith(Assert.class.getName())) {
                    break;
                }
            }

            trimmedStack = Arrays.copyOfRange(res, firstOk, res.length);

            // Modify first line, and include message
            String msg = getMessage();
            // The file name gets the message hash appended, as in Foo.java__<hash>__, so failures
            // on the same line with different messages have different first frames; a null message
            // gives __null__.
            trimmedStack[0] = new StackTraceElement(
                    trimmedStack[0].getClassName(),
                    trimmedStack[0].getMethodName(),
                    trimmedStack[0].getFileName() + "__" +
                            (msg != null ? msg.hashCode() : null) + "__",
                            trimmedStack[0].getLineNumber());
            return trimmedStack;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            if (nonFatal) {
                sb.append("Non-Fatal " + describeApp());
            } else {
                // Fatal errors created outside test mode carry this prefix.
                if (! testMode) {
                    sb.append("[ Test Mode OFF ] ");
                }

                sb.append("Assert Error " + describeApp());
                // Under the test runner the trimmed first frame is added, naming the calling
                // class, method and line.
                if (isTestRunner) {
                    sb.append(" ").append(getStackTrace()[0]);
                }
            }

            String msg = getMessage();
            // Null and empty messages both leave out the colon part.
            if (! TextUtils.isEmpty(msg)) {
                sb.append(": ").append(msg);
            }
            if (props != null) {
                sb.append("\n").append("props: [").append(props).append("]");
            }

            return sb.toString();
        }

        /**
         * Private, so instances come only from createAssertError.
         */
        private AssertError(String message, String props, boolean nonFatal, Throwable cause) {
            super(message, cause);
            this.props = props;
            this.nonFatal = nonFatal;
        }
    }
}

package app.context;

import android.util.Log;

import java.util.Locale;

import app.logs.LogSink;
import app.logs.LogFlag;

public abstract class TraceUtils {
    private static double startNanos;
    private static double lastNanos;

    /**
     * Index 0 is this method. Index 3 is the caller of trace() only on the path caller, trace,
     * traceMessage; traceStart or a direct traceMessage call shifts it.
     */
    private static CallSite getCallerInfo(int callerIndex) {
        CallSite cs = new CallSite();

        StackTraceElement caller = new Throwable().getStackTrace()[callerIndex];

        String className = caller.getClassName();
        int lastDot = className.lastIndexOf('.');
        // Strips the package, so "a.b.Foo" becomes "Foo".
        if (lastDot > 0)
            className = className.substring(lastDot + 1);

        cs.className = className;
        cs.lineNumber = caller.getLineNumber();
        cs.methodName = caller.getMethodName();

        return cs;
    }

    /**
     * Starts the clock that the elapsed column of later traces counts from.
     */
    public static synchronized void begin() {
        startNanos = lastNanos = System.nanoTime();
    }

    public static void traceStart() {
        trace("start");
    }

    public static void trace(String msg) {
        traceMessage(msg);
    }

    /**
     * Synchronized so concurrent traces do not interleave lastNanos updates. Deltas are
     * nanoseconds divided by 1e6; for example, 2,500,000 ns prints as 2.500 ms.
     */
    public synchronized static void traceMessage(String message) {
        if (!LogFlag.TRACE_UTILS_LOGS.enabled)
            return;

        String invoker = getCallerInfo(3).className + "." + getCallerInfo(3).methodName;

        double now = System.nanoTime();
        double delta = now - lastNanos;
        double elapsed = now - startNanos;

        String x = String.format(Locale.ROOT, "%d  %4d  %-70s - %9.3f  %9.3f  ms\n", Thread.currentThread().getId(), getCallerInfo(3).lineNumber, invoker + "  " + message, delta / 1000000.0, elapsed / 1000000.0);

        lastNanos = now;

        LogSink.instance.log(Log.DEBUG, "TRACE", x);
    }

    private static class CallSite {
        public String className;
        public int lineNumber;
        public String methodName;
    }
}

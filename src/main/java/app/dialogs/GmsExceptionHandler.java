/*
 * Filters uncaught exceptions before the previous default handler sees them. A crash is swallowed
 * only when it happens off the thread that loaded this class and its stack trace matches one of
 * the frame patterns in isKnownGmsCrash. Every other crash is passed on unchanged.
 */
package app.dialogs;

/**
 * A class used to catch application crashes that occur within Google Play Services code.
 */
public class GmsExceptionHandler implements Thread.UncaughtExceptionHandler
{
    /**
     * Captured when the class is initialised; if it is null, no crash is forwarded at all.
     */
    private static final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * The thread that initialises the class counts as the main thread, and crashes there are never
     * ignored.
     */
    private static final long mainThreadId = Thread.currentThread().getId();

    // Classes from Google Play Services which should be ignored in the stack trace
    // if we experience a crash.
    private static final String[] ignoredClassNames =
    {
        "com.google.android.gms.common.internal.zzbs.zza",
        "com.google.android.gms.common.internal.hi.J",
        "com.google.android.gms.internal.zzeb.zzb",
        "com.google.android.gms.common.internal.li.J"
    };

    private static boolean isKnownGmsCrash(StackTraceElement[] stackTrace)
    {
        boolean ret = false;
        if (stackTrace[0].toString().contains(ignoredClassNames[0]))
            ret = true;

        if (stackTrace[0].toString().contains(ignoredClassNames[1]))
            ret = true;

        // This pattern needs three frames: two Parcel.readException frames on top, then the third
        // listed class.
        if (stackTrace.length > 2)
        {
            if (stackTrace[0].toString().contains("android.os.Parcel.readException") &&
                stackTrace[1].toString().contains("android.os.Parcel.readException") &&
                stackTrace[2].toString().contains(ignoredClassNames[2]))
            {
                ret = true;
            }
        }

        if (stackTrace[0].toString().contains(ignoredClassNames[3]))
            ret = true;

        return ret;
    }

    private static boolean isIgnorable(Thread thread, Throwable ex, long mainThreadId)
    {
        return ex != null &&
               thread.getId() != mainThreadId &&
               ex.getStackTrace() != null &&
               ex.getStackTrace().length > 0 &&
               isKnownGmsCrash(ex.getStackTrace());
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex)
    {
        // Ignored crashes end here, so the thread dies without the default handler's handling.
        if (defaultHandler != null && !isIgnorable(thread, ex, mainThreadId))
            defaultHandler.uncaughtException(thread, ex);
    }
}

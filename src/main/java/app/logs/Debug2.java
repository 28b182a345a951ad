/*
 * Static debug helpers. Assertions are checked only while enabled. Console printing needs both
 * enabled and verbose. The log, logEvent and report methods send their text to LogSink at debug,
 * info and error level, whatever the switches are set to.
 */
package app.logs;

import android.util.Log;

public abstract class Debug2 {
  public static boolean enabled = true;
  private static boolean verbose = true;

  public static final void assertTrue(boolean cond) {
    if (!enabled)
      return;
    if (!cond) {
      // fail gets the message first, and the AssertionError is then thrown whatever fail does.
      fail("Assertion failed!");
      throw new AssertionError();
    }
  }

  public static void fail(String msg) {
  }

  public static void reset() {
  }

  public static final void setEnabled(boolean on) {
    enabled = on;
    reset();
  }

  public static void print(String prefix, String message) {
    if (!enabled || !verbose)
      return;
    System.out.println(prefix + message);
  }

  public static void log(String msg) {
    LogSink.instance.log(Log.DEBUG, "Debug", msg);
  }

  public static void logEvent(String event) {
    LogSink.instance.log(Log.INFO, "Event", event);
  }

  /**
   * Puts the text in the log ahead of a non-fatal report.
   */
  public static void report(String msg) {
    LogSink.instance.log(Log.ERROR, "Report", msg);
  }

}

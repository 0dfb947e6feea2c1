/*
 * Sends debug messages both to the Android log and to an in-memory text buffer that can be read
 * back as one string. This happens only while the user debug mode flag in PluginFunctions is set;
 * with it off, every logging call does nothing. The buffer and a stored Throwable are static state
 * shared by all callers until clearDebuginfo resets both.
 */
package de.bratano.tcplugins.usbstick;

import android.util.Log;

public class DbgLog {

  private static StringBuffer debuginfolog = new StringBuffer();
  private static Throwable exception = null;

  public static boolean isActive() { return PluginFunctions.isUserDebugMode; }
  public static boolean extendedDebuggingIsActive() { return isActive() && PluginFunctions.isUserExtendedDebugMode; }
  public static boolean dumpAllReadAccessActive() { return isActive() && PluginFunctions.isUserDumpAllReadAccess; }

  /**
   * Joins the parts with no separator and writes <null> for null parts, so d(tag, "n=", 5) logs
   * n=5.
   */
  public static void d(String tag, Object... msgs) {
    if (isActive()) {
      StringBuffer sb = new StringBuffer();
      for (Object o: msgs) {
        sb.append(o == null ? "<null>": o.toString());
      }
      String msg = sb.toString();
      Log.d(tag, msg);
      debuginfo("DEBUG: ", msg);
    }
  }
  public static void i(String tag, String msg) {
    if (isActive()) {
      Log.i(tag, msg);
      debuginfo("INFO:  ", msg);
    }
  }
  public static void i(String tag, String msg, Exception ex) {
    if (isActive()) {
      Log.i(tag, msg, ex);
      debuginfo("INFO: ", msg, ex.toString());
    }
  }
  public static void e(String tag, String msg, Exception ex) {
    if (isActive()) {
      Log.e(tag, msg, ex);
      debuginfo("ERROR: ", msg, ex.toString());
    }
  }
  public static void e(String tag, String msg) {
    if (isActive()) {
      Log.e(tag, msg);
      debuginfo("ERROR: ", msg);
    }
  }

  /**
   * Append given messages to debuginfo-log
   */
  public static void debuginfo(String... infos) {
    // Each call adds exactly one line: the parts as given, then a newline.
    if (isActive()) {
      for (String s: infos) {
        debuginfolog.append(s);
      }
      debuginfolog.append('\n');
    }
  }

  public static String getDebuginfo() {
    return debuginfolog.toString();
  }

  public static void clearDebuginfo() {
    debuginfolog.setLength(0);
    exception = null;
  }

  /**
   * The Throwable is stored even when debugging is off; only the error log line depends on the
   * flag.
   */
  public static void setException(Throwable e) {
    exception = e;
    if (exception != null) {
      DbgLog.e("", "SETEXCEPTION(" + exception.toString() + ")");
    }
  }

  public static Throwable getException() {
    return exception;
  }
}

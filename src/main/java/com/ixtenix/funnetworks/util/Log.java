/*
 * Offers android.util.Log-style calls that forward to Logger, so they also reach the log file when
 * it is on. There is no info level: i logs as debug, and v with a throwable appends its stack
 * trace to the message.
 */
package com.ixtenix.funnetworks.util;

/**
 * Thin wrapper over {@link android.util.Log} that also goes to the writable log file.
 */
public class Log {

    public static void d(String tag, String msg) {
        Logger.debug(tag, msg);
    }

    public static void i(String tag, String msg) {
        Logger.debug(tag, msg);
    }

    public static void v(String tag, String msg) {
        Logger.verbose(tag, msg);
    }

    public static void v(String tag, String msg, Throwable t) {
        Logger.verbose(tag, msg + '\n' + android.util.Log.getStackTraceString(t));
    }

    public static void w(String tag, String msg) {
        Logger.warning(tag, msg);
    }

    public static void w(String tag, String msg, Throwable t) {
        Logger.warning(tag, msg, t);
    }

    public static void e(String tag, String msg) {
        Logger.error(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Logger.error(tag, msg, t);
    }
}

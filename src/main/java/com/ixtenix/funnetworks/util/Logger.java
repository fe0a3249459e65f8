/*
 * All output methods write to logcat and then to write, which appends a timestamped line only
 * while toggleWritableLogger has left a writer open. The writer is shared static state, touched
 * only inside the class-synchronized toggle and write methods. The Throwable overloads fold the
 * stack trace into the message first.
 */
package com.ixtenix.funnetworks.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logging to logcat and, when enabled, to {@code o7logger.txt} in the app's external files dir,
 * which TopExceptionHandler attaches to sent logs.
 */
public class Logger {

    private static final String DEFAULT_TAG = "O7";
    static final String LOG_FILE = "o7logger.txt";

    private static Writer writer;

    public static synchronized void toggleWritableLogger(Context context, boolean enable) {
        try {
            // Closes any open writer first, so toggling on twice does not leave a file handle
            // open.
            if (writer != null) {
                writer.close();
                writer = null;
            }
            if (enable) {
                File dir = context.getExternalFilesDir(null);
                // Without external storage the file logger stays off.
                if (dir == null) return;
                dir.mkdirs();
                // Append mode keeps lines from earlier runs.
                writer = new FileWriter(new File(dir, LOG_FILE), true);
            }
        } catch (IOException e) {
            Log.w(DEFAULT_TAG, "Writable logger unavailable", e);
            writer = null;
        }
    }

    private static synchronized void write(String level, String tag, String msg) {
        if (writer == null) return;
        try {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            writer.write(time + " " + level + "/" + tag + ": " + msg + "\n");
            // Flushes each line, so the file is complete up to the last call if the process dies.
            writer.flush();
        } catch (IOException e) {
            // A failed write turns file logging off until it is toggled again.
            writer = null;
        }
    }

    public static void debug(String msg) {
        debug(DEFAULT_TAG, msg);
    }

    public static void debug(String tag, String msg) {
        // Log here is android.util.Log, not this package's wrapper, which would call back into
        // Logger; String.valueOf makes a null message log as "null".
        Log.d(tag, String.valueOf(msg));
        write("D", tag, msg);
    }

    public static void debug(String tag, String msg, Throwable t) {
        debug(tag, msg + '\n' + Log.getStackTraceString(t));
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
        write("V", tag, msg);
    }

    public static void warning(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
        write("W", tag, msg);
    }

    public static void warning(String tag, String msg, Throwable t) {
        warning(tag, msg + '\n' + Log.getStackTraceString(t));
    }

    public static void error(String msg) {
        error(DEFAULT_TAG, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
        write("E", tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        error(tag, msg + '\n' + Log.getStackTraceString(t));
    }

    /** Logs an error with its stack trace under the default tag. */
    public static void errorST(String msg, Throwable t) {
        error(DEFAULT_TAG, msg, t);
    }
}

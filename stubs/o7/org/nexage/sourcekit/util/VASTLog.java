// Stand-in for the VAST library's log switch (o7.org.nexage.sourcekit.util.VASTLog): keeps the
// level; the stand-in's parser logs through it.
package o7.org.nexage.sourcekit.util;

import android.util.Log;

public class VASTLog {

    public enum LOG_LEVEL { verbose, debug, info, warning, error, none }

    private static LOG_LEVEL level = LOG_LEVEL.error;

    public static void setLoggingLevel(LOG_LEVEL logLevel) {
        level = logLevel;
    }

    /** Logs when the level is verbose or debug. */
    public static void d(String tag, String msg) {
        if (level.ordinal() <= LOG_LEVEL.debug.ordinal()) {
            Log.d(tag, msg);
        }
    }

    /** Logs unless the level is none. */
    public static void e(String tag, String msg) {
        if (level != LOG_LEVEL.none) {
            Log.e(tag, msg);
        }
    }
}

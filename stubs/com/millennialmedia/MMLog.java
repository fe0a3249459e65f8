// Stand-in for Millennial Media's MMLog: the SDK's log level.
package com.millennialmedia;

public final class MMLog {

    private static int logLevel = android.util.Log.WARN;

    private MMLog() {
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }
}

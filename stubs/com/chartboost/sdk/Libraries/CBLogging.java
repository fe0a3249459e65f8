// Stand-in for Chartboost's CBLogging: the SDK's log levels.
package com.chartboost.sdk.Libraries;

public final class CBLogging {

    public enum Level {
        NONE,
        INTEGRATION,
        ALL
    }

    private CBLogging() {
    }
}

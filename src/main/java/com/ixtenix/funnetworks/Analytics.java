package com.ixtenix.funnetworks;

import com.ixtenix.funnetworks.util.Logger;

/**
 * Named app events with key/value parameters (purchases, leaderboards), written to the log while
 * analytics are on (FunNetworks.flurryEnabled); no analytics SDK is bundled.
 */
public class Analytics {
    private static final String TAG = "Analytics";

    /** @param keyValues key, value, key, value... */
    public static void logEvent(String eventId, Object... keyValues) {
        if (!FunNetworks.flurryEnabled()) {
            return;
        }
        StringBuilder line = new StringBuilder(eventId);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            line.append(' ').append(keyValues[i]).append('=').append(keyValues[i + 1]);
        }
        Logger.debug(TAG, line.toString());
    }
}

package com.ixtenix.promo.news;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Session timing of the news: a resume starts a new session when the app was never paused before
 * or was paused for longer than SESSION_TIMEOUT_MS. The pause time is kept in prefs, so this holds
 * across restarts of the process.
 */
public class NewsHelper {

    static final long SESSION_TIMEOUT_MS = 10 * 60 * 1000L;
    private static final String KEY_PAUSED_AT = "sessionPausedAt";

    private final SharedPreferences prefs;
    private boolean sessionActive;

    public NewsHelper(Activity activity) {
        prefs = activity.getSharedPreferences(NewsManager.PREFS, Context.MODE_PRIVATE);
    }

    /** True only when this call starts a new session. */
    public boolean startSession() {
        if (sessionActive) {
            return false;
        }
        sessionActive = true;
        long pausedAt = prefs.getLong(KEY_PAUSED_AT, 0);
        return pausedAt == 0 || Math.abs(System.currentTimeMillis() - pausedAt) > SESSION_TIMEOUT_MS;
    }

    public void endSession() {
        if (sessionActive) {
            sessionActive = false;
            prefs.edit().putLong(KEY_PAUSED_AT, System.currentTimeMillis()).apply();
        }
    }
}

package com.ixtenix.talkingfriends.ad.premium;

import android.app.Activity;
import android.content.Context;

/**
 * Premium (full-screen house) ads: only the time the last one was shown, which spaces full-page
 * ads of every kind apart.
 */
public class Premium {

    private static final String LAST_SHOWN = "Premium.lastPremiumShown";

    /** Milliseconds of the last premium ad, 0 if none was shown. */
    public static long getLastAdShown(Activity activity) {
        return activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getLong(LAST_SHOWN, 0);
    }
}

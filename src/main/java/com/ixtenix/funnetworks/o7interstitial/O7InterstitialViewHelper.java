package com.ixtenix.funnetworks.o7interstitial;

import android.app.Activity;
import android.content.SharedPreferences;

/**
 * The house (O7) full-page interstitial. BaseAdManager counts its last showing, with the other
 * full-page ads, when it spaces interstitials apart.
 */
public class O7InterstitialViewHelper {

    /** "prefs" key of the time (ms) the O7 interstitial was last shown. */
    static final String PREF_LAST_SHOWN = "O7Interstitial.lastInterstitialShown";

    /** Time in ms of the last showing, 0 if it never showed. */
    public static long getLastAdShown(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("prefs", 0);
        return prefs.getLong(PREF_LAST_SHOWN, 0);
    }
}

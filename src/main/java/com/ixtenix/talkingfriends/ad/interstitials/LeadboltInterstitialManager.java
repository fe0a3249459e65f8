package com.ixtenix.talkingfriends.ad.interstitials;

import com.apptracker.android.track.AppTracker;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.ad.Interstitial;

/**
 * Leadbolt state shared by the LeadboltInterstitial instances of one Interstitial: whether a
 * module is on screen; no new fetch until it is closed.
 */
public class LeadboltInterstitialManager {

    private static final String TAG = "LeadboltInterstitialManager";

    private volatile boolean adShown;

    /** One manager per Interstitial; the module state is all it keeps. */
    public LeadboltInterstitialManager(Interstitial interstitial) {
    }

    /** The app came back while a module was shown: the module is dropped. */
    public void onNewIntent() {
        if (!adShown) {
            return;
        }
        Logger.debug(TAG, "onNewIntent: destroying module");
        AppTracker.destroyModule();
        adHidden();
    }

    public boolean canFetchNewAd() {
        return !adShown;
    }

    public void adShown() {
        adShown = true;
    }

    public void adHidden() {
        adShown = false;
    }
}

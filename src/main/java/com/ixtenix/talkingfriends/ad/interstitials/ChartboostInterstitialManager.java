package com.ixtenix.talkingfriends.ad.interstitials;

import com.chartboost.sdk.Chartboost;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.ChartboostManager;
import com.ixtenix.talkingfriends.ad.Interstitial;

/**
 * Chartboost state shared by the ChartboostInterstitial instances of one Interstitial: whether the
 * host activity is started (the SDK needs onStart), whether the SDK was started with an app id, and
 * whether an ad is on screen (no new fetch until it is hidden).
 */
public class ChartboostInterstitialManager {

    private static final String TAG = "ChartboostInterstitialManager";

    private final Interstitial interstitial;
    private volatile boolean started;
    private volatile boolean initialised;
    private volatile boolean adShown;

    public ChartboostInterstitialManager(Interstitial interstitial) {
        this.interstitial = interstitial;
    }

    public void onStart() {
        started = true;
        if (initialised) {
            Chartboost.onStart(interstitial.getAdManagerCallback().getActivity());
        }
    }

    public void onStop() {
        started = false;
    }

    public void onDestroy() {
        started = false;
        adShown = false;
    }

    /** The app came back from the ad's screen: the ad is gone. */
    public void onNewIntent() {
        if (adShown) {
            Logger.debug(TAG, "onNewIntent: ad closed");
            adHidden();
        }
    }

    public boolean canFetchNewAd() {
        return !adShown;
    }

    public boolean isStarted() {
        return started;
    }

    /** Starts the SDK (on the UI thread) once; the activity's start is handed on every time. */
    public void init(String appId, String appSignature) {
        ChartboostManager.init(interstitial.getAdManagerCallback(), appId, appSignature);
        Chartboost.onStart(interstitial.getAdManagerCallback().getActivity());
        initialised = true;
    }

    public boolean isInitialised() {
        return initialised;
    }

    public void adShown() {
        adShown = true;
    }

    public void adHidden() {
        adShown = false;
    }

    public boolean isAdShown() {
        return adShown;
    }
}

/*
 * Presents an S2SClips clip as a non-rewarded interstitial for one ad provider, version and params
 * string. The constructor configures the clip object and registers this object as its event
 * logger, so clip events pass through the logEvent overrides into the base ad's logging. fetchAd
 * loads the clip on a new background thread and reports adLoaded or adFailed; haveAd and showAd
 * rely on wasAdLoaded set by that report.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.ad.AdProviderBase;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.EventLogger;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.clips.S2SClips;

public class S2SClipInterstitial extends BaseInterstitial.BaseAd
        implements EventLogger {

    private final static String TAG = S2SClipInterstitial.class.getName();

    private String adProvider;
    private Interstitial interstitial;
    private S2SClips cp;
    private String params;
    private String version;
    private int videoType;

    public S2SClipInterstitial(Interstitial caller, String adProvider, String version, String params) {
        caller.super();
        this.interstitial = caller;
        this.adProvider = adProvider;
        this.params = params;
        this.version = version;

        this.cp = new S2SClips(adProvider, version, params);
        this.cp.setIsRewarded(false);
        this.cp.setEventLogger(this);
        // For provider "foo" the grid name becomes "foo_clip".
        this.cp.setGridName(adProvider + "_clip");
    }

    @Override
    public BaseInterstitial.BaseAd newInstance() {
        // Reuses the constructor arguments, so the new instance builds its own S2SClips.
        return new S2SClipInterstitial(interstitial, adProvider, version, params);
    }

    public boolean haveAd() {
        return wasAdLoaded;
    }

    @Override
    public boolean showAd() {

        if (!wasAdLoaded) {
            return false;
        }

        // No show counter here; the result is whatever showClip returns.
        return cp.showClip();
    }

    @Override
    public void fetchAd() {
        (new Thread() {
            public void run() {
                fetchAd010();
            }
        }).start();
    }

    private void fetchAd010() {

        Logger.debug("==800==", "fetchAd");

        if (cp.loadClip()) {
            adLoaded();
        } else {
            // Any false from loadClip is reported as STATUS_ERROR, with no no-fill case.
            adFailed(AdProviderBase.STATUS_ERROR);
        }
    }

    @Override
    public String getName() {
        // For provider "foo" this gives "S2SClipInterstitial-foo".
        return getClass().getSimpleName() + "-" + adProvider;
    }

    @Override
    public void logClickedEvent() {
        Logger.debug("==827==", "logClickedEvent");
        super.logClickedEvent();
    }

    @Override
    public void logClosedEvent() {
        Logger.debug("==827==", "logClosedEvent");
        super.logClosedEvent();
    }

    @Override
    protected BaseAdManager.GridParams newGridParams() {
        // Empty anonymous subclass: this ad adds no grid parameters.
        return new BaseAdManager.GridParams(){};
    }

    @Override
    public void logEvent(String eventName) {
        Logger.debug("==827==", "logEvent = " + eventName);
        super.logEvent(eventName);
    }

    @Override
    public void logEvent(String eventName, String key, int value) {
        Logger.debug("==827==", "logEvent = " + eventName + ", provider = " + key + ", index = " + value);
        // Only eventName is forwarded; key and value reach the debug log alone.
        super.logEvent(eventName);
    }

    @Override
    public void logEvent(String eventName, String key, int value, String jsonData) {
        Logger.debug("==827==", "logEvent = " + eventName + ", provider = " + key + ", index = " +
                value + ", jsonData = " + jsonData);
        // Forwards eventName and jsonData, dropping key and value.
        super.logEvent(eventName, jsonData);
    }
}

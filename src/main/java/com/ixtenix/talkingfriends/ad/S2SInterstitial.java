/*
 * Loads on its own background thread and shows through S2SAdFetch.showFullScreen. The fetched
 * field carries the finished fetch from one step to the next, and shown limits each instance to a
 * single show, so newInstance builds a fresh object with the same grid params for the next ad.
 * Template events and the page's click and close go to the base class's logging. While the ad is
 * up, the menu is disabled and the game soft-paused, and the close listener undoes both.
 */
package com.ixtenix.talkingfriends.ad;

import com.ixtenix.talkingfriends.ad.interstitials.BaseInterstitial;

/**
 * Full-page ad of a server-to-server partner ("s2s:NAME:VERSION:{params}" among the grid's
 * full-page providers): the partner's template fetches the ad (S2SAdFetch) and its HTML is shown
 * full screen, with the game soft-paused until it is closed.
 */
public class S2SInterstitial extends BaseInterstitial.BaseAd<S2SInterstitial.GridParams>
        implements EventLogger {

    private final Interstitial caller;
    private final String provider, version, params;
    /**
     * Sizes are read from the ad manager on every call, because the page covers the whole screen
     * rather than a banner slot.
     */
    private final S2SAdFetch.FullScreenSizes sizes = new S2SAdFetch.FullScreenSizes() {
        @Override
        protected AdManager getAdManager() {
            return S2SInterstitial.this.getAdManager();
        }
    };
    /**
     * Volatile because the fetch thread writes it while showAd, haveAd and finish read or clear it
     * from other threads.
     */
    private volatile S2SAdFetch fetched;
    private volatile boolean shown;

    public S2SInterstitial(Interstitial caller, String provider, String s2sVersion, String params) {
        caller.super();
        this.caller = caller;
        this.provider = provider;
        this.version = s2sVersion;
        this.params = params;
    }

    @Override
    public void fetchAd() {
        // fetchAd returns at once; the outcome arrives later through adLoaded or adFailed on this
        // thread.
        new Thread("S2SInterstitial-" + provider) {
            @Override
            public void run() {
                String template = S2SAdFetch.template(provider, version);
                if (template == null) {
                    // A missing template is reported as an error; a run that failed or timed out
                    // is reported as no fill.
                    adFailed(AdProviderBase.STATUS_ERROR);
                    return;
                }
                S2SAdFetch fetch = new S2SAdFetch(sizes, provider, params, 0, S2SInterstitial.this);
                if (fetch.run(getActivity(), template, AdManager.INTERSTITIAL_AD_REFRESH_TIMEOUT)) {
                    // Stored before adLoaded, so a haveAd or showAd triggered by the load already
                    // sees the ad.
                    fetched = fetch;
                    adLoaded();
                } else {
                    adFailed(AdProviderBase.STATUS_NOFILL);
                }
            }
        }.start();
    }

    @Override
    public boolean showAd() {
        // Read once into a local, so a concurrent finish clearing fetched cannot change it during
        // the show.
        final S2SAdFetch ad = fetched;
        if (ad == null || shown) {
            return false;
        }
        shown = true;
        final BaseAdManager.AdManagerCallback cb = caller.adManagerCallback;
        getAdManager().checkIfInterstitialWillBeShown(getName());
        // Matched by the decrement and soft resume in onClosed, which runs when the dialog is
        // dismissed by its X button or by the page's close().
        cb.incMenuDisabled();
        cb.softPause();
        cb.logEvent("FullPageAdShown", "adProvider", "s2s:" + provider);
        S2SAdFetch.showFullScreen(getActivity(), ad.getBaseUrl(), ad.getAd(), new S2SAdFetch.FullScreenListener() {
            @Override
            public void onClicked() {
                logClickedEvent();
            }

            @Override
            public void onClosed(boolean completed) {
                cb.decMenuDisabled();
                cb.softResume();
                logClosedEvent();
            }
        });
        return true;
    }

    @Override
    public boolean haveAd() {
        return fetched != null && !shown;
    }

    @Override
    public BaseInterstitial.Ads newInstance() {
        // The new instance starts with no ad; only the grid params are copied.
        return new S2SInterstitial(caller, provider, version, params).copyGridParams(this);
    }

    /** Lets go of a fetched ad when a newer instance replaces this one. */
    @Override
    public void finish() {
        fetched = null;
    }

    @Override
    public String getName() {
        return getClass().getSimpleName() + "-" + provider;
    }

    @Override
    public void logEvent(String event, String provider, int index) {
        // Provider and index are dropped; the base class logs the event for this ad.
        logEvent(event);
    }

    @Override
    public void logEvent(String event, String provider, int index, String jsonData) {
        logEvent(event, jsonData);
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    /** S2S params go to the template as they are, so none are parsed here. */
    public static class GridParams extends BaseAdManager.GridParams {
    }
}

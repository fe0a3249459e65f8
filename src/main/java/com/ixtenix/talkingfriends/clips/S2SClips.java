package com.ixtenix.talkingfriends.clips;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.EventLogger;
import com.ixtenix.talkingfriends.ad.S2SAdFetch;

import org.json.JSONObject;

/**
 * Video clip of a server-to-server partner ("s2s:NAME:VERSION:{params}"): the partner's template
 * fetches the ad (S2SAdFetch) and its page plays full screen. A clip whose params say
 * "volatile":true is fetched only when shown (waiting at most the volatile wait, under a progress
 * dialog); others are fetched by loadClip. A rewarded clip pays the clip amount when the page
 * reported the video completed; a non-rewarded one (a clip interstitial) reports its close.
 */
public class S2SClips extends ClipProvider<S2SClips.GridParams> {

    private static final String TAG = "S2SClips";
    private static final long DEFAULT_LOAD_TIMEOUT_MILLIS = 10000;

    private final String provider, version, params;
    private final boolean isVolatile;
    private long volatileWaitSeconds = 5;
    private EventLogger eventLogger;
    private boolean rewarded = true;
    private volatile S2SAdFetch fetched;
    private final S2SAdFetch.FullScreenSizes sizes = new S2SAdFetch.FullScreenSizes() {
        @Override
        protected AdManager getAdManager() {
            return S2SClips.this.getAdManager();
        }
    };

    public S2SClips(String provider, String version, String params) {
        this.provider = provider;
        this.version = version;
        this.params = params;
        boolean v = false;
        try {
            v = new JSONObject(params).optBoolean("volatile");
        } catch (Exception e) {
            // params without JSON: not volatile
        }
        isVolatile = v;
    }

    @Override
    public String getProviderID() {
        return "s2s:" + provider;
    }

    @Override
    public String getIAPUID() {
        return getProviderID();
    }

    public String getVersion() {
        return version;
    }

    public String getParams() {
        return params;
    }

    public void setVolatileWaitSeconds(long seconds) {
        volatileWaitSeconds = seconds;
    }

    public void setEventLogger(EventLogger eventLogger) {
        this.eventLogger = eventLogger;
    }

    public void setIsRewarded(boolean rewarded) {
        this.rewarded = rewarded;
    }

    @Override
    public boolean isVolatile() {
        return isVolatile;
    }

    /** Blocks (off the UI thread); a volatile clip only says it can be tried at show time. */
    @Override
    public boolean loadClip() {
        if (!hasClip) {
            long t = BaseClipManager.S2S_CLIP_LOAD_TIMEOUT_MILLISECONDS;
            hasClip = isVolatile || fetch(t > 0 ? t : DEFAULT_LOAD_TIMEOUT_MILLIS);
        }
        return hasClip;
    }

    private boolean fetch(long timeoutMillis) {
        String template = S2SAdFetch.template(provider, version);
        if (template == null) {
            return false;
        }
        S2SAdFetch fetch = new S2SAdFetch(sizes, provider, params, getPosition(), eventLogger);
        boolean ok = fetch.run(getActivity(), template, timeoutMillis);
        fetched = ok ? fetch : null;
        Logger.debug(TAG, getProviderID() + " fetched: " + ok);
        return ok;
    }

    /** Blocks (off the UI thread) while a volatile clip is fetched. */
    @Override
    public synchronized boolean showClip() {
        if (!hasClip) {
            return false;
        }
        hasClip = false;
        if (isVolatile) {
            if (clipManager != null) {
                clipManager.showProgressDialog();
            }
            fetch(volatileWaitSeconds * 1000);
            if (clipManager != null) {
                clipManager.dismissProgressDialog();
            }
        }
        S2SAdFetch ad = fetched;
        fetched = null;
        if (ad == null) {
            return false;
        }
        getAdManager().checkIfInterstitialWillBeShown(getProviderID());
        S2SAdFetch.showFullScreen(getActivity(), ad.getBaseUrl(), ad.getAd(), new S2SAdFetch.FullScreenListener() {
            @Override
            public void onClicked() {
                if (eventLogger != null) {
                    eventLogger.logClickedEvent();
                }
            }

            @Override
            public void onClosed(boolean completed) {
                if (rewarded) {
                    videoCompleted(completed ? getAmount() : 0);
                } else if (eventLogger != null) {
                    eventLogger.logClosedEvent();
                }
            }
        });
        return true;
    }

    @Override
    public void cleanUp() {
        fetched = null;
        hasClip = false;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    /** S2S params go to the template as they are, so none are parsed here. */
    public static class GridParams extends BaseAdManager.GridParams {
    }
}

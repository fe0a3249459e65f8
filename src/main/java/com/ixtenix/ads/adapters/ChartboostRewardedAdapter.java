/*
 * Shows Chartboost rewarded videos at the fixed "Game Over" location, and owns the process-wide
 * SDK setup that the interstitial adapter also calls. init starts the SDK, sets the logging level
 * and the single shared delegate, then marks itself done. fetch calls init, starts the session and
 * caches a video; show plays the video if one is cached. The delegate extends the interstitial
 * one, so rewarded callbacks go to this class's static myReference and interstitial callbacks go
 * to that class's. A per-instance reward flag is cleared when a video is about to display, set on
 * completion and consumed on close.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;

public class ChartboostRewardedAdapter extends FullpageAdapter<ChartboostRewardedAdapter.GridParams> {

    private static final String TAG = "ChartboostRewardedAdapter";
    /**
     * Set only after every setup step has run, so a call that throws before the end leaves it
     * false and the next call retries.
     */
    private static boolean init;
    /**
     * Written by each constructor; the last constructed instance receives every rewarded callback.
     */
    private static ChartboostRewardedAdapter myReference;
    /**
     * Static and registered once, so callbacks reach whichever instance was constructed last via
     * myReference. It is the SDK's one delegate, so it takes the interstitial callbacks too.
     */
    private static final ChartboostDelegate chartboostListener = new ChartboostNonRewardedAdapter.InterstitialDelegate() {

        @Override
        public boolean shouldDisplayRewardedVideo(String location) {
            myReference.getLogger().debug("shouldDisplayRewardedVideo()");
            // Clearing the flag here, just before display, keeps a reward from a previous video
            // out of this video's close.
            myReference.gotReward = false;
            return true;
        }

        @Override
        public void didCacheRewardedVideo(String location) {
            myReference.getLogger().debug("didCacheRewardedVideo()");
            myReference.onAdLoadSuccess();
        }

        @Override
        public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
            myReference.getLogger().debug("didFailToLoadRewardedVideo()");
            // NO_AD_FOUND becomes NO_FILL; any other impression error becomes OTHER.
            myReference.onAdLoadFailed(error == CBError.CBImpressionError.NO_AD_FOUND ? O7LoadStatus.NO_FILL : O7LoadStatus.OTHER);
        }

        @Override
        public void didDismissRewardedVideo(String location) {
            myReference.getLogger().debug("didDismissRewardedVideo()");
        }

        @Override
        public void didCloseRewardedVideo(String location) {
            myReference.getLogger().debug("didCloseRewardedVideo()");
            // A close after didCompleteRewardedVideo reports a rewarded close. Otherwise, for
            // example when a video is closed before completion, the close is unrewarded.
            if (myReference.gotReward) {
                myReference.gotReward = false;
                myReference.onAdClosed(true);
            } else {
                myReference.onAdClosed(false);
            }
        }

        @Override
        public void didClickRewardedVideo(String location) {
            myReference.getLogger().debug("didClickRewardedVideo()");

        }

        @Override
        public void didCompleteRewardedVideo(String location, int reward) {
            myReference.getLogger().debug("didCompleteRewardedVideo()");
            myReference.gotReward = true;
        }

        @Override
        public void didDisplayRewardedVideo(String location) {
            myReference.getLogger().debug("didDisplayRewardedVideo()");
            myReference.onAdShowSuccess();
        }

        @Override
        public void willDisplayVideo(String location) {
            myReference.getLogger().debug("willDisplayVideo()");

        }
    };
    private boolean gotReward;

    public ChartboostRewardedAdapter(Context activity, String placementId, O7AdType adType) {
        super(activity, placementId, adType);
        myReference = this;
    }

    @Override
    public void fetch(Activity activity) {
        getLogger().debug("fetch()");
        init(activity, isTestMode(), getGridParams().appId, getGridParams().appSignature);
        Chartboost.onStart(activity);
        // Must use the same location as show, which checks for and plays "Game Over".
        Chartboost.cacheRewardedVideo("Game Over");
    }

    /**
     * Synchronized on the class and guarded by the static flag. Once one call has finished, later
     * calls from either adapter return without touching the SDK.
     */
    public synchronized static void init(Activity activity, boolean testMode, String appId, String appSignature) {
        Util.ensureUiThread();
        if (init) {
            return;
        }
        Chartboost.startWithAppId(activity, appId, appSignature);
        // Test mode logs everything; otherwise the SDK logs only integration-level messages.
        Chartboost.setLoggingLevel(testMode ? CBLogging.Level.ALL : CBLogging.Level.INTEGRATION);
        Chartboost.setShouldHideSystemUI(true);
        Chartboost.setDelegate(chartboostListener);
        Chartboost.onCreate(activity);
        init = true;
    }

    @Override
    public void show(Activity activity) {
        getLogger().debug("show()");
        if (Chartboost.hasRewardedVideo("Game Over")) {
            Chartboost.showRewardedVideo("Game Over");
        } else {
            super.onAdShowFail();
        }
    }

    @Override
    public String getPlacementId() {
        // Uses the app signature as the placement id, as the interstitial adapter does.
        return getGridParams().appSignature;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {

        public String appId;
        public String appSignature;

        public GridParams() {

        }

        public GridParams(String appId, String appSignature) {
            this.appId = appId;
            this.appSignature = appSignature;
        }

        @Override
        protected String getParams() {
            // Unlike the interstitial adapter, there is no space after the comma, for example
            // "appId=a,appSignature=s".
            return "appId=" + appId + ",appSignature=" + appSignature;
        }
    }
}

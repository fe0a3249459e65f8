/*
 * Shows Chartboost interstitials at the fixed "Default" location and reports their lifecycle to
 * the base adapter. The callbacks arrive through InterstitialDelegate, whose methods forward to
 * the static myReference, the most recently constructed instance of this class. fetch runs the
 * one-time SDK setup held by ChartboostRewardedAdapter, then starts the session and caches an
 * interstitial. show displays the interstitial only if one is cached. Load results, display, click
 * and close all come back through the delegate, not from fetch or show.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

public class ChartboostNonRewardedAdapter extends FullpageAdapter<ChartboostNonRewardedAdapter.GridParams> {

    private static final String TAG = "ChartboostNonRewardedAdapter";
    /**
     * Set by each constructor, so when there are several instances only the last one receives
     * interstitial callbacks.
     */
    private static ChartboostNonRewardedAdapter myReference;
    /**
     * The interstitial callbacks. The SDK has one delegate, so ChartboostRewardedAdapter's, which
     * extends this one, takes them for both adapters.
     */
    static class InterstitialDelegate extends ChartboostDelegate {

        @Override
        public void didClickInterstitial(String location) {
            myReference.getLogger().debug("didClickInterstitial()");
            myReference.onAdClicked();
        }

        @Override
        public boolean shouldRequestInterstitial(String location) {
            myReference.getLogger().debug("shouldRequestInterstitial()");
            // Both should-callbacks return true, so the SDK requests and displays every
            // interstitial without any extra check here.
            return true;
        }

        @Override
        public boolean shouldDisplayInterstitial(String location) {
            myReference.getLogger().debug("shouldDisplayInterstitial()");
            return true;
        }

        @Override
        public void didDisplayInterstitial(String location) {
            myReference.getLogger().debug("didDisplayInterstitial()");
            myReference.onAdShowSuccess();
        }

        @Override
        public void didDismissInterstitial(String location) {
            // Dismiss only logs. The close callback below is the one that reports the ad closed,
            // and always as unrewarded.
            myReference.getLogger().debug("didDismissInterstitial()");
        }

        @Override
        public void didCloseInterstitial(String location) {
            myReference.getLogger().debug("didCloseInterstitial()");
            myReference.onAdClosed(false);
        }

        @Override
        public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
            myReference.getLogger().debug("didFailToLoadInterstitial()");
            // Only NO_AD_FOUND maps to NO_FILL; every other impression error becomes OTHER.
            myReference.onAdLoadFailed(error == CBError.CBImpressionError.NO_AD_FOUND ? O7LoadStatus.NO_FILL : O7LoadStatus.OTHER);
        }

        @Override
        public void didCacheInterstitial(String location) {
            myReference.getLogger().debug("didCacheInterstitial()");
            myReference.onAdLoadSuccess();
        }

        @Override
        public boolean shouldRequestMoreApps(String location) {
            myReference.getLogger().debug("shouldRequestMoreApps()");

            // More-apps pages are refused: they are neither requested nor displayed.
            return false;
        }

        @Override
        public boolean shouldDisplayMoreApps(String location) {
            myReference.getLogger().debug("shouldDisplayMoreApps()");

            return false;
        }

        @Override
        public void didFailToRecordClick(String location, CBError.CBClickError error) {
            myReference.getLogger().debug("didFailToRecordClick()");

        }
    }

    public ChartboostNonRewardedAdapter(Context activity, String placementId, O7AdType adType) {
        super(activity, placementId, adType);
        myReference = this;
    }

    @Override
    public void fetch(Activity activity) {
        getLogger().debug("fetch()");
        // SDK setup runs once per process, shared with ChartboostRewardedAdapter, using the app id
        // and signature of the first instance that fetches; later grid values are ignored.
        ChartboostRewardedAdapter.init(activity, isTestMode(), getGridParams().appId, getGridParams().appSignature);
        // Called on every fetch, whereas startWithAppId and onCreate run only once per process.
        Chartboost.onStart(activity);
        // This location string must match the one in show, or hasInterstitial will not find the
        // cached ad.
        Chartboost.cacheInterstitial("Default");
    }

    @Override
    public void show(Activity activity) {
        getLogger().debug("show()");
        // With nothing cached, the show fails straight away without calling the SDK.
        if (Chartboost.hasInterstitial("Default")) {
            Chartboost.showInterstitial("Default");
        } else {
            super.onAdShowFail();
        }
    }

    @Override
    public String getPlacementId() {
        // The app signature, not the app id, serves as the placement id.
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
            // For example, app id a and signature s give "appId=a, appSignature=s".
            return "appId=" + appId + ", appSignature=" + appSignature;
        }
    }
}

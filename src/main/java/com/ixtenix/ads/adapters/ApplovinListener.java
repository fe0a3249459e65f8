package com.ixtenix.ads.adapters;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.ixtenix.ads.interfaces.O7LoadStatus;

/**
 * Hands AppLovin's load and click answers on to an AppLovin banner or interstitial adapter (error
 * 204 is no fill, any other code an error), keeping the ad last received.
 */
class ApplovinListener implements AppLovinAdLoadListener, AppLovinAdClickListener {

    /** AppLovin's no-fill error code. */
    private static final int NO_FILL = 204;

    private final BaseAdapter<?> adapter;
    /** The ad last received; an interstitial uses it up when shown. */
    AppLovinAd ad;

    ApplovinListener(BaseAdapter<?> adapter) {
        this.adapter = adapter;
    }

    @Override
    public void adReceived(AppLovinAd appLovinAd) {
        adapter.getLogger().debug("adReceived()");
        ad = appLovinAd;
        adapter.onAdLoadSuccess();
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        adapter.getLogger().debug("failedToReceiveAd(), errorCode: " + errorCode);
        adapter.onAdLoadFailed(errorCode == NO_FILL ? O7LoadStatus.NO_FILL : O7LoadStatus.OTHER);
    }

    @Override
    public void adClicked(AppLovinAd appLovinAd) {
        adapter.getLogger().debug("adClicked()");
        adapter.onAdClicked();
    }
}

package com.ixtenix.ads.interfaces;

/**
 * Results of the ad controllers, always delivered on the main thread.
 */
public interface O7AdCallbacks {

    void onAdShowSuccess(O7AdInfo adInfo);

    void onAdShowFail(O7AdType adType);

    void onAdLoadSuccess(O7AdInfo adInfo);

    /** The whole waterfall of this type ended without an ad. */
    void onAdLoadFail(O7AdType adType);

    /** @param isRewarded true only when the provider reported the reward as earned */
    void onAdClosed(O7AdInfo adInfo, boolean isRewarded);

    void onAdClicked(O7AdInfo adInfo);
}

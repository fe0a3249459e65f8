package com.ixtenix.talkingfriends.ad;

import android.app.Activity;

import com.ixtenix.adstub.SimpleSdkAd;
import com.mopub.ads.MoPubAd;

/**
 * MoPub banners ("mopub", and "mopub-twitter", which needs 13+ positions); the grid gives the ad
 * unit id as placement.
 */
public class MoPubAdProvider extends SimpleSdkAdProvider {

    public MoPubAdProvider(AdManager adManager, int width) {
        this(adManager, width, false);
    }

    public MoPubAdProvider(AdManager adManager, int width, boolean twitter) {
        super(adManager, width, twitter ? BaseAdManager.AD_PROVIDER_MOPUB_TWITTER : BaseAdManager.AD_PROVIDER_MOPUB,
                twitter);
    }

    @Override
    protected SimpleSdkAd newAd(Activity activity, String placement) {
        return new MoPubAd(activity, placement);
    }

    /** "mopub-twitter" is not in the banner list; it has the number the new ad system gives it. */
    @Override
    public int getFingerPrint() {
        return is13plus ? 29 : super.getFingerPrint();
    }
}

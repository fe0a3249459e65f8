package com.ixtenix.talkingfriends.ad;

import android.app.Activity;

import com.iqzone.ads.IQZoneAd;
import com.ixtenix.adstub.SimpleSdkAd;

/**
 * IQzone banners ("iqzone"); the grid gives the placement.
 */
public class IQzoneAdProvider extends SimpleSdkAdProvider {

    public IQzoneAdProvider(AdManager adManager, int width) {
        super(adManager, width, BaseAdManager.AD_PROVIDER_IQZONE, false);
    }

    @Override
    protected SimpleSdkAd newAd(Activity activity, String placement) {
        return new IQZoneAd(activity, placement);
    }

    /** Not in the banner list; the number the new ad system gives it. */
    @Override
    public int getFingerPrint() {
        return 31;
    }
}

package com.ixtenix.talkingfriends.ad;

import android.app.Activity;

import com.inmobi.ads.InMobiAd;
import com.ixtenix.adstub.SimpleSdkAd;

/**
 * InMobi banners ("InMobi", and the 13+ position "InMobi-13plus"); the grid gives the placement.
 */
public class InMobiAdProvider extends SimpleSdkAdProvider {

    public InMobiAdProvider(AdManager adManager, int width, boolean is13plus) {
        super(adManager, width, is13plus ? BaseAdManager.AD_PROVIDER_INMOBI_13PLUS : BaseAdManager.AD_PROVIDER_INMOBI,
                is13plus);
    }

    @Override
    protected SimpleSdkAd newAd(Activity activity, String placement) {
        return new InMobiAd(activity, placement);
    }

    /** The 13+ position is not in the banner list; it has the number the new ad system gives it. */
    @Override
    public int getFingerPrint() {
        return is13plus ? 35 : super.getFingerPrint();
    }
}

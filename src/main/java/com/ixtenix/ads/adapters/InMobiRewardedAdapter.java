/*
 * Fits InMobi rewarded videos into the simple-SDK full-page base class, changing only how ads are
 * made.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.inmobi.ads.InMobiAd;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.adstub.SimpleSdkAd;

/**
 * InMobi rewarded videos; the grid gives the placement id.
 */
public class InMobiRewardedAdapter extends SimpleSdkFullpageAdapter {

    public InMobiRewardedAdapter(Context context, String adapterId, O7AdType adType) {
        super(context, adapterId, adType);
    }

    /**
     * This code matches the interstitial adapter's; the two classes differ only in name.
     */
    @Override
    protected SimpleSdkAd newAd(Activity activity, String placement) {
        return new InMobiAd(activity, placement);
    }
}

package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.adstub.SimpleSdkAd;
import com.mopub.ads.MoPubAd;

/**
 * MoPub rewarded videos; the grid gives the ad unit id as placement.
 */
public class MoPubRewardedAdapter extends SimpleSdkFullpageAdapter {

    public MoPubRewardedAdapter(Context context, String adapterId, O7AdType adType) {
        super(context, adapterId, adType);
    }

    @Override
    protected SimpleSdkAd newAd(Activity activity, String placement) {
        return new MoPubAd(activity, placement);
    }
}

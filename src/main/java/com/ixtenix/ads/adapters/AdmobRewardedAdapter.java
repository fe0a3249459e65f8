package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.adstub.SimpleSdkAd;

/**
 * AdMob rewarded videos through the Google Mobile Ads RewardedVideoAd; the grid gives the ad unit
 * id as placement, and the request carries the same extras as the other Google adapters.
 */
public class AdmobRewardedAdapter extends SimpleSdkFullpageAdapter {

    public AdmobRewardedAdapter(Context context, String adapterId, O7AdType adType) {
        super(context, adapterId, adType);
    }

    @Override
    protected SimpleSdkAd newAd(Activity activity, String placement) {
        return new RewardedVideoAd(activity, placement);
    }

    @Override
    protected void load(SimpleSdkAd ad) {
        ((RewardedVideoAd) ad).loadAd(AdmobNonRewardedAdapter.newRequest(this));
    }
}

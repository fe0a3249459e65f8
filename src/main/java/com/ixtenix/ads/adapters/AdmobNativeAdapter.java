package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.formats.NativeAdLoader;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.adstub.SimpleSdkAd;

/**
 * AdMob native ads through the Google Mobile Ads native loader; the grid gives the ad unit id as
 * placement, and the request carries the same extras as the other Google adapters.
 */
public class AdmobNativeAdapter extends SimpleSdkNativeAdapter {

    public AdmobNativeAdapter(Context context, String adapterId, O7AdType adType) {
        super(context, adapterId, adType);
    }

    @Override
    protected SimpleSdkAd newAd(Activity activity, String placement) {
        return new NativeAdLoader(activity, placement);
    }

    @Override
    protected void load(SimpleSdkAd ad) {
        ((NativeAdLoader) ad).loadAd(AdmobNonRewardedAdapter.newRequest(this));
    }
}

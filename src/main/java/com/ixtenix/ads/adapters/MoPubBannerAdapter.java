package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.adstub.SimpleSdkAd;
import com.mopub.ads.MoPubAd;

/**
 * MoPub banners; the grid gives the ad unit id as placement. In first mode the request carries
 * the keyword "first", so MoPub can tell the "first" placement's traffic from the others.
 */
public class MoPubBannerAdapter extends SimpleSdkBannerAdapter {

    private boolean firstMode;

    public MoPubBannerAdapter(Context context, String adapterId, O7AdType adType) {
        super(context, adapterId, adType);
    }

    public MoPubBannerAdapter enableMopubFirstMode() {
        firstMode = true;
        return this;
    }

    @Override
    protected SimpleSdkAd newAd(Activity activity, String placement) {
        MoPubAd ad = new MoPubAd(activity, placement);
        if (firstMode) {
            ad.setKeywords("first");
        }
        return ad;
    }
}

/*
 * Supplies Smaato ads to the shared banner adapter, which loads a new one on each fetch and asks
 * it for a view 90 dp high on tablets, 50 dp elsewhere.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.adstub.SimpleSdkAd;
import com.smaato.ads.SmaatoAd;

/**
 * Smaato banners; the grid gives the ad space id as placement.
 */
public class SmaatoBannerAdapter extends SimpleSdkBannerAdapter {

    public SmaatoBannerAdapter(Context context, String adapterId, O7AdType adType) {
        super(context, adapterId, adType);
    }

    @Override
    protected SimpleSdkAd newAd(Activity activity, String placement) {
        return new SmaatoAd(activity, placement);
    }
}

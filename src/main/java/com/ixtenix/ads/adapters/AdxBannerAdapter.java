package com.ixtenix.ads.adapters;

import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;

/**
 * AdX banners: served by the Google Mobile Ads AdView exactly like AdMob's, from the AdX ad unit
 * the grid gives as placement.
 */
public class AdxBannerAdapter extends AdmobBannerAdapter {

    public AdxBannerAdapter(Context context, String adapterId, O7AdType adType) {
        super(context, adapterId, adType);
    }
}

/*
 * Fits IQZone banners into the simple-SDK banner base class, changing only how ads are made.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.iqzone.ads.IQZoneAd;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.adstub.SimpleSdkAd;

/**
 * IQZone banners; the grid gives the placement id.
 */
public class IQZoneBannerAdapter extends SimpleSdkBannerAdapter {

    public IQZoneBannerAdapter(Context context, String adapterId, O7AdType adType) {
        super(context, adapterId, adType);
    }

    /**
     * Each call builds a fresh IQZoneAd for the given activity and placement; nothing is cached
     * here.
     */
    @Override
    protected SimpleSdkAd newAd(Activity activity, String placement) {
        return new IQZoneAd(activity, placement);
    }
}

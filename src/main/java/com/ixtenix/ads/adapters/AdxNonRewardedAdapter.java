package com.ixtenix.ads.adapters;

import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;

/**
 * AdX interstitials: served by the Google Mobile Ads SDK exactly like AdMob's, from the AdX ad
 * unit the grid gives as placement.
 */
public class AdxNonRewardedAdapter extends AdmobNonRewardedAdapter {

    public AdxNonRewardedAdapter(Context context, String adapterId, O7AdType adType) {
        super(context, adapterId, adType);
    }
}

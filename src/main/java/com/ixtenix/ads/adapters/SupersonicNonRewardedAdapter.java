/*
 * Supplies Supersonic ads to the shared full-page adapter, which makes a new one from the grid
 * placement on each fetch and fails the show when none opens.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.adstub.SimpleSdkAd;
import com.supersonic.ads.SupersonicAd;

/**
 * Supersonic interstitials; the grid gives the placement.
 */
public class SupersonicNonRewardedAdapter extends SimpleSdkFullpageAdapter {

    public SupersonicNonRewardedAdapter(Context context, String adapterId, O7AdType adType) {
        super(context, adapterId, adType);
    }

    @Override
    protected SimpleSdkAd newAd(Activity activity, String placement) {
        return new SupersonicAd(activity, placement);
    }
}

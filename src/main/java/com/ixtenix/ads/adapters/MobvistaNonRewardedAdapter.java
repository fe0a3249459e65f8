/*
 * Uses the same Mobvista ad class as the interstitial adapter through the shared full-page flow;
 * on close the listener pays no reward unless the adType given here is REWARDED.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.adstub.SimpleSdkAd;
import com.mobvista.ads.MobvistaAd;

/**
 * Mobvista video interstitials; the grid gives the unit id as placement.
 */
public class MobvistaNonRewardedAdapter extends SimpleSdkFullpageAdapter {

    public MobvistaNonRewardedAdapter(Context context, String adapterId, O7AdType adType) {
        super(context, adapterId, adType);
    }

    /**
     * Called on every fetch, so each load starts from a new ad.
     */
    @Override
    protected SimpleSdkAd newAd(Activity activity, String placement) {
        return new MobvistaAd(activity, placement);
    }
}

package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.bee7.ads.Bee7Ad;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.adstub.SimpleSdkAd;

/**
 * Bee7 rewarded videos; the grid gives the placement, and the second instance asks for the app's
 * second reward slot.
 */
public class Bee7RewardedAdapter extends SimpleSdkFullpageAdapter {

    private final boolean second;

    public Bee7RewardedAdapter(Context context, String adapterId, O7AdType adType, boolean second) {
        super(context, adapterId, adType);
        this.second = second;
    }

    @Override
    protected SimpleSdkAd newAd(Activity activity, String placement) {
        return new Bee7Ad(activity, placement, second);
    }
}

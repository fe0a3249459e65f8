package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.adstub.SimpleSdkAd;

/**
 * Interstitial or rewarded adapter over a small ad SDK that serves one ad object per placement
 * (the grid's "placement"): each fetch loads a new ad and show opens it once. The ad's answers
 * reach the adapter through a SimpleSdkListener; the ad type decides the reward there.
 */
public abstract class SimpleSdkFullpageAdapter extends FullpageAdapter<PlacementParams> {

    private SimpleSdkAd ad;

    public SimpleSdkFullpageAdapter(Context context, String adapterId, O7AdType adType) {
        super(context, adapterId, adType);
    }

    /** A new ad of the network for the placement. */
    protected abstract SimpleSdkAd newAd(Activity activity, String placement);

    /** Starts the load; the answer comes through the listener. */
    protected void load(SimpleSdkAd ad) {
        ad.load();
    }

    @Override
    public void fetch(Activity activity) {
        getLogger().debug("fetch()");
        ad = newAd(activity, getPlacementId());
        ad.setListener(new SimpleSdkListener(this));
        load(ad);
    }

    @Override
    public void show(Activity activity) {
        getLogger().debug("show()");
        if (ad == null || !ad.show(activity)) {
            super.onAdShowFail();
        }
    }

    @Override
    public String getPlacementId() {
        return getGridParams().placement;
    }

    @Override
    protected PlacementParams newGridParams() {
        return new PlacementParams();
    }
}

package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.adstub.SimpleSdkAd;

/**
 * Native-ad adapter over an SDK that serves one ad object per placement (the grid's "placement"):
 * each fetch loads a new native ad and reports, through a SimpleSdkListener, whether one came.
 */
public abstract class SimpleSdkNativeAdapter extends BaseAdapter<PlacementParams> {

    public SimpleSdkNativeAdapter(Context context, String adapterId, O7AdType adType) {
        super(context, adapterId, adType);
    }

    /** A new native ad of the network for the placement. */
    protected abstract SimpleSdkAd newAd(Activity activity, String placement);

    /** Starts the load; the answer comes through the listener. */
    protected void load(SimpleSdkAd ad) {
        ad.load();
    }

    @Override
    public void fetch(Activity activity) {
        getLogger().debug("fetch()");
        SimpleSdkAd ad = newAd(activity, getPlacementId());
        ad.setListener(new SimpleSdkListener(this));
        load(ad);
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

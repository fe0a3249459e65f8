package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.adstub.SimpleSdkAd;

/**
 * Banner adapter over a small ad SDK that serves one ad object per placement (the grid's
 * "placement"): each fetch loads a new ad, whose view replaces the previous one; 90 dp high on
 * tablets, 50 dp elsewhere. The ad's answers reach the adapter through a SimpleSdkListener.
 */
public abstract class SimpleSdkBannerAdapter extends BannerAdapter<PlacementParams> {

    private SimpleSdkAd ad;

    public SimpleSdkBannerAdapter(Context context, String adapterId, O7AdType adType) {
        super(context, adapterId, adType);
    }

    /** A new ad of the network for the placement. */
    protected abstract SimpleSdkAd newAd(Activity activity, String placement);

    @Override
    public void fetch(Activity activity) {
        getLogger().debug("fetch()");
        ad = newAd(activity, getPlacementId());
        ad.setListener(new SimpleSdkListener(this));
        ad.load();
    }

    @Override
    public View getView() {
        return ad == null ? null : ad.getBannerView(isTablet() ? 90 : 50);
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

package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.adstub.SimpleSdkAd;

/**
 * Banner adapter over a small ad SDK that serves one ad object per placement (the grid's
 * "placement"): each fetch loads a new ad, whose view replaces the previous one; 90 dp high on
 * tablets, 50 dp elsewhere.
 */
public abstract class SimpleSdkBannerAdapter extends BannerAdapter<PlacementParams>
        implements SimpleSdkAd.Listener {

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
        ad.setListener(this);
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

    @Override
    public void onLoaded() {
        getLogger().debug("onLoaded()");
        super.onAdLoadSuccess();
    }

    @Override
    public void onFailed(boolean noFill) {
        getLogger().debug("onFailed(), no fill: " + noFill);
        super.onAdLoadFailed(noFill ? O7LoadStatus.NO_FILL : O7LoadStatus.OTHER);
    }

    @Override
    public void onClicked() {
        getLogger().debug("onClicked()");
        super.onAdClicked();
    }

    /** Banners are not shown full-screen. */
    @Override
    public void onShown() {
    }

    @Override
    public void onClosed(boolean completed) {
    }
}

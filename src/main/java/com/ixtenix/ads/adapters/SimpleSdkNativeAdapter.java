package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.adstub.SimpleSdkAd;

/**
 * Native-ad adapter over an SDK that serves one ad object per placement (the grid's "placement"):
 * each fetch loads a new native ad and reports whether one came.
 */
public abstract class SimpleSdkNativeAdapter extends BaseAdapter<PlacementParams> implements SimpleSdkAd.Listener {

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
        ad.setListener(this);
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
        super.onAdClicked();
    }

    /** Native ads are laid out by the app, never shown full-screen. */
    @Override
    public void onShown() {
    }

    @Override
    public void onClosed(boolean completed) {
    }
}

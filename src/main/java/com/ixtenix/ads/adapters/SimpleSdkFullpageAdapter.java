package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.adstub.SimpleSdkAd;

/**
 * Interstitial or rewarded adapter over a small ad SDK that serves one ad object per placement
 * (the grid's "placement"): each fetch loads a new ad and show opens it once. The ad type decides
 * the reward: a rewarded ad rewards when its video was watched to the end, an interstitial never.
 */
public abstract class SimpleSdkFullpageAdapter extends FullpageAdapter<PlacementParams>
        implements SimpleSdkAd.Listener {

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
        ad.setListener(this);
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
    public void onShown() {
        getLogger().debug("onShown()");
        super.onAdShowSuccess();
    }

    @Override
    public void onClicked() {
        getLogger().debug("onClicked()");
        super.onAdClicked();
    }

    @Override
    public void onClosed(boolean completed) {
        getLogger().debug("onClosed(), completed: " + completed);
        super.onAdClosed(completed && getAdType() == O7AdType.REWARDED);
    }
}

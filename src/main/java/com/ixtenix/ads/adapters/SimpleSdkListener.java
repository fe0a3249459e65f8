package com.ixtenix.ads.adapters;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.adstub.SimpleSdkAd;

/**
 * Hands the answers of a SimpleSdkAd on to the adapter that loaded it (the SimpleSdk banner,
 * full-page and native adapters). Only a full-page adapter's ad is shown full-screen, so only it
 * reports shown and closed; the close rewards a rewarded ad whose video was watched to the end,
 * an interstitial never.
 */
class SimpleSdkListener implements SimpleSdkAd.Listener {

    private final BaseAdapter<?> adapter;

    SimpleSdkListener(BaseAdapter<?> adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onLoaded() {
        adapter.getLogger().debug("onLoaded()");
        adapter.onAdLoadSuccess();
    }

    @Override
    public void onFailed(boolean noFill) {
        adapter.getLogger().debug("onFailed(), no fill: " + noFill);
        adapter.onAdLoadFailed(noFill ? O7LoadStatus.NO_FILL : O7LoadStatus.OTHER);
    }

    @Override
    public void onClicked() {
        adapter.getLogger().debug("onClicked()");
        adapter.onAdClicked();
    }

    @Override
    public void onShown() {
        if (adapter instanceof FullpageAdapter) {
            adapter.getLogger().debug("onShown()");
            adapter.onAdShowSuccess();
        }
    }

    @Override
    public void onClosed(boolean completed) {
        if (adapter instanceof FullpageAdapter) {
            adapter.getLogger().debug("onClosed(), completed: " + completed);
            adapter.onAdClosed(completed && adapter.getAdType() == O7AdType.REWARDED);
        }
    }
}

package com.ixtenix.talkingfriends.ad;

import android.view.View;

/**
 * The "NoBanner" entry of the banner waterfall: it always "loads" an empty banner, so a grid
 * placing it stops the waterfall there and the banner area stays empty until the next round.
 */
public class NoBannerAdProvider extends AdProviderBase<BaseAdManager.GridParams> {

    public NoBannerAdProvider(BaseAdManager adManager) {
        super(adManager);
        name = BaseAdManager.AD_PROVIDER_NO_BANNER;
    }

    @Override
    public void setup() {
    }

    @Override
    public boolean requestFreshAd() {
        return true;
    }

    /** Nothing to slide in or out. */
    @Override
    public void onShow() {
    }

    @Override
    public void onHide(AdProvider next) {
    }

    @Override
    public boolean useAdLabelMargin() {
        return false;
    }

    @Override
    public int getFingerPrint() {
        return 0;
    }

    @Override
    protected View getAdView() {
        return null;
    }

    @Override
    protected BaseAdManager.GridParams newGridParams() {
        return new BaseAdManager.GridParams() {
        };
    }
}

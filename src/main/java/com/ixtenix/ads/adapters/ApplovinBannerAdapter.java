package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.applovin.adview.AppLovinAdView;
import com.ixtenix.ads.interfaces.O7AdType;

/**
 * AppLovin banners: each fetch loads the next banner of the SDK (key from the grid) into a new
 * AppLovin banner view, whose answers reach the adapter through an ApplovinListener.
 */
public class ApplovinBannerAdapter extends BannerAdapter<ApplovinNonRewardedAdapter.GridParams> {

    private final ApplovinListener listener = new ApplovinListener(this);
    private AppLovinAdView adView;

    public ApplovinBannerAdapter(Context context, String adapterId, O7AdType adType) {
        super(context, adapterId, adType);
    }

    @Override
    public void fetch(Activity activity) {
        getLogger().debug("fetch()");
        adView = new AppLovinAdView(ApplovinManager.getInstance(this, getPlacementId()), activity);
        adView.setAdLoadListener(listener);
        adView.setAdClickListener(listener);
        adView.loadNextAd();
    }

    @Override
    public View getView() {
        return adView;
    }

    /** The SDK key serves as the placement id. */
    @Override
    public String getPlacementId() {
        return getGridParams().sdkKey;
    }

    @Override
    protected ApplovinNonRewardedAdapter.GridParams newGridParams() {
        return new ApplovinNonRewardedAdapter.GridParams();
    }
}

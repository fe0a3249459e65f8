package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;

/**
 * AppLovin banners: each fetch loads the next banner of the SDK (key from the grid) into a new
 * AppLovin banner view.
 */
public class ApplovinBannerAdapter extends BannerAdapter<ApplovinNonRewardedAdapter.GridParams> implements
        AppLovinAdLoadListener, AppLovinAdClickListener {

    private AppLovinAdView adView;

    public ApplovinBannerAdapter(Context context, String adapterId, O7AdType adType) {
        super(context, adapterId, adType);
    }

    @Override
    public void fetch(Activity activity) {
        getLogger().debug("fetch()");
        adView = new AppLovinAdView(ApplovinManager.getInstance(this, getPlacementId()), activity);
        adView.setAdLoadListener(this);
        adView.setAdClickListener(this);
        adView.loadNextAd();
    }

    @Override
    public View getView() {
        return adView;
    }

    @Override
    public void adReceived(AppLovinAd ad) {
        getLogger().debug("adReceived()");
        super.onAdLoadSuccess();
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        getLogger().debug("failedToReceiveAd(), errorCode: " + errorCode);
        super.onAdLoadFailed(errorCode == ApplovinNonRewardedAdapter.NO_FILL
                ? O7LoadStatus.NO_FILL : O7LoadStatus.OTHER);
    }

    @Override
    public void adClicked(AppLovinAd ad) {
        getLogger().debug("adClicked()");
        super.onAdClicked();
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

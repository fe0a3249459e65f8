package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

/**
 * AppLovin interstitials: the next interstitial of the SDK (key from the grid) is loaded on fetch
 * and rendered once in AppLovin's interstitial dialog on show.
 */
public class ApplovinNonRewardedAdapter extends FullpageAdapter<ApplovinNonRewardedAdapter.GridParams> implements
        AppLovinAdLoadListener, AppLovinAdDisplayListener, AppLovinAdClickListener {

    /** AppLovin's no-fill error code. */
    static final int NO_FILL = 204;

    private AppLovinAd ad;

    public ApplovinNonRewardedAdapter(Context context, String adapterId, O7AdType adType) {
        super(context, adapterId, adType);
    }

    @Override
    public void fetch(Activity activity) {
        getLogger().debug("fetch()");
        ad = null;
        ApplovinManager.getInstance(this, getPlacementId()).getAdService()
                .loadNextAd(AppLovinAdSize.INTERSTITIAL, this);
    }

    @Override
    public void show(Activity activity) {
        getLogger().debug("show()");
        if (ad == null) {
            super.onAdShowFail();
            return;
        }
        AppLovinInterstitialAdDialog dialog = AppLovinInterstitialAd.create(
                ApplovinManager.getInstance(this, getPlacementId()), activity);
        dialog.setAdDisplayListener(this);
        dialog.setAdClickListener(this);
        // The ad is used up by this show.
        AppLovinAd shown = ad;
        ad = null;
        dialog.showAndRender(shown);
    }

    @Override
    public void adReceived(AppLovinAd appLovinAd) {
        getLogger().debug("adReceived()");
        ad = appLovinAd;
        super.onAdLoadSuccess();
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        getLogger().debug("failedToReceiveAd(), errorCode: " + errorCode);
        super.onAdLoadFailed(errorCode == NO_FILL ? O7LoadStatus.NO_FILL : O7LoadStatus.OTHER);
    }

    @Override
    public void adDisplayed(AppLovinAd appLovinAd) {
        getLogger().debug("adDisplayed()");
        super.onAdShowSuccess();
    }

    @Override
    public void adHidden(AppLovinAd appLovinAd) {
        getLogger().debug("adHidden()");
        super.onAdClosed(false);
    }

    @Override
    public void adClicked(AppLovinAd appLovinAd) {
        getLogger().debug("adClicked()");
        super.onAdClicked();
    }

    /** The SDK key serves as the placement id. */
    @Override
    public String getPlacementId() {
        return getGridParams().sdkKey;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    /** Shared with the AppLovin banner adapter. */
    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
        public String sdkKey;

        @Override
        protected String getParams() {
            return "sdkKey=" + sdkKey;
        }
    }
}

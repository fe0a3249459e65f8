package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdSize;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.funnetworks.util.NonObfuscatable;

/**
 * AppLovin interstitials: the next interstitial of the SDK (key from the grid) is loaded on fetch
 * and rendered once in AppLovin's interstitial dialog on show; load and click answers reach the
 * adapter through an ApplovinListener.
 */
public class ApplovinNonRewardedAdapter extends FullpageAdapter<ApplovinNonRewardedAdapter.GridParams> implements
        AppLovinAdDisplayListener {

    private final ApplovinListener listener = new ApplovinListener(this);

    public ApplovinNonRewardedAdapter(Context context, String adapterId, O7AdType adType) {
        super(context, adapterId, adType);
    }

    @Override
    public void fetch(Activity activity) {
        getLogger().debug("fetch()");
        listener.ad = null;
        ApplovinManager.getInstance(this, getPlacementId()).getAdService()
                .loadNextAd(AppLovinAdSize.INTERSTITIAL, listener);
    }

    @Override
    public void show(Activity activity) {
        getLogger().debug("show()");
        if (listener.ad == null) {
            super.onAdShowFail();
            return;
        }
        AppLovinInterstitialAdDialog dialog = AppLovinInterstitialAd.create(
                ApplovinManager.getInstance(this, getPlacementId()), activity);
        dialog.setAdDisplayListener(this);
        dialog.setAdClickListener(listener);
        // The ad is used up by this show.
        AppLovinAd shown = listener.ad;
        listener.ad = null;
        dialog.showAndRender(shown);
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

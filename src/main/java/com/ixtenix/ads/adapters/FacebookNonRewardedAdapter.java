package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;

/**
 * Facebook Audience Network interstitials; the grid gives the placement id. Each fetch loads a new
 * ad, which is destroyed when dismissed.
 */
public class FacebookNonRewardedAdapter extends FullpageAdapter<PlacementParams> implements InterstitialAdListener {

    private InterstitialAd interstitial;

    public FacebookNonRewardedAdapter(Context context, String adapterId, O7AdType adType) {
        super(context, adapterId, adType);
    }

    /**
     * In test mode registers the device as a test device, if the Facebook SDK has stored its hash;
     * shared by the Facebook full-page and native adapters.
     */
    static void addTestDevice(BaseAdapter adapter, Context context) {
        if (adapter.isTestMode()) {
            String testId = FacebookBannerAdapter.getTestID(context);
            if (testId != null) {
                AdSettings.addTestDevice(testId);
            }
        }
    }

    @Override
    public void fetch(Activity activity) {
        getLogger().debug("fetch()");
        addTestDevice(this, activity);
        interstitial = new InterstitialAd(activity, getPlacementId());
        interstitial.setAdListener(this);
        interstitial.loadAd();
    }

    @Override
    public void show(Activity activity) {
        getLogger().debug("show()");
        if (interstitial != null && interstitial.isAdLoaded()) {
            interstitial.show();
        } else {
            super.onAdShowFail();
        }
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        getLogger().debug("onError(): " + adError);
        super.onAdLoadFailed(adError == AdError.NO_FILL ? O7LoadStatus.NO_FILL : O7LoadStatus.OTHER);
    }

    @Override
    public void onAdLoaded(Ad ad) {
        getLogger().debug("onAdLoaded()");
        super.onAdLoadSuccess();
    }

    @Override
    public void onAdClicked(Ad ad) {
        getLogger().debug("onAdClicked()");
        super.onAdClicked();
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        getLogger().debug("onLoggingImpression()");
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {
        getLogger().debug("onInterstitialDisplayed()");
        super.onAdShowSuccess();
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        getLogger().debug("onInterstitialDismissed()");
        interstitial.destroy();
        super.onAdClosed(false);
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

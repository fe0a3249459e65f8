package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.ixtenix.ads.interfaces.O7AdType;

/**
 * Facebook Audience Network interstitials; the grid gives the placement id. Each fetch loads a new
 * ad, which is destroyed when dismissed.
 */
public class FacebookNonRewardedAdapter extends FacebookFullpageAdapter implements InterstitialAdListener {

    private InterstitialAd interstitial;
    /** The ad on screen; it is destroyed at its dismissal, not by a load that starts meanwhile. */
    private InterstitialAd shownInterstitial;

    public FacebookNonRewardedAdapter(Context context, String adapterId, O7AdType adType) {
        super(context, adapterId, adType);
    }

    @Override
    protected void load(Activity activity, String placementId) {
        if (interstitial != null && interstitial != shownInterstitial) {
            interstitial.destroy();
        }
        interstitial = new InterstitialAd(activity, placementId);
        interstitial.setAdListener(this);
        interstitial.loadAd();
    }

    @Override
    protected boolean showLoaded() {
        if (interstitial == null || !interstitial.isAdLoaded()) {
            return false;
        }
        shownInterstitial = interstitial;
        interstitial.show();
        return true;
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
        if (shownInterstitial != null) {
            shownInterstitial.destroy();
            shownInterstitial = null;
        }
        super.onAdClosed(false);
    }
}

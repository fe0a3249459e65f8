/*
 * Loads a new Google interstitial on each fetch and shows it on request. The listener set in fetch
 * turns each SDK event into the matching BaseAdapter report: loaded, failed (a no-fill code
 * becomes NO_FILL and anything else OTHER), opened, left the app, and closed. show plays the
 * interstitial only if the most recent one reports itself loaded. The static newRequest also
 * builds the requests for the native and rewarded Google adapters.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;

/**
 * AdMob interstitials through the Google Mobile Ads InterstitialAd; the grid gives the ad unit id
 * as placement. Each fetch loads a new ad.
 */
public class AdmobNonRewardedAdapter extends FullpageAdapter<PlacementParams> {

    /**
     * Replaced on each fetch, so show uses the latest ad; it is null before the first fetch.
     */
    private InterstitialAd interstitial;

    public AdmobNonRewardedAdapter(Context context, String adapterId, O7AdType adType) {
        super(context, adapterId, adType);
    }

    /**
     * A request with the adapter's interest-based-ads extras and, in test mode, this device as a
     * test device; shared by the Google full-page and native adapters.
     */
    static AdRequest newRequest(BaseAdapter adapter) {
        // The interest-based-ads keys are filled in by setIBA and reach the SDK wrapped in
        // AdMobExtras.
        Bundle extras = new Bundle();
        AdRequest.Builder builder = new AdRequest.Builder();
        AdmobManager.setIBA(adapter, builder, extras, adapter.getCoppaDynamic());
        builder.addNetworkExtras(new AdMobExtras(extras));
        if (adapter.isTestMode()) {
            // A null cached id makes the MD5 of ANDROID_ID be computed on every test-mode request.
            builder.addTestDevice(AdmobManager.getAndSetDeviceIdinMD5(adapter.getApplicationContext(), null));
        }
        return builder.build();
    }

    @Override
    public void fetch(Activity activity) {
        getLogger().debug("fetch()");
        // A new object per fetch, so the ad shown earlier is never reloaded.
        interstitial = new InterstitialAd(activity);
        interstitial.setAdUnitId(getPlacementId());
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                getLogger().debug("onAdLoaded()");
                AdmobNonRewardedAdapter.super.onAdLoadSuccess();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                getLogger().debug("onAdFailedToLoad(), errorCode: " + errorCode);
                // Only the SDK's no-fill code maps to NO_FILL; every other error code is reported
                // as OTHER.
                AdmobNonRewardedAdapter.super.onAdLoadFailed(errorCode == AdRequest.ERROR_CODE_NO_FILL
                        ? O7LoadStatus.NO_FILL : O7LoadStatus.OTHER);
            }

            @Override
            public void onAdOpened() {
                getLogger().debug("onAdOpened()");
                // Opening counts as a successful show.
                AdmobNonRewardedAdapter.super.onAdShowSuccess();
            }

            // As with the banner, leaving the app is what counts as a click.
            @Override
            public void onAdLeftApplication() {
                getLogger().debug("onAdLeftApplication()");
                AdmobNonRewardedAdapter.super.onAdClicked();
            }

            @Override
            public void onAdClosed() {
                getLogger().debug("onAdClosed()");
                // An interstitial always closes unrewarded.
                AdmobNonRewardedAdapter.super.onAdClosed(false);
            }
        });
        interstitial.loadAd(newRequest(this));
    }

    @Override
    public void show(Activity activity) {
        getLogger().debug("show()");
        if (interstitial != null && interstitial.isLoaded()) {
            interstitial.show();
        } else {
            // Without a loaded ad, the show fails through the same report as an SDK failure.
            super.onAdShowFail();
        }
    }

    @Override
    public String getPlacementId() {
        // The placement comes from the grid params.
        return getGridParams().placement;
    }

    @Override
    protected PlacementParams newGridParams() {
        return new PlacementParams();
    }
}

/*
 * Loads one Facebook Audience Network native ad per fetch through a new NativeAdsManager for the
 * grid's placement. It reports the outcome (success, no fill or other error) through BaseAdapter's
 * posted callbacks. Each fetch replaces the manager that getNativeAdsManager returns, which is
 * null before the first fetch.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdsManager;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;

/**
 * Facebook Audience Network native ads through a NativeAdsManager asking for one ad; the grid
 * gives the placement id.
 */
public class FacebookNativeAdapter extends BaseAdapter<PlacementParams> {

    private NativeAdsManager nativeAdsManager;

    public FacebookNativeAdapter(Context context, String adapterId, O7AdType adType) {
        super(context, adapterId, adType);
    }

    @Override
    public void fetch(Activity activity) {
        getLogger().debug("fetch()");
        // Test device registration has to come before the request is built.
        FacebookFullpageAdapter.addTestDevice(this, activity);
        // The listener captures this local rather than the field, so an older fetch's answer logs
        // its own manager's count even after a newer fetch has replaced the field.
        final NativeAdsManager manager = new NativeAdsManager(activity, getPlacementId(), 1);
        nativeAdsManager = manager;
        manager.setListener(new NativeAdsManager.Listener() {
            @Override
            public void onAdsLoaded() {
                getLogger().debug("onAdsLoaded(), ads: " + manager.getUniqueNativeAdCount());
                FacebookNativeAdapter.super.onAdLoadSuccess();
            }

            @Override
            public void onAdError(AdError adError) {
                getLogger().debug("onAdError(): " + adError);
                FacebookNativeAdapter.super.onAdLoadFailed(adError == AdError.NO_FILL
                        ? O7LoadStatus.NO_FILL : O7LoadStatus.OTHER);
            }
        });
        manager.loadAds();
    }

    public NativeAdsManager getNativeAdsManager() {
        return nativeAdsManager;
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

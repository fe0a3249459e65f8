package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;

/**
 * Facebook Audience Network full-page ads (interstitials and rewarded videos); the grid gives the
 * placement id. Each fetch loads a new ad, whose load and click answers are reported alike.
 */
public abstract class FacebookFullpageAdapter extends FullpageAdapter<PlacementParams> implements AdListener {

    public FacebookFullpageAdapter(Context context, String adapterId, O7AdType adType) {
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

    /** Makes a new ad for the placement, with this adapter as its listener, and loads it. */
    protected abstract void load(Activity activity, String placementId);

    /** Shows the loaded ad; false when none is loaded. */
    protected abstract boolean showLoaded();

    @Override
    public void fetch(Activity activity) {
        getLogger().debug("fetch()");
        addTestDevice(this, activity);
        load(activity, getPlacementId());
    }

    @Override
    public void show(Activity activity) {
        getLogger().debug("show()");
        if (!showLoaded()) {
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
    public String getPlacementId() {
        return getGridParams().placement;
    }

    @Override
    protected PlacementParams newGridParams() {
        return new PlacementParams();
    }
}

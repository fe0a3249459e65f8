package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

/**
 * Banner adapter whose height is picked from getWidth.
 */
public class FacebookBannerAdapter extends BannerAdapter<FacebookBannerAdapter.GridParams> implements AdListener {


    private static final String TAG = "FacebookBannerAdapter";
    private AdView adView;
    /** The view of the last load that succeeded; it stays on screen until a newer one loads. */
    private AdView loadedView;

    public FacebookBannerAdapter(Context activity, String placementId, O7AdType adType) {
        super(activity, placementId, adType);
    }

    @Override
    public void fetch(Activity activity) {
        // A test device is registered only in test mode, and only if the Facebook SDK has already
        // stored a device hash.
        if (isTestMode()) {
            String testId = getTestID(activity);
            if (testId != null) {
                AdSettings.addTestDevice(testId);
            }
        }

        // getWidth always returns SMART_BANNER_WIDTH here, so the height depends on that constant:
        // 728 gives the 90 height, any other width 50. Each fetch builds a new view, which
        // replaces what getView returns.
        // A view whose load failed or never answered was never shown; the loaded one stays up
        // until its replacement loads.
        if (adView != null && adView != loadedView) {
            adView.destroy();
        }
        adView = new AdView(activity, getId(), getWidth() == 728 ? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50);
        adView.setAdListener(this);
        // The result arrives through onAdLoaded or onError.
        adView.loadAd();
    }

    @Override
    public int getWidth() {
        return SMART_BANNER_WIDTH;
    }

    @Override
    public View getView() {
        return adView;
    }

    @Override
    public String getPlacementId() {
        return getId();
    }

    private String getId() {
        return getGridParams().placement;
    }

    public static String getTestID(Context ctx) {
        // Returns null when the preferences hold no stored hash.
        SharedPreferences preferences = ctx.getSharedPreferences("FBAdPrefs", 0);
        return preferences.getString("deviceIdHash", null);
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        getLogger().debug("onError");
        // Only AdError.NO_FILL counts as no fill; every other error is OTHER.
        super.onAdLoadFailed(adError == AdError.NO_FILL ? O7LoadStatus.NO_FILL : O7LoadStatus.OTHER);
    }

    @Override
    public void onAdLoaded(Ad ad) {
        getLogger().debug("onAdLoaded");
        // The new view now replaces the shown one in the placeholder.
        if (loadedView != null && loadedView != adView) {
            loadedView.destroy();
        }
        loadedView = adView;
        super.onAdLoadSuccess();
    }

    @Override
    public void onAdClicked(Ad ad) {
        getLogger().debug("onAdClicked");
        super.onAdClicked();
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        getLogger().debug("onLoggingImpression");
    }

    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {

        public String placement;

        public GridParams() {

        }

        public GridParams(String placement) {
            this.placement = placement;
        }

        @Override
        protected String getParams() {
            return "placement=" + placement;
        }
    }
}

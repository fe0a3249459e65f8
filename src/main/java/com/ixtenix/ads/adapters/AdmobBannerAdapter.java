/*
 * Shows a banner through the Google Mobile Ads AdView. fetch picks a size from the screen, builds
 * the view with the placement from GridParams, maps the library's callbacks to BannerAdapter's
 * load-success, load-failure and click calls, and starts the request. getView and getWidth read
 * mAdview and isSmartBanner, which only fetch sets.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

public class AdmobBannerAdapter extends BannerAdapter<AdmobBannerAdapter.GridParams> {
    private static final String TAG = "AdmobBannerAdapter";
    private static volatile String DEVICE_ID = null;
    private AdView mAdview;
    private boolean isSmartBanner = false;

    public AdmobBannerAdapter(Context context, String adapterId, O7AdType adType) {
        super(context, adapterId, adType);
    }

    @Override
    public void fetch(final Activity activity) {
        // Decided before the view is built so that both the size chosen here and getWidth use the
        // same value.
        isSmartBanner = isHeightLowerThan720DpAngHigherThan400Dp(activity);

        mAdview = new AdView(activity);
        mAdview.setAdUnitId(getGridParams().placement);
        // Tablets get LEADERBOARD whatever their height; otherwise a height strictly between 400
        // and 720 dp selects SMART_BANNER, else BANNER.
        mAdview.setAdSize(isTablet() ? AdSize.LEADERBOARD
                : isSmartBanner ? AdSize.SMART_BANNER : AdSize.BANNER);

        mAdview.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                getLogger().debug("onAdClosed()");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                getLogger().debug("errorCode: " + errorCode);
                // Every error code is reported as NO_FILL. The qualified super call reaches
                // BannerAdapter directly, bypassing any override in this class.
                AdmobBannerAdapter.super.onAdLoadFailed(O7LoadStatus.NO_FILL);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                getLogger().debug("onAdLeftApplication()");
                // Leaving the application is the event reported as a click.
                AdmobBannerAdapter.super.onAdClicked();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                getLogger().debug("onAdOpened()");
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                getLogger().debug("onAdLoaded()");
                AdmobBannerAdapter.super.onAdLoadSuccess();
            }
        });

        Bundle extras = new Bundle();
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        // extras is handed to setIBA before it is wrapped, so anything setIBA puts in the bundle
        // goes out with the request.
        AdmobManager.setIBA(this, adRequestBuilder, extras, getCoppaDynamic());
        adRequestBuilder.addNetworkExtras(new AdMobExtras(extras));
        if (super.isTestMode()) {
            adRequestBuilder.addTestDevice(AdmobManager.getAndSetDeviceIdinMD5(
                    getApplicationContext(), DEVICE_ID));
        }
        AdRequest adRequest = adRequestBuilder.build();
        mAdview.loadAd(adRequest);
    }

    private boolean isHeightLowerThan720DpAngHigherThan400Dp(Activity activity) {
        float screenHeightDp;
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        // For example, 1920 px at density 3.0 gives 640 dp, inside the range, while 1280 px at
        // density 1.0 gives 1280 dp, outside it.
        screenHeightDp = displayMetrics.heightPixels / displayMetrics.density;
        getLogger().debug("screen height in dp = " + screenHeightDp);
        return screenHeightDp < 720 && screenHeightDp > 400;
    }

    @Override
    public String getPlacementId() {
        if (isTestMode()) {
            // Test mode reports an empty placement id instead of the configured one.
            return "";
        } else {
            return getGridParams().placement;
        }
    }

    @Override
    public View getView() {
        return mAdview;
    }

    @Override
    public int getWidth() {
        // Only non-tablets on which fetch chose SMART_BANNER report SMART_BANNER_WIDTH; before any
        // fetch, isSmartBanner is false.
        if (isSmartBanner && !isTablet()) {
            return SMART_BANNER_WIDTH;
        } else {
            return super.getWidth();
        }
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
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
            // A null placement produces "placement=null" through string concatenation.
            return "placement=" + placement;
        }
    }

    @Override
    public boolean isForceIBAFilters() {
        String coppa = getCoppaDynamic();
        // A null value or any other string, including a different letter case, gives false.
        return (coppa != null && (coppa.equals("eval") || coppa.equals("none")));
    }
}

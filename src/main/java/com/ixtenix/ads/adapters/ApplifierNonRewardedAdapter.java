package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.ApplifierManager;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

/**
 * Applifier (Unity Ads) interstitials from the placement "defaultVideoAndPictureZone"; the grid
 * gives the game id. Unity Ads is set up once through ApplifierManager, which routes its events
 * to the listener of the placement, so each fetch registers this adapter there. A fetch checks
 * the placement every half second: ready loads, a known no-fill or a disabled placement fails,
 * and a placement not ready after 9 s (a second less than the default load timeout) is no fill.
 */
public class ApplifierNonRewardedAdapter extends FullpageAdapter<ApplifierNonRewardedAdapter.GridParams>
        implements IUnityAdsListener {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final int MAX_CHECKS = 18;

    private int checks;

    private final Runnable checkPlacement = new Runnable() {
        @Override
        public void run() {
            UnityAds.PlacementState state = UnityAds.getPlacementState(getZone());
            getLogger().debug("placement state: " + state);
            if (UnityAds.isReady(getZone())) {
                ApplifierNonRewardedAdapter.super.onAdLoadSuccess();
            } else if (state == UnityAds.PlacementState.DISABLED) {
                ApplifierNonRewardedAdapter.super.onAdLoadFailed(O7LoadStatus.OTHER);
            } else if (state == UnityAds.PlacementState.NO_FILL || ++checks >= MAX_CHECKS) {
                ApplifierNonRewardedAdapter.super.onAdLoadFailed(O7LoadStatus.NO_FILL);
            } else {
                MAIN.postDelayed(this, 500);
            }
        }
    };

    public ApplifierNonRewardedAdapter(Context context, String adapterId, O7AdType adType) {
        super(context, adapterId, adType);
    }

    String getZone() {
        return "defaultVideoAndPictureZone";
    }

    void register() {
        ApplifierManager.setInterstitialListener(this);
    }

    @Override
    public void fetch(Activity activity) {
        getLogger().debug("fetch()");
        register();
        ApplifierManager.init(activity, getGridParams().appId, isTestMode());
        MAIN.removeCallbacks(checkPlacement);
        checks = 0;
        checkPlacement.run();
    }

    @Override
    public void show(Activity activity) {
        getLogger().debug("show()");
        if (UnityAds.isReady(getZone())) {
            UnityAds.show(activity, getZone());
        } else {
            super.onAdShowFail();
        }
    }

    @Override
    public void onUnityAdsReady(String placementId) {
        getLogger().debug("onUnityAdsReady()");
    }

    @Override
    public void onUnityAdsStart(String placementId) {
        getLogger().debug("onUnityAdsStart()");
        super.onAdShowSuccess();
    }

    /** Every finish, skipped or not, closes an interstitial unrewarded. */
    @Override
    public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
        getLogger().debug("onUnityAdsFinish(): " + finishState);
        super.onAdClosed(false);
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
        getLogger().debug("onUnityAdsError(): " + error + " " + message);
    }

    /** Without a game id Unity Ads cannot be set up, so the waterfall skips the adapter. */
    @Override
    public boolean checkGridParams() {
        return getGridParams().appId != null;
    }

    /** The game id serves as the placement id. */
    @Override
    public String getPlacementId() {
        return getGridParams().appId;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
        public String appId;

        @Override
        protected String getParams() {
            return "appId=" + appId;
        }
    }
}

/*
 * Loads and shows AppLovin rewarded interstitials, and turns the SDK callbacks into the base
 * adapter's load, show and close events. fetch builds a fresh ad object and preloads it, with this
 * adapter as the load listener. show plays the ad only when the SDK reports it ready, passing this
 * adapter as the reward, playback and display listener. The reward flag is cleared at each show,
 * set by userRewardVerified and read when the ad is hidden, so the close event tells whether the
 * user earned the reward. The grid parameters supply the SDK key and an optional zone.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

import java.util.Map;

public class ApplovinRewardedAdapter extends FullpageAdapter<ApplovinRewardedAdapter.GridParams> implements
        AppLovinAdLoadListener, AppLovinAdRewardListener, AppLovinAdVideoPlaybackListener, AppLovinAdDisplayListener {

    private static final String TAG = "ApplovinRewardedAdapter";
    /**
     * Replaced on every fetch. It stays null until the first fetch, and show treats null as having
     * no ad.
     */
    private AppLovinIncentivizedInterstitial mAppLovinClip;
    /**
     * True only between userRewardVerified and the adHidden that reports it.
     */
    private boolean gotReward;

    public ApplovinRewardedAdapter(Context activity, String placementId, O7AdType adType) {
        super(activity, placementId, adType);
    }

    @Override
    public void fetch(Activity activity) {
        getLogger().debug("fetch()");
        // A null, empty or whitespace-only zone, such as the default "", uses the create overload
        // without a zone; any other value is passed as the zone.
        if (getZoneId() == null || getZoneId().trim().isEmpty()) {
            mAppLovinClip = AppLovinIncentivizedInterstitial.create(ApplovinManager.getInstance(this, getPlacementId()));
        } else {
            mAppLovinClip = AppLovinIncentivizedInterstitial.create(getZoneId(), ApplovinManager.getInstance(this, getPlacementId()));
        }
        mAppLovinClip.preload(this);
    }

    @Override
    public void show(Activity activity) {
        getLogger().debug("show()");

        if (mAppLovinClip == null) {
            getLogger().error("showAd: mAppLovinClip object is null. Meaning we do not have an ad");
            super.onAdShowFail();
            return;
        }

        // Cleared before each show so that a reward from an earlier ad cannot mark this one as
        // rewarded.
        gotReward = false;

        if (mAppLovinClip.isAdReadyToDisplay()) {
            mAppLovinClip.show(activity, this, this, this);
        } else {
            super.onAdShowFail();
        }
    }

    @Override
    public void adDisplayed(AppLovinAd ad) {
        getLogger().debug("adDisplayed()");
        super.onAdShowSuccess();
    }

    @Override
    public void adHidden(AppLovinAd ad) {
        getLogger().debug("adHidden()");
        // Hiding without a verified reward closes as unrewarded, for example after
        // userRewardRejected or userOverQuota, which only log. The flag is reset so the next show
        // starts clean.
        if (gotReward) {
            gotReward = false;
            super.onAdClosed(true);
        } else {
            super.onAdClosed(false);
        }
    }

    @Override
    public void adReceived(AppLovinAd ad) {
        getLogger().debug("adReceived()");
        super.onAdLoadSuccess();
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        getLogger().debug("failedToReceiveAd()");
        // Every load failure is reported as no fill, whatever the error code.
        super.onAdLoadFailed(O7LoadStatus.NO_FILL);
    }

    @Override
    public void userRewardVerified(AppLovinAd ad, Map map) {
        getLogger().debug("userRewardVerified()");
        gotReward = true;
    }

    @Override
    public void userOverQuota(AppLovinAd ad, Map map) {
        getLogger().debug("userOverQuota()");
    }

    @Override
    public void userRewardRejected(AppLovinAd ad, Map map) {
        getLogger().debug("userRewardRejected()");
    }

    @Override
    public void validationRequestFailed(AppLovinAd ad, int responseCode) {
        getLogger().debug("validationRequestFailed()");
    }

    @Override
    public void userDeclinedToViewAd(AppLovinAd ad) {
        getLogger().debug("userDeclinedToViewAd()");
    }

    @Override
    public void videoPlaybackBegan(AppLovinAd ad) {
        getLogger().debug("videoPlaybackBegan()");
    }

    @Override
    public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {
        getLogger().debug("videoPlaybackEnded()");

    }

    @Override
    public String getPlacementId() {
        // Reports the SDK key, not the zone, as the placement id.
        return getGridParams().sdkKey;
    }

    public String getSdkKey() {
        return getGridParams().sdkKey;
    }

    public String getZoneId() {
        return getGridParams().zoneId;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {

        public String sdkKey;
        public String zoneId = "";

        public GridParams() {
        }

        public GridParams(String sdkKey) {
            this.sdkKey = sdkKey;
        }

        public GridParams(String sdkKey, String zoneId) {
            this.sdkKey = sdkKey;
            this.zoneId = zoneId;
        }

        @Override
        protected String getParams() {
            // A non-null zone is always appended, so the default gives "placement=k, zoneId=" for
            // key k.
            return "placement=" + sdkKey + (zoneId != null ? ", zoneId=" + zoneId : "");
        }
    }
}

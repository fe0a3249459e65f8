package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;

/**
 * Facebook Audience Network rewarded videos; the grid gives the placement id. A close rewards only
 * when the video was completed since the show.
 */
public class FacebookRewardedAdapter extends FullpageAdapter<PlacementParams> implements RewardedVideoAdListener {

    private RewardedVideoAd rewardedVideoAd;
    private boolean gotReward;

    public FacebookRewardedAdapter(Context context, String adapterId, O7AdType adType) {
        super(context, adapterId, adType);
    }

    @Override
    public void fetch(Activity activity) {
        getLogger().debug("fetch()");
        FacebookNonRewardedAdapter.addTestDevice(this, activity);
        rewardedVideoAd = new RewardedVideoAd(activity, getPlacementId());
        rewardedVideoAd.setAdListener(this);
        rewardedVideoAd.loadAd();
    }

    @Override
    public void show(Activity activity) {
        getLogger().debug("show()");
        gotReward = false;
        if (rewardedVideoAd != null && rewardedVideoAd.isAdLoaded()) {
            rewardedVideoAd.show();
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

    /** The impression is logged when the video starts showing. */
    @Override
    public void onLoggingImpression(Ad ad) {
        getLogger().debug("onLoggingImpression()");
        super.onAdShowSuccess();
    }

    @Override
    public void onRewardedVideoCompleted() {
        getLogger().debug("onRewardedVideoCompleted()");
        gotReward = true;
    }

    @Override
    public void onRewardedVideoClosed() {
        getLogger().debug("onRewardedVideoClosed()");
        boolean rewarded = gotReward;
        gotReward = false;
        super.onAdClosed(rewarded);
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

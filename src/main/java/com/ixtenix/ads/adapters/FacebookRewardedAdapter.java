package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.ixtenix.ads.interfaces.O7AdType;

/**
 * Facebook Audience Network rewarded videos; the grid gives the placement id. A close rewards only
 * when the video was completed since the show.
 */
public class FacebookRewardedAdapter extends FacebookFullpageAdapter implements RewardedVideoAdListener {

    private RewardedVideoAd rewardedVideoAd;
    /** The ad on screen; it is destroyed at its close, not by a load that starts meanwhile. */
    private RewardedVideoAd shownAd;
    private boolean gotReward;

    public FacebookRewardedAdapter(Context context, String adapterId, O7AdType adType) {
        super(context, adapterId, adType);
    }

    @Override
    protected void load(Activity activity, String placementId) {
        if (rewardedVideoAd != null && rewardedVideoAd != shownAd) {
            rewardedVideoAd.destroy();
        }
        rewardedVideoAd = new RewardedVideoAd(activity, placementId);
        rewardedVideoAd.setAdListener(this);
        rewardedVideoAd.loadAd();
    }

    @Override
    protected boolean showLoaded() {
        gotReward = false;
        if (rewardedVideoAd == null || !rewardedVideoAd.isAdLoaded()) {
            return false;
        }
        shownAd = rewardedVideoAd;
        rewardedVideoAd.show();
        return true;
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
        if (shownAd != null) {
            shownAd.destroy();
            shownAd = null;
        }
        super.onAdClosed(rewarded);
    }
}

package com.ixtenix.ads.adapters;

import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.talkingfriends.ApplifierManager;
import com.unity3d.ads.UnityAds;

/**
 * Applifier (Unity Ads) rewarded videos from the placement "rewardedVideoZone", loaded and shown
 * like the interstitials; only a video finished as completed rewards.
 */
public class ApplifierRewardedAdapter extends ApplifierNonRewardedAdapter {

    public ApplifierRewardedAdapter(Context context, String adapterId, O7AdType adType) {
        super(context, adapterId, adType);
    }

    @Override
    String getZone() {
        return "rewardedVideoZone";
    }

    @Override
    void register() {
        ApplifierManager.setClipListener(this);
    }

    @Override
    public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
        getLogger().debug("onUnityAdsFinish(): " + finishState);
        onAdClosed(finishState == UnityAds.FinishState.COMPLETED);
    }
}

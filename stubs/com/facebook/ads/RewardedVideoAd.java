// Stand-in for Facebook Audience Network's RewardedVideoAd: a load answers (after a post) loaded,
// or AdError.NO_FILL while AdStubConfig's facebook switch is on; show opens the stand-in ad screen,
// and its close reports the video completed (AdStubConfig.videoCompleted) before closed (load and
// show shared with InterstitialAd in FullScreenAd).
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd extends FullScreenAd<RewardedVideoAdListener> {

    public RewardedVideoAd(Context context, String placementId) {
        super(context, placementId, "Facebook video");
    }

    /** The impression is logged when the video comes up. */
    @Override
    void onShown() {
        listener.onLoggingImpression(this);
    }

    @Override
    void onClosed(boolean completed) {
        if (completed) {
            listener.onRewardedVideoCompleted();
        }
        listener.onRewardedVideoClosed();
    }
}

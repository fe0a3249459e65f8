// Stand-in for Facebook Audience Network's RewardedVideoAd: a load answers (after a post) loaded,
// or AdError.NO_FILL while AdStubConfig's facebook switch is on; show opens the stand-in ad screen,
// and its close reports the video completed (AdStubConfig.videoCompleted) before closed.
package com.facebook.ads;

import android.content.Context;

import com.ixtenix.adstub.AdStubActivity;
import com.ixtenix.adstub.AdStubConfig;

public class RewardedVideoAd implements Ad {

    private final Context context;
    private final String placementId;
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public RewardedVideoAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public void setAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        AdStubConfig.answer(new Runnable() {
            @Override
            public void run() {
                if (AdStubConfig.isNoFill(AdStubConfig.FACEBOOK)) {
                    listener.onError(RewardedVideoAd.this, AdError.NO_FILL);
                } else {
                    loaded = true;
                    listener.onAdLoaded(RewardedVideoAd.this);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        AdStubActivity.show(context, "Facebook video", new AdStubActivity.Listener() {
            @Override
            public void onShown() {
                listener.onLoggingImpression(RewardedVideoAd.this);
            }

            @Override
            public void onClicked() {
                listener.onAdClicked(RewardedVideoAd.this);
            }

            @Override
            public void onClosed(boolean completed) {
                if (completed) {
                    listener.onRewardedVideoCompleted();
                }
                listener.onRewardedVideoClosed();
            }
        });
    }
}

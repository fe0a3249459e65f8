// Shared part of the stand-ins for Facebook Audience Network's full-screen ads (InterstitialAd,
// RewardedVideoAd): a load answers (after a post) loaded, or AdError.NO_FILL while AdStubConfig's
// facebook switch is on; show opens a loaded ad once on the stand-in ad screen, where a tap is a
// click, and hands its shown and closed reports to the ad type.
package com.facebook.ads;

import android.content.Context;

import com.ixtenix.adstub.AdStubActivity;
import com.ixtenix.adstub.AdStubConfig;

abstract class FullScreenAd<L extends AdListener> implements Ad {

    private final Context context;
    private final String placementId;
    private final String title;
    L listener;
    boolean loaded;

    FullScreenAd(Context context, String placementId, String title) {
        this.context = context;
        this.placementId = placementId;
        this.title = title;
    }

    /** The ad screen came up. */
    abstract void onShown();

    /** @param completed a video was watched to the end */
    abstract void onClosed(boolean completed);

    public void setAdListener(L listener) {
        this.listener = listener;
    }

    public void loadAd() {
        AdStubConfig.answer(new Runnable() {
            @Override
            public void run() {
                if (AdStubConfig.isNoFill(AdStubConfig.FACEBOOK)) {
                    listener.onError(FullScreenAd.this, AdError.NO_FILL);
                } else {
                    loaded = true;
                    listener.onAdLoaded(FullScreenAd.this);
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
        AdStubActivity.show(context, title, new AdStubActivity.Listener() {
            @Override
            public void onShown() {
                FullScreenAd.this.onShown();
            }

            @Override
            public void onClicked() {
                listener.onAdClicked(FullScreenAd.this);
            }

            @Override
            public void onClosed(boolean completed) {
                FullScreenAd.this.onClosed(completed);
            }
        });
    }

    public void destroy() {
        loaded = false;
    }
}

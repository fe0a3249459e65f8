// Stand-in for Facebook Audience Network's InterstitialAd: a load answers (after a post) loaded, or
// AdError.NO_FILL while AdStubConfig's facebook switch is on; show opens the stand-in ad screen
// and reports displayed, clicked and dismissed (load and show shared with RewardedVideoAd in
// FullScreenAd).
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd extends FullScreenAd<InterstitialAdListener> {

    public InterstitialAd(Context context, String placementId) {
        super(context, placementId, "Facebook");
    }

    @Override
    void onShown() {
        listener.onInterstitialDisplayed(this);
        listener.onLoggingImpression(this);
    }

    @Override
    void onClosed(boolean completed) {
        listener.onInterstitialDismissed(this);
    }
}

// Stand-in for AppLovin's AppLovinIncentivizedInterstitial (rewarded video): preload answers
// (after a post) with an ad, or 204 (no fill) while AdStubConfig's applovin switch is on; show
// opens the stand-in ad screen, and a close after a completed video (AdStubConfig.videoCompleted)
// verifies the reward before the ad is hidden.
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.ixtenix.adstub.AdStubActivity;
import com.ixtenix.adstub.AdStubConfig;

import java.util.HashMap;
import java.util.Map;

public class AppLovinIncentivizedInterstitial {

    private static final int NO_FILL = 204;

    private final String zoneId;
    private final AppLovinSdk sdk;
    private AppLovinAd ad;

    private AppLovinIncentivizedInterstitial(String zoneId, AppLovinSdk sdk) {
        this.zoneId = zoneId;
        this.sdk = sdk;
    }

    public static AppLovinIncentivizedInterstitial create(AppLovinSdk sdk) {
        return new AppLovinIncentivizedInterstitial(null, sdk);
    }

    public static AppLovinIncentivizedInterstitial create(String zoneId, AppLovinSdk sdk) {
        return new AppLovinIncentivizedInterstitial(zoneId, sdk);
    }

    public void preload(final AppLovinAdLoadListener listener) {
        AdStubConfig.answer(new Runnable() {
            @Override
            public void run() {
                if (AdStubConfig.isNoFill(AdStubConfig.APPLOVIN)) {
                    listener.failedToReceiveAd(NO_FILL);
                } else {
                    ad = new AppLovinAd() {
                    };
                    listener.adReceived(ad);
                }
            }
        });
    }

    public boolean isAdReadyToDisplay() {
        return ad != null;
    }

    public void show(Context context, final AppLovinAdRewardListener rewardListener,
                     final AppLovinAdVideoPlaybackListener playbackListener,
                     final AppLovinAdDisplayListener displayListener) {
        final AppLovinAd shown = ad;
        if (shown == null) {
            return;
        }
        ad = null;
        AdStubActivity.show(context, "AppLovin video", new AdStubActivity.Listener() {
            @Override
            public void onShown() {
                displayListener.adDisplayed(shown);
                playbackListener.videoPlaybackBegan(shown);
            }

            @Override
            public void onClicked() {
            }

            @Override
            public void onClosed(boolean completed) {
                // The percent viewed is fixed at 100 or 50 here, not measured as the real SDK does
                // from actual playback.
                playbackListener.videoPlaybackEnded(shown, completed ? 100 : 50, completed);
                if (completed) {
                    // The reward is always one unit of "coins" here, whereas the real SDK takes
                    // currency and amount from its server's reward validation.
                    Map<String, String> response = new HashMap<>();
                    response.put("currency", "coins");
                    response.put("amount", "1");
                    rewardListener.userRewardVerified(shown, response);
                }
                displayListener.adHidden(shown);
            }
        });
    }
}

// Stand-in for AppLovin's AppLovinAdService: loadNextAd answers (after a post) with an ad, or 204
// (no fill) while AdStubConfig's applovin switch is on.
package com.applovin.sdk;

import com.ixtenix.adstub.AdStubConfig;

public class AppLovinAdService {

    AppLovinAdService() {
    }

    public void loadNextAd(AppLovinAdSize size, final AppLovinAdLoadListener listener) {
        AdStubConfig.answer(new Runnable() {
            @Override
            public void run() {
                if (AdStubConfig.isNoFill(AdStubConfig.APPLOVIN)) {
                    listener.failedToReceiveAd(204);
                } else {
                    listener.adReceived(new AppLovinAd() {
                    });
                }
            }
        });
    }
}

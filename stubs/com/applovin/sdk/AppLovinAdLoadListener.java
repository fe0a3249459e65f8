// Stand-in for AppLovin's AppLovinAdLoadListener (error 204 = no fill).
package com.applovin.sdk;

public interface AppLovinAdLoadListener {

    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}

// Stand-in for AppLovin's AppLovinInterstitialAd: its dialog shows an ad on the stand-in ad
// screen and reports displayed, clicked and hidden.
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinSdk;
import com.ixtenix.adstub.AdStubActivity;

public final class AppLovinInterstitialAd {

    private AppLovinInterstitialAd() {
    }

    /**
     * The sdk argument is ignored in this stub, unlike AppLovin, whose dialog is bound to the SDK
     * instance it is given.
     */
    public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, final Context context) {
        return new AppLovinInterstitialAdDialog() {
            private AppLovinAdDisplayListener displayListener;
            private AppLovinAdClickListener clickListener;

            @Override
            public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
                displayListener = listener;
            }

            @Override
            public void setAdClickListener(AppLovinAdClickListener listener) {
                clickListener = listener;
            }

            @Override
            public void showAndRender(final AppLovinAd ad) {
                AdStubActivity.show(context, "AppLovin", new AdStubActivity.Listener() {
                    @Override
                    public void onShown() {
                        if (displayListener != null) {
                            displayListener.adDisplayed(ad);
                        }
                    }

                    @Override
                    public void onClicked() {
                        if (clickListener != null) {
                            clickListener.adClicked(ad);
                        }
                    }

                    @Override
                    public void onClosed(boolean completed) {
                        if (displayListener != null) {
                            displayListener.adHidden(ad);
                        }
                    }
                });
            }
        };
    }
}

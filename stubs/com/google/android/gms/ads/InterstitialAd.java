// Stand-in for Google Mobile Ads' InterstitialAd: a load answers (after a post) loaded, or no-fill
// while AdStubConfig's admob switch is on; show opens the stand-in ad screen and reports opened,
// left application (a click) and closed.
package com.google.android.gms.ads;

import android.content.Context;

import com.ixtenix.adstub.AdStubActivity;
import com.ixtenix.adstub.AdStubConfig;

public class InterstitialAd {

    private final Context context;
    private String adUnitId;
    private AdListener adListener = new AdListener() {
    };
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        AdStubConfig.answer(new Runnable() {
            @Override
            public void run() {
                if (AdStubConfig.isNoFill(AdStubConfig.ADMOB)) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                } else {
                    loaded = true;
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        AdStubActivity.show(context, "AdMob", new AdStubActivity.Listener() {
            @Override
            public void onShown() {
                adListener.onAdOpened();
            }

            @Override
            public void onClicked() {
                adListener.onAdLeftApplication();
            }

            @Override
            public void onClosed(boolean completed) {
                adListener.onAdClosed();
            }
        });
    }
}

// Stand-in for Millennial Media's InterstitialAd: a load answers (after a post) ready, or error
// code 5 (no ads) while AdStubConfig's millennial switch is on; show opens the stand-in ad screen
// and reports shown, clicked and closed.
package com.millennialmedia;

import android.content.Context;

import com.ixtenix.adstub.AdStubActivity;
import com.ixtenix.adstub.AdStubConfig;

public class InterstitialAd {

    public static class InterstitialAdMetadata {
    }

    public static class InterstitialErrorStatus {
        private final int errorCode;

        InterstitialErrorStatus(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }

        @Override
        public String toString() {
            return "error " + errorCode;
        }
    }

    public interface InterstitialListener {
        void onLoaded(InterstitialAd interstitialAd);

        void onLoadFailed(InterstitialAd interstitialAd, InterstitialErrorStatus errorStatus);

        void onShown(InterstitialAd interstitialAd);

        void onShowFailed(InterstitialAd interstitialAd, InterstitialErrorStatus errorStatus);

        void onClosed(InterstitialAd interstitialAd);

        void onClicked(InterstitialAd interstitialAd);

        void onAdLeftApplication(InterstitialAd interstitialAd);

        void onExpired(InterstitialAd interstitialAd);
    }

    private InterstitialListener listener;
    private boolean ready;

    private InterstitialAd() {
    }

    public static InterstitialAd createInstance(String placementId) throws MMException {
        if (placementId == null) {
            throw new MMException("placement id is required");
        }
        return new InterstitialAd();
    }

    public void setListener(InterstitialListener listener) {
        this.listener = listener;
    }

    public void load(Context context, InterstitialAdMetadata metadata) {
        AdStubConfig.answer(new Runnable() {
            @Override
            public void run() {
                if (AdStubConfig.isNoFill(AdStubConfig.MILLENNIAL)) {
                    listener.onLoadFailed(InterstitialAd.this, new InterstitialErrorStatus(5));
                } else {
                    // ready stays true until show, because onExpired is never called here, unlike
                    // the SDK, whose loaded interstitials expire and report onExpired.
                    ready = true;
                    listener.onLoaded(InterstitialAd.this);
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show(Context context) throws MMException {
        if (context == null) {
            throw new MMException("context is required");
        }
        if (!ready) {
            listener.onShowFailed(this, new InterstitialErrorStatus(4));
            return;
        }
        ready = false;
        AdStubActivity.show(context, "Millennial Media", new AdStubActivity.Listener() {
            @Override
            public void onShown() {
                listener.onShown(InterstitialAd.this);
            }

            @Override
            public void onClicked() {
                listener.onClicked(InterstitialAd.this);
            }

            @Override
            public void onClosed(boolean completed) {
                listener.onClosed(InterstitialAd.this);
            }
        });
    }
}

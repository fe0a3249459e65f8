// Stand-in for Vungle's static SDK: init is ready at once (success posted); a load answers (after
// a post) playable, or an error while AdStubConfig's vungle switch is on; playing a loaded
// placement opens the stand-in ad screen and ends with "successful view" when the video was
// completed (AdStubConfig.videoCompleted).
package com.vungle.warren;

import android.content.Context;

import com.ixtenix.adstub.AdStubActivity;
import com.ixtenix.adstub.AdStubConfig;

import java.util.HashSet;
import java.util.Set;

public final class Vungle {

    public enum Consent {
        OPTED_IN,
        OPTED_OUT
    }

    private static Context appContext;
    private static Consent consent = Consent.OPTED_OUT;
    private static final Set<String> LOADED = new HashSet<>();

    private Vungle() {
    }

    public static boolean isInitialized() {
        return appContext != null;
    }

    public static void init(String appId, Context context, final InitCallback callback) {
        if (appId == null) {
            callback.onError(new IllegalArgumentException("app id is required"));
            return;
        }
        // isInitialized turns true here, before onSuccess is posted, while the SDK reports
        // initialized only once init completes.
        appContext = context.getApplicationContext();
        AdStubConfig.answer(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }

    public static void updateConsentStatus(Consent status, String consentMessageVersion) {
        consent = status;
    }

    public static boolean canPlayAd(String placementId) {
        return LOADED.contains(placementId);
    }

    public static void loadAd(final String placementId, final LoadAdCallback callback) {
        AdStubConfig.answer(new Runnable() {
            @Override
            public void run() {
                if (AdStubConfig.isNoFill(AdStubConfig.VUNGLE)) {
                    callback.onError(placementId, new Exception("No fill"));
                } else {
                    LOADED.add(placementId);
                    callback.onAdLoad(placementId);
                }
            }
        });
    }

    /**
     * The config is ignored, so every play looks the same, whereas Vungle's AdConfig changes play
     * options such as muting.
     */
    public static void playAd(final String placementId, AdConfig config, final PlayAdCallback callback) {
        if (appContext == null || !LOADED.remove(placementId)) {
            callback.onError(placementId, new IllegalStateException("ad not loaded"));
            return;
        }
        final boolean[] clicked = new boolean[1];
        AdStubActivity.show(appContext, "Vungle", new AdStubActivity.Listener() {
            @Override
            public void onShown() {
                callback.onAdStart(placementId);
            }

            @Override
            public void onClicked() {
                clicked[0] = true;
            }

            @Override
            public void onClosed(boolean completed) {
                callback.onAdEnd(placementId, completed, clicked[0]);
            }
        });
    }
}

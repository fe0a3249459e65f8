// Stand-in for Unity Ads' static SDK: initialize answers (after a post) with every placement
// ready, or NO_FILL while AdStubConfig's "applifier" switch is on; showing a ready placement opens
// the stand-in ad screen and finishes COMPLETED (AdStubConfig.videoCompleted) or SKIPPED.
package com.unity3d.ads;

import android.app.Activity;

import com.ixtenix.adstub.AdStubActivity;
import com.ixtenix.adstub.AdStubConfig;

public final class UnityAds {

    public enum PlacementState { READY, NOT_AVAILABLE, DISABLED, WAITING, NO_FILL }

    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { NOT_INITIALIZED, INITIALIZE_FAILED, INVALID_ARGUMENT, SHOW_ERROR, INTERNAL_ERROR }

    private static final String NETWORK = "applifier";
    private static IUnityAdsListener listener;
    private static volatile boolean initialized;

    private UnityAds() {
    }

    public static void initialize(Activity activity, String gameId, IUnityAdsListener unityAdsListener, boolean testMode) {
        listener = unityAdsListener;
        AdStubConfig.answer(new Runnable() {
            @Override
            public void run() {
                // Only the flag is set; onUnityAdsReady is never called, unlike Unity Ads, so
                // callers here must poll isReady.
                initialized = true;
            }
        });
    }

    public static PlacementState getPlacementState(String placementId) {
        if (!initialized) {
            return PlacementState.NOT_AVAILABLE;
        }
        // The placement id is ignored and every placement shares one state, while Unity Ads tracks
        // each placement apart.
        return AdStubConfig.isNoFill(NETWORK) ? PlacementState.NO_FILL : PlacementState.READY;
    }

    public static boolean isReady(String placementId) {
        return getPlacementState(placementId) == PlacementState.READY;
    }

    public static void show(Activity activity, final String placementId) {
        if (!isReady(placementId)) {
            listener.onUnityAdsError(UnityAdsError.SHOW_ERROR, placementId + " is not ready");
            return;
        }
        AdStubActivity.show(activity, "Unity Ads", new AdStubActivity.Listener() {
            @Override
            public void onShown() {
                listener.onUnityAdsStart(placementId);
            }

            @Override
            public void onClicked() {
            }

            @Override
            public void onClosed(boolean completed) {
                listener.onUnityAdsFinish(placementId, completed ? FinishState.COMPLETED : FinishState.SKIPPED);
            }
        });
    }
}

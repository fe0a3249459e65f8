/*
 * Starts the Unity Ads SDK once per process and fans its single listener out to two replaceable
 * listeners, one for rewarded video and one for interstitials. Ready, start and finish events go
 * to the rewarded listener when the placement id is the rewarded-video zone, and to the
 * interstitial listener otherwise. Both listeners start out as no-op listeners, so events are
 * dropped until a caller installs its own. An SDK error is only logged and clears the init flag,
 * which lets a later init call start the SDK again.
 */
package com.ixtenix.talkingfriends;

import android.app.Activity;
import android.text.TextUtils;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

public class ApplifierManager {
    private static final String TAG = "ApplifierManager";
    /**
     * Set inside the synchronized init methods and cleared from the SDK error callback.
     */
    private static boolean init;
    private static String appId;

    private static final IUnityAdsListener applifierListener = new IUnityAdsListener() {
        @Override
        public void onUnityAdsReady(String placementId) {
            if (isRewardedVideo(placementId)) {
                clipListener.onUnityAdsReady(placementId);
            } else {
                interstitialListener.onUnityAdsReady(placementId);
            }
        }

        @Override
        public void onUnityAdsStart(String placementId) {
            if (isRewardedVideo(placementId)) {
                clipListener.onUnityAdsStart(placementId);
            } else {
                interstitialListener.onUnityAdsStart(placementId);
            }
        }

        @Override
        public void onUnityAdsFinish(String placementId, UnityAds.FinishState state) {
            if (isRewardedVideo(placementId)) {
                clipListener.onUnityAdsFinish(placementId, state);
            } else {
                interstitialListener.onUnityAdsFinish(placementId, state);
            }
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError error, String msg) {
            Logger.error(TAG, "Error: " + error + " msg: " + msg);
            init= false;
        }

        public boolean isRewardedVideo(String placementId) {
            // An exact, case-sensitive match; any other placement id counts as an interstitial.
            return placementId.equals("rewardedVideoZone");
        }
    };

    private static IUnityAdsListener interstitialListener = new IUnityAdsListener() {
        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {
        }

        @Override
        public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {
        }

        @Override
        public void onUnityAdsReady(String s) {
        }

        @Override
        public void onUnityAdsStart(String s) {
        }
    };

    private static IUnityAdsListener clipListener = new IUnityAdsListener() {
        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {
        }

        @Override
        public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {
        }

        @Override
        public void onUnityAdsReady(String s) {
        }

        @Override
        public void onUnityAdsStart(String s) {
        }
    };

    public static synchronized void init(BaseAdManager.AdManagerCallback callback, String id) {
        // A second call, or an empty or null id, returns without touching the SDK, so the first
        // caller's id and test-mode setting stay in effect.
        if (init || TextUtils.isEmpty(id)) {
            return;
        }

        appId = id;
        UnityAds.initialize(callback.getActivity(), appId, applifierListener,
                callback.getAdManager().runAdsInTestMode());
        // Set only after initialize returns. If initialize throws, the flag stays false and a
        // later call may retry.
        init = true;
    }

    /**
     * Same as the callback variant, but takes the activity and the test-mode flag directly.
     */
    public static synchronized void init(Activity activity, String id, boolean runAdsInTestMode) {
        if (init || TextUtils.isEmpty(id)) {
            return;
        }

        appId = id;
        UnityAds.initialize(activity, appId, applifierListener, runAdsInTestMode);
        init = true;
    }

    public static synchronized void setInterstitialListener(IUnityAdsListener listener) {
        // Takes effect from the next event, because the routing listener reads this field on each
        // call.
        interstitialListener = listener;
    }

    public static synchronized void setClipListener(IUnityAdsListener listener) {
        clipListener = listener;
    }

    /**
     * Null until init has accepted an id.
     */
    public static String getId() {
        return appId;
    }
}

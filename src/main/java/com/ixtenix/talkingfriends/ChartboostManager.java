/*
 * Starts the Chartboost SDK once and routes all of its delegate callbacks to two listeners set by
 * callers: interstitial events go to one and rewarded-video events to the other. While a listener
 * is null, its events are dropped and the matching should-request or should-display question is
 * answered false, so nothing of that kind is loaded or shown. Once a request has gone through,
 * interstitial display is always allowed, and more-apps ads are always refused. Listeners may be
 * set before or after init, since the delegate reads them on each callback.
 */
package com.ixtenix.talkingfriends;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.BaseAdManager;

public class ChartboostManager {
    /**
     * Has no reset, so once init completes, later calls never register the delegate again or
     * restart the SDK.
     */
    private static boolean init;

    private static final ChartboostDelegate chartboostDelegate = new ChartboostDelegate() {
        @Override
        public boolean shouldRequestInterstitial(String location) {
            // Interstitial requests depend on the listener: with none set the answer is false and
            // no interstitial is fetched.
            return sInterstitialListener != null ?
                    sInterstitialListener.shouldRequestInterstitial(location) : false;
        }

        public boolean shouldDisplayInterstitial(String location) {
            // Display is not gated by the listener; the decision is made at request time in
            // shouldRequestInterstitial.
            return true;
        }

        public void didCacheInterstitial(String location) {
            if (sInterstitialListener != null) {
                sInterstitialListener.didCacheInterstitial(location);
            }
        }

        public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
            if (sInterstitialListener != null) {
                sInterstitialListener.didFailToLoadInterstitial(location, error);
            }
        }

        public void didFailToRecordClick(String location, CBError.CBClickError error) {
            if (sInterstitialListener != null) {
                sInterstitialListener.didFailToRecordClick(location, error);
            }
        }

        public boolean shouldDisplayRewardedVideo(String location) {
            // Rewarded video is gated at display time instead, and refused while no clip listener
            // is set.
            return sClipListener != null ?
                    sClipListener.shouldDisplayRewardedVideo(location) : false;
        }

        public void didCacheRewardedVideo(String location) {
            if (sClipListener != null) {
                sClipListener.didCacheRewardedVideo(location);
            }
        }

        public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
            if (sClipListener != null) {
                sClipListener.didFailToLoadRewardedVideo(location, error);
            }
        }

        public void didDismissRewardedVideo(String location) {
            if (sClipListener != null) {
                sClipListener.didDismissRewardedVideo(location);
            }
        }

        public void didCloseRewardedVideo(String location) {
            if (sClipListener != null) {
                sClipListener.didCloseRewardedVideo(location);
            }
        }

        public void didClickRewardedVideo(String location) {
            if (sClipListener != null) {
                sClipListener.didClickRewardedVideo(location);
            }
        }

        public void didCompleteRewardedVideo(String location, int reward) {
            if (sClipListener != null) {
                sClipListener.didCompleteRewardedVideo(location, reward);
            }
        }

        public void didDisplayRewardedVideo(String location) {
            if (sClipListener != null) {
                sClipListener.didDisplayRewardedVideo(location);
            }
        }

        // Routed to the clip listener, like the other video callbacks.
        public void willDisplayVideo(String location) {
            if (sClipListener != null) {
                sClipListener.willDisplayVideo(location);
            }
        }

        public void didDismissInterstitial(String location) {
            if (sInterstitialListener != null) {
                sInterstitialListener.didDismissInterstitial(location);
            }
        }

        public void didCloseInterstitial(String location) {
            if (sInterstitialListener != null) {
                sInterstitialListener.didCloseInterstitial(location);
            }
        }

        public void didClickInterstitial(String location) {
            if (sInterstitialListener != null) {
                sInterstitialListener.didClickInterstitial(location);
            }
        }

        public boolean shouldDisplayMoreApps(String location) {
            return false;    // this type of ad is not supported and will not be shown
        }

        public boolean shouldRequestMoreApps(String location) {
            return false;    // this type of ad is not supported and will not be shown
        }};

    /**
     * Read by the delegate on every callback, and may be null.
     */
    private static ChartboostDelegate sInterstitialListener;
    private static ChartboostDelegate sClipListener;

    public static synchronized void init(BaseAdManager.AdManagerCallback callback, String appId, String appSignature) {
        // The thread check comes before the early return, so a repeat call is checked as well.
        Util.ensureUiThread();

        if (init) {
            return;
        }

        Activity activity = callback.getActivity();
        Chartboost.startWithAppId(activity, appId, appSignature);
        // In debug mode the SDK logs everything; otherwise it logs at the integration level.
        Chartboost.setLoggingLevel(callback.isInDebugMode()
                ? CBLogging.Level.ALL
                : CBLogging.Level.INTEGRATION);
        Chartboost.setShouldHideSystemUI(true);
        // Registered before onCreate, so the delegate is in place by the time the SDK's activity
        // hook runs.
        Chartboost.setDelegate(chartboostDelegate);
        Chartboost.onCreate(activity);
        Logger.debug("Chartboost", "Chartboost sdk version: " + Chartboost.getSDKVersion());
        // The flag is set last. If any SDK call above throws, init stays false and a later call
        // repeats the whole sequence.
        init = true;
    }

    public static synchronized void setInterstitialListener(ChartboostDelegate listener) {
        sInterstitialListener = listener;
    }

    public static synchronized void setClipListener(ChartboostDelegate listener) {
        sClipListener = listener;
    }
}

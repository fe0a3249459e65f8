/*
 * Starts a Leadbolt AppTracker session once per process and routes its module callbacks to a
 * rewarded-video listener or an interstitial listener. A callback counts as rewarded video when
 * its position equals AdParams.LeadBolt.videoPosition; all other positions go to the interstitial
 * listener. Listeners may be swapped or left null at any time, and a null listener simply drops
 * its events. Events can reach the listeners only after init has run, because init is what
 * registers the routing listener.
 */
package com.ixtenix.talkingfriends;

import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.track.AppTracker;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;

public class LeadboltSessionManager {
    private static final String TAG = "LeadboltSessionManager";

    /**
     * Only ever set to true, so the session is started at most once.
     */
    private static boolean isLeadBoldInitialised;

    static synchronized public void init(BaseAdManager.AdManagerCallback callback, String appId) {
        Util.ensureUiThread();

        // The routing listener is registered on every call, before the once-only guard, so each
        // init installs it again.
        AppTracker.setModuleListener(moduleListener);
        if (!isLeadBoldInitialised) {
            Logger.debug(TAG, "Leadbolt first run initializing ");
            // The session uses the application context rather than the activity. In test mode the
            // test app id replaces the one passed in.
            AppTracker.startSession(callback.getActivity().getApplicationContext(),
                                    callback.getAdManager().runAdsInTestMode() ? AdParams.LeadBolt.testAppID : appId);
            isLeadBoldInitialised = true;
        }
    }

    private static final AppModuleListener moduleListener = new AppModuleListener() {
        @Override
        public void onModuleLoaded(String position) {
            // When the position is the video position but no clip listener is set, the event is
            // dropped rather than sent to the interstitial listener; the other module callbacks
            // follow the same pattern.
            if (isRewardedVideo(position)) {
                if (sClipListener != null) {
                    sClipListener.onModuleLoaded(position);
                }
            } else if (sInterstitialListener != null) {
                sInterstitialListener.onModuleLoaded(position);
            }
        }

        @Override
        public void onModuleFailed(String position, String error, boolean consumed) {
            if (isRewardedVideo(position)) {
                if (sClipListener != null) {
                    sClipListener.onModuleFailed(position, error, consumed);
                }
            } else if (sInterstitialListener != null) {
                sInterstitialListener.onModuleFailed(position, error, consumed);
            }
        }

        @Override
        public void onModuleClosed(String position) {
            if (isRewardedVideo(position)) {
                if (sClipListener != null) {
                    sClipListener.onModuleClosed(position);
                }
            } else if (sInterstitialListener != null) {
                sInterstitialListener.onModuleClosed(position);
            }

        }

        @Override
        public void onModuleClicked(String position) {
            if (isRewardedVideo(position)) {
                if (sClipListener != null) {
                    sClipListener.onModuleClicked(position);
                }
            } else if (sInterstitialListener != null) {
                sInterstitialListener.onModuleClicked(position);
            }
        }

        @Override
        public void onModuleCached(String position) {
            if (isRewardedVideo(position)) {
                if (sClipListener != null) {
                    sClipListener.onModuleCached(position);
                }
            } else if (sInterstitialListener != null) {
                sInterstitialListener.onModuleCached(position);
            }
        }

        @Override
        public void onMediaFinished(boolean completed) {
            // Media completion carries no position, so it goes only to the clip listener.
            if (sClipListener != null) {
                sClipListener.onMediaFinished(completed);
            }
        }
    };

    private static AppModuleListener sInterstitialListener;
    private static AppModuleListener sClipListener;

    static synchronized public void setClipListener(AppModuleListener listener) {
        sClipListener = listener;
    }

    static synchronized public void setInterstitialListener(AppModuleListener listener) {
        sInterstitialListener = listener;
    }

    private static boolean isRewardedVideo(String position) {
        // equals is called on the constant, so a null position does not match and is routed as an
        // interstitial, provided the constant itself is set.
        return AdParams.LeadBolt.videoPosition.equals(position);
    }
}

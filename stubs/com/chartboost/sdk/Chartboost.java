// Stand-in for Chartboost's static SDK: caching answers (after a post) through the one delegate,
// cached or NO_AD_FOUND while AdStubConfig's chartboost switch is on; showing a cached location
// opens the stand-in ad screen in the started activity, and a closed rewarded video counts as
// completed when AdStubConfig.videoCompleted is set.
package com.chartboost.sdk;

import android.app.Activity;

import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.ixtenix.adstub.AdStubActivity;
import com.ixtenix.adstub.AdStubConfig;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

public final class Chartboost {

    private static final int REWARD = 1;

    private static ChartboostDelegate delegate = new ChartboostDelegate() {
    };
    private static WeakReference<Activity> activity = new WeakReference<>(null);
    private static String appId;
    private static CBLogging.Level loggingLevel = CBLogging.Level.INTEGRATION;
    private static boolean hideSystemUI;
    private static final Set<String> CACHED_INTERSTITIALS = new HashSet<>();
    private static final Set<String> CACHED_VIDEOS = new HashSet<>();

    private Chartboost() {
    }

    /**
     * The app signature is ignored here; the real SDK uses it with the app id to authenticate the
     * app.
     */
    public static void startWithAppId(Activity host, String id, String appSignature) {
        activity = new WeakReference<>(host);
        appId = id;
    }

    public static void setLoggingLevel(CBLogging.Level level) {
        loggingLevel = level;
    }

    /**
     * The flag is only stored in this stub, while the real SDK hides the system UI when it shows
     * an ad.
     */
    public static void setShouldHideSystemUI(boolean hide) {
        hideSystemUI = hide;
    }

    public static void setDelegate(ChartboostDelegate chartboostDelegate) {
        delegate = chartboostDelegate;
    }

    public static void onCreate(Activity host) {
        activity = new WeakReference<>(host);
    }

    public static void onStart(Activity host) {
        activity = new WeakReference<>(host);
    }

    /**
     * Gives a fixed string here instead of the real SDK's version number.
     */
    public static String getSDKVersion() {
        return "stand-in";
    }

    /** The stand-in's ad screens handle the back key themselves, so nothing is closed here. */
    public static boolean onBackPressed() {
        return false;
    }

    public static void cacheInterstitial(final String location) {
        if (!delegate.shouldRequestInterstitial(location)) {
            return;
        }
        AdStubConfig.answer(new Runnable() {
            @Override
            public void run() {
                if (AdStubConfig.isNoFill(AdStubConfig.CHARTBOOST)) {
                    delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
                } else {
                    CACHED_INTERSTITIALS.add(location);
                    delegate.didCacheInterstitial(location);
                }
            }
        });
    }

    public static boolean hasInterstitial(String location) {
        return CACHED_INTERSTITIALS.contains(location);
    }

    public static void showInterstitial(final String location) {
        Activity host = activity.get();
        if (host == null || !CACHED_INTERSTITIALS.contains(location) || !delegate.shouldDisplayInterstitial(location)) {
            delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.INTERNAL);
            return;
        }
        CACHED_INTERSTITIALS.remove(location);
        AdStubActivity.show(host, "Chartboost", new AdStubActivity.Listener() {
            @Override
            public void onShown() {
                delegate.didDisplayInterstitial(location);
            }

            @Override
            public void onClicked() {
                delegate.didClickInterstitial(location);
            }

            @Override
            public void onClosed(boolean completed) {
                delegate.didDismissInterstitial(location);
                delegate.didCloseInterstitial(location);
            }
        });
    }

    public static void cacheRewardedVideo(final String location) {
        AdStubConfig.answer(new Runnable() {
            @Override
            public void run() {
                if (AdStubConfig.isNoFill(AdStubConfig.CHARTBOOST)) {
                    delegate.didFailToLoadRewardedVideo(location, CBError.CBImpressionError.NO_AD_FOUND);
                } else {
                    CACHED_VIDEOS.add(location);
                    delegate.didCacheRewardedVideo(location);
                }
            }
        });
    }

    public static boolean hasRewardedVideo(String location) {
        return CACHED_VIDEOS.contains(location);
    }

    public static void showRewardedVideo(final String location) {
        Activity host = activity.get();
        if (host == null || !CACHED_VIDEOS.contains(location) || !delegate.shouldDisplayRewardedVideo(location)) {
            delegate.didFailToLoadRewardedVideo(location, CBError.CBImpressionError.INTERNAL);
            return;
        }
        CACHED_VIDEOS.remove(location);
        delegate.willDisplayVideo(location);
        AdStubActivity.show(host, "Chartboost video", new AdStubActivity.Listener() {
            @Override
            public void onShown() {
                delegate.didDisplayRewardedVideo(location);
            }

            @Override
            public void onClicked() {
                delegate.didClickRewardedVideo(location);
            }

            @Override
            public void onClosed(boolean completed) {
                // A completed video always pays REWARD, a fixed 1 here, where the real SDK passes
                // the amount set for the app.
                if (completed) {
                    delegate.didCompleteRewardedVideo(location, REWARD);
                }
                delegate.didDismissRewardedVideo(location);
                delegate.didCloseRewardedVideo(location);
            }
        });
    }
}

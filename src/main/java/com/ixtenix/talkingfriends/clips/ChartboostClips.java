/*
 * Rewarded-video provider backed by Chartboost on the fixed "Game Over" location. setup resolves
 * the app ID and signature, then initialises the SDK on the UI thread while the calling thread
 * waits. loadClip caches a video and polls until one is available, setting hasClip; showClip
 * consumes hasClip and plays the video. The anonymous delegate tracks each view through adShown
 * and rewardAmount and reports it via videoCompleted on close. onNewIntent also reports when an ad
 * is still marked as shown.
 */
package com.ixtenix.talkingfriends.clips;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.ChartboostManager;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

public class ChartboostClips extends ClipProvider<ChartboostClips.GridParams> {

    private static final String TAG = "ChartboostClips";

    public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {
        public String appId;
        public String appSignature;

        @Override
        protected String getParams() {
            // Produces e.g. "appId=a,appSignature=b", with "null" for any missing value.
            return "appId=" + appId + "," + "appSignature=" + appSignature;
        }
    }

    private int nSetup;

    /**
     * Set to getAmount() on a completed view, and reset to 0 when a video is about to display and
     * after each report.
     */
    private int rewardAmount;

    /**
     * Set in shouldDisplayRewardedVideo and cleared by didCloseRewardedVideo or onNewIntent.
     */
    private boolean adShown;

    @Override
    public String getIAPUID() {
        return getProviderID();
    }

    @Override
    public void onNewIntent() {
        super.onNewIntent();

        if (!adShown) {
            return;
        }

        adShown = false;
        Logger.debug(TAG, "");
        // Reports whatever reward is pending, 0 if the video was not completed, then clears it.
        videoCompleted(rewardAmount, false);
        rewardAmount = 0;
    }

    @Override
    public synchronized boolean showClip() {
        // Don't show the clip if our clip isn't ready
        if (!hasClip) {
            return false;
        } else {
            // Cleared before the availability check, so a refused show still needs a new loadClip.
            hasClip = false;
        }

        // The location string must match the one cached in loadClip, since availability is checked
        // per location.
        if (!Chartboost.hasRewardedVideo("Game Over")) {
            return false;
        }

        getAdManager().checkIfInterstitialWillBeShown(getProviderID());
        Chartboost.showRewardedVideo("Game Over");

        return true;
    }

    @Override
    public void setup() {
        // Checks the non-test values, which fall back to AdParams defaults, so this throws only
        // when both the grid value and the default are null.
        if (getAppId(false) == null || getAppSignature(false) == null) {
            throw new MissingAdProviderIdException(this);
        }

        // Only the first call goes past this point; later calls return once the IDs pass the check
        // above.
        if (nSetup++ > 0) {
            return;
        }
        super.setup();
        // Chartboost is initialised on the UI thread; wait here until that is done
        synchronized (this) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (ChartboostClips.this) {
                        ChartboostManager.setClipListener(chartboostListener);
                        // In test mode, the AdParams test ID and signature are used instead of the
                        // grid values.
                        ChartboostManager.init(AdManager.getAdManagerCallback(), getAppId(isInTestMode()), getAppSignature(isInTestMode()));
                        Chartboost.onStart(getActivity());
                        ChartboostClips.this.notify();
                    }
                }
            });
            try {
                // If interrupted, the stack trace is printed and setup returns without knowing
                // whether initialisation finished.
                this.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    private String getAppId(boolean isTestMode) {
        // Precedence: the test ID in test mode, else the grid appId, else the AdParams default;
        // getAppSignature follows the same order.
        return isTestMode ? AdParams.ChartBoost.testAppID : (getGridParams().appId == null ? AdParams.ChartBoost.appID : getGridParams().appId);
    }

    private String getAppSignature(boolean isTestMode) {
        return isTestMode ? AdParams.ChartBoost.testAppSignature : (getGridParams().appSignature == null ? AdParams.ChartBoost.appSignature : getGridParams().appSignature);
    }

    private final ChartboostDelegate chartboostListener = new ChartboostDelegate() {
        @Override
        public boolean shouldDisplayRewardedVideo(String location) {
            Logger.debug(TAG, String.format("SHOULD DISPLAY REWARDED VIDEO: '%s'", location == null ? "null" : location));
            // Starts a view: clears any earlier reward and marks the ad as shown; returning true
            // lets the SDK display it.
            rewardAmount = 0;
            adShown = true;
            return true;
        }

        @Override
        public void didCacheRewardedVideo(String location) {
            Logger.debug(TAG, String.format("DID CACHE REWARDED VIDEO: '%s'", location == null ? "null" : location));

        }

        @Override
        public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
            Logger.debug(TAG, String.format("DID FAIL TO LOAD REWARDED VIDEO: '%s', Error:  %s", location == null ? "null" : location, error.name()));
        }

        @Override
        public void didDismissRewardedVideo(String location) {
            Logger.debug(TAG, String.format("DID DISMISS REWARDED VIDEO '%s'", location == null ? "null" : location));
        }

        @Override
        public void didCloseRewardedVideo(String location) {
            Logger.debug(TAG, String.format("DID CLOSE REWARDED VIDEO '%s'", location == null ? "null" : location));
            // Reports once the video closes, paying getAmount() only if didCompleteRewardedVideo
            // ran first, then resets the view state.
            videoCompleted(rewardAmount, false);
            adShown = false;
            rewardAmount = 0;
        }

        @Override
        public void didClickRewardedVideo(String location) {
            Logger.debug(TAG, String.format("DID CLICK REWARDED VIDEO '%s'", location == null ? "null" : location));
        }

        @Override
        public void didCompleteRewardedVideo(String location, int reward) {
            Logger.debug(TAG, String.format("DID COMPLETE REWARDED VIDEO '%s' FOR REWARD %d", location == null ? "null" : location, reward));
            // The SDK's reward argument is only logged; the amount granted here comes from
            // getAmount().
            rewardAmount = getAmount();
        }

        @Override
        public void didDisplayRewardedVideo(String location) {
            Logger.debug(TAG, String.format("DID DISPLAY REWARDED VIDEO '%s' FOR REWARD", location));
        }

        @Override
        public void willDisplayVideo(String location) {
            Logger.debug(TAG, String.format("WILL DISPLAY VIDEO '%s", location));
            // Starts loading the next video as soon as this one is about to display.
            preloadVideo();
        }

    };

    public boolean loadClip() {
        if (checkPointsOnLoadClip) {
            checkPoints();
        }
        if (hasClip) {
            return true;
        }

        // Requests caching for the location before polling hasRewardedVideo.
        Chartboost.cacheRewardedVideo("Game Over");

        long tmStart = System.currentTimeMillis();

        // At most three checks with one-second sleeps, ending early when loading was stopped after
        // submitTime or when timeout ms have elapsed since tmStart.
        for (int i = 0; i < 3; i++) {
            if (hasClip) {
                return true;
            }
            if (clipManager.getTmStopLoading() > submitTime || (System.currentTimeMillis() - tmStart) > timeout) {
                return false;
            }
            if (Chartboost.hasRewardedVideo("Game Over")) {
                hasClip = true;
                Logger.debug(TAG, "ChartboostClips loaded");
                return true;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                // do nothing
            }
        }

        return false;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    @Override
    public String getO7CallProviderID() {
        return "chartboost-clips";

    }

    @Override
    protected int getPoints() {
        return 0;
    }

    @Override
    public String getProviderID() {
        return "ChartboostClips";
    }

    @Override
    protected boolean spendPoints(Activity activity, int points) {
        return true;
    }
}

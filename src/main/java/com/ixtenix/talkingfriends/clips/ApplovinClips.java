/*
 * Rewarded-video provider backed by AppLovin incentivized interstitials, with a 13-plus variant
 * chosen in the constructor that uses its own IDs and age gate. setup creates the interstitial
 * once from the SDK key. loadClip starts a preload and polls until the ad is ready, setting
 * hasClip. showClip consumes hasClip and shows the ad with this object as reward, playback and
 * display listener. The playback and display callbacks fill mRewardAmount and adShown, and
 * adHidden or onNewIntent turns them into a videoCompleted report before the next preload.
 */
package com.ixtenix.talkingfriends.clips;

import android.app.Activity;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.ApplovinManager;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.exceptions.AgeGateNotPassedException;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

import java.util.Map;

public class ApplovinClips extends ClipProvider<ApplovinClips.GridParams>
        implements AppLovinAdLoadListener, AppLovinAdRewardListener,
        AppLovinAdVideoPlaybackListener, AppLovinAdDisplayListener {

    private static final String TAG = "ApplovinClips";

    public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {
        public String sdkKey;

        @Override
        protected String getParams() {
            return "sdkKey=" + sdkKey;
        }
    }

    /**
     * Fixed for the object's lifetime; it selects the ID suffix, the default SDK key and the age
     * checks in setup, loadClip and showClip.
     */
    private final boolean mIs13Plus;
    private AppLovinIncentivizedInterstitial mAppLovinClip;
    private int nSetup;
    private String mSdkKey;

    /**
     * Reward earned by the current view. It is reset when playback begins, set to getAmount() only
     * for a fully watched video, and reported and cleared in adHidden.
     */
    private int mRewardAmount;

    /**
     * True from adDisplayed until adHidden or onNewIntent clears it; marks an ad as on screen.
     */
    private boolean adShown;

    public ApplovinClips(boolean is13Plus) {
        mIs13Plus = is13Plus;
    }

    @Override
    public String getProviderID() {
        // Example: the 13-plus variant gives "ApplovinClips-13plus" and the other gives plain
        // "ApplovinClips"; getIAPUID returns the same value.
        return "ApplovinClips" + (mIs13Plus ? "-13plus" : "");
    }

    @Override
    public String getIAPUID() {
        return getProviderID();
    }

    @Override
    public String getO7CallProviderID() {
        return "applovin-clips" + (mIs13Plus ? "-13plus" : "");
    }

    @Override
    public void onNewIntent() {
        super.onNewIntent();


        // There is nothing to report unless an ad is marked as displayed.
        if (!adShown) {
            return;
        }

        adShown = false;

        Logger.debug(TAG, "onNewIntent");

        // With no reward recorded, the view is reported at once as earning nothing. A positive
        // amount is left for adHidden, which still reports it because mRewardAmount > 0 even
        // though adShown is now false.
        if (mRewardAmount <= 0) {
            super.videoCompleted(mRewardAmount, false);
        }

    }

    @Override
    public synchronized boolean showClip() {
        // Don't show the clip if our clip isn't ready
        if (!hasClip) {
            return false;
        } else {
            hasClip = false;
        }

        // hasClip is already cleared here, so a refused age check or an ad that is not ready both
        // require a new loadClip.
        if (!canUse(mIs13Plus)) {
            return false;
        }

        if (!mAppLovinClip.isAdReadyToDisplay()) {
            return false;
        }
        getAdManager().checkIfInterstitialWillBeShown(getProviderID());
        // This object serves as reward, playback and display listener, which drives the callbacks
        // below.
        mAppLovinClip.show(getActivity(), this, this, this);

        return true;
    }

    @Override
    public void setup() {
        // The age gate is checked before the setup counter, so every call on a 13-plus provider
        // without permission throws, not just the first.
        if (mIs13Plus && !canUseOver13AdPositions()) {
            Logger.error(TAG, "setup: cannot use over 13 ad positions: " + getProviderID());
            throw new AgeGateNotPassedException(this);
        }

        if (nSetup++ > 0) {
            return;
        }
        super.setup();

        if (mIs13Plus) {
            // A key from the grid wins; otherwise each variant falls back to its own built-in key.
            mSdkKey = getGridParams().sdkKey == null
                    ? "YOUR_APPLOVIN_SDK_KEY_13PLUS"
                    : getGridParams().sdkKey;
        } else {
            mSdkKey = getGridParams().sdkKey == null
                    ? "YOUR_APPLOVIN_SDK_KEY"
                    : getGridParams().sdkKey;
        }

        if (mSdkKey == null) {
            throw new MissingAdProviderIdException(this);
        }

        mAppLovinClip = AppLovinIncentivizedInterstitial.create(
                ApplovinManager.getInstance(AdManager.getAdManagerCallback(), mSdkKey));
    }

    @Override
    public boolean loadClip() {
        if (!canUse(mIs13Plus)) {
            return false;
        }

        if (checkPointsOnLoadClip) {
            checkPoints();
        }
        if (hasClip) {
            return true;
        }

        // preload is started before polling. The loop below only watches isAdReadyToDisplay; the
        // load listener callbacks just log.
        mAppLovinClip.preload(this);

        long tmStart = System.currentTimeMillis();
        // At most three one-second waits, stopping early when loading was stopped after submitTime
        // or once timeout ms have passed since tmStart.
        for (int i = 0; i < 3; i++) {
            if (hasClip) {
                return true;
            }

            if (clipManager.getTmStopLoading() > submitTime || (System.currentTimeMillis() - tmStart) > timeout) {
                return false;
            }

            if (mAppLovinClip.isAdReadyToDisplay()) {
                hasClip = true;

                Logger.debug(TAG, "ApplovinClips loaded");
                return true;
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        return false;
    }
    @Override
    public void adDisplayed(AppLovinAd appLovinAd) {
        Logger.debug(TAG, "");
        adShown = true;
    }

    @Override
    public void adHidden(AppLovinAd appLovinAd) {
        Logger.debug(TAG, "");
        // Reports when an ad was displayed or a reward is pending. It then resets both fields so
        // the next ad starts clean, and begins preloading the next video.
        if (adShown || mRewardAmount > 0) {
            super.videoCompleted(mRewardAmount, false);
        }
        mRewardAmount = 0;
        adShown = false;
        super.preloadVideo();
    }

    @Override
    public void videoPlaybackBegan(AppLovinAd appLovinAd) {
        Logger.debug(TAG, "");
        mRewardAmount = 0;
    }

    @Override
    public void videoPlaybackEnded(AppLovinAd appLovinAd, double percentViewed, boolean fullyWatched) {
        Logger.debug(TAG, "percent viewed: " + percentViewed + " , fullyWatched: " + fullyWatched);
        // A partial view, e.g. percentViewed 80 without fullyWatched, leaves the reward at 0.
        mRewardAmount = fullyWatched ? getAmount() : 0;
    }

    @Override
    public void adReceived(AppLovinAd appLovinAd) {
        Logger.debug(TAG, "");
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        Logger.debug(TAG, "errorCode: " + errorCode);
    }

    @Override
    public void userRewardVerified(AppLovinAd appLovinAd, Map map) {
        Logger.debug(TAG, "");
    }

    @Override
    public void userOverQuota(AppLovinAd appLovinAd, Map map) {
        Logger.debug(TAG, "");
    }

    @Override
    public void userRewardRejected(AppLovinAd appLovinAd, Map map) {
        Logger.debug(TAG, "");
    }

    @Override
    public void validationRequestFailed(AppLovinAd appLovinAd, int errorCode) {
        Logger.debug(TAG, "");
    }

    @Override
    public void userDeclinedToViewAd(AppLovinAd appLovinAd) {
        Logger.debug(TAG, "");
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    @Override
    protected int getPoints() {
        return 0;
    }

    @Override
    protected boolean spendPoints(Activity activity, int points) {
        return true;
    }

}

/*
 * Rewarded-video provider backed by Unity Ads on one fixed placement. setup initialises the SDK
 * once through ApplifierManager with the grid's appId and registers this object as the listener.
 * loadClip then polls readiness and sets the shared hasClip flag. showClip consumes that flag and
 * plays the video. onUnityAdsFinish reports the reward and starts the next preload. loadClip
 * blocks its calling thread with one-second sleeps between checks.
 */
package com.ixtenix.talkingfriends.clips;

import android.app.Activity;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.ApplifierManager;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

public class ApplifierClips extends ClipProvider<ApplifierClips.GridParams>
        implements IUnityAdsListener {

    private static final String TAG = "ApplifierClips";

    public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {
        public String appId;

        @Override
        protected String getParams() {
            // Serialises the settings as "appId=<value>", giving "appId=null" when the grid
            // supplied none.
            return "appId=" + appId;
        }
    }


    /**
     * Placement name passed to every isReady, getPlacementState and show call in this class.
     */
    private final String mZoneId = "rewardedVideoZone";

    private int nSetup;

    @Override
    public String getIAPUID() {
        return getProviderID();
    }

    @Override
    public synchronized boolean showClip() {
        // Don't show the clip if our clip isn't ready
        if (!hasClip) {
            return false;
        } else {
            // The flag is cleared before the readiness check, so even a failed attempt needs a new
            // loadClip before the next show.
            hasClip = false;
        }

        boolean isReady = UnityAds.isReady(mZoneId);

        if (isReady) {
            // Called with this provider's ID just before show, and only when the placement is
            // ready.
            getAdManager().checkIfInterstitialWillBeShown(getProviderID());
            UnityAds.show(getActivity(), mZoneId);
        }

        return isReady;
    }

    @Override
    public void setup() {
        // Only the first call gets past this check; later calls return at once and just keep
        // increasing the counter, so the SDK is initialised a single time.
        if (nSetup++ > 0) {
            return;
        }
        super.setup();

        String appId = getGridParams().appId;
        // A missing appId is fatal here; unlike ChartboostClips, there is no built-in fallback.
        if (appId == null) {
            throw new MissingAdProviderIdException(this);
        }

        // Registered before init so that this object is already the listener when init runs.
        ApplifierManager.setClipListener(this);
        ApplifierManager.init(AdManager.getAdManagerCallback(), appId);
    }

    public boolean loadClip() {
        Logger.debug(TAG, "loadClip()");

        if (checkPointsOnLoadClip) {
            checkPoints();
        }
        if (hasClip) {
            return true;
        }

        long tmStart = System.currentTimeMillis();

        // Makes up to three checks with one-second sleeps. It gives up early when loading was
        // stopped after this request's submitTime, or when more than timeout ms have passed since
        // tmStart. Example: with timeout 1500, the third pass starts at about 2000 ms and returns
        // false.
        for (int i=0; i<3; i++) {
            if (hasClip) {
                return true;
            }
            if (clipManager.getTmStopLoading() > submitTime ||
                    (System.currentTimeMillis() - tmStart) > timeout)  {
                return false;
            }

            Logger.debug(TAG, "isReady: " + UnityAds.getPlacementState(mZoneId));

            if (UnityAds.isReady(mZoneId)) {
                hasClip = true;

                return true;
            }

            try {
                // An interrupt only cuts this wait short; the loop carries on.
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
        return "applifier-clips";

    }

    @Override
    public String getProviderID() {
        return "ApplifierClips";
    }

    @Override
    protected int getPoints() {
        return 0;
    }

    @Override
    protected boolean spendPoints(Activity activity, int points) {
        return true;
    }

    @Override
    public void onUnityAdsReady(final String placementId) {
        Logger.debug(TAG, "onUnityAdsReady");
    }

    @Override
    public void onUnityAdsStart(final String placementId) {
        Logger.debug(TAG, "onUnityAdsStart");
    }

    @Override
    public void onUnityAdsFinish(final String placementId, final UnityAds.FinishState result) {
        Logger.debug(TAG, "onUnityAdsFinish: " + result);
        // Only a COMPLETED finish earns getAmount(); skipped or errored views report 0, and a new
        // video is preloaded either way.
        videoCompleted(result == UnityAds.FinishState.COMPLETED ? getAmount() : 0, false);
        preloadVideo();
    }

    @Override
    public void onUnityAdsError(final UnityAds.UnityAdsError error, final String message) {
    }

}

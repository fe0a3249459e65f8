/*
 * Shows Unity Ads interstitials through one fixed placement, with the app id taken from the grid
 * params. init registers this object as the listener and starts the SDK through ApplifierManager.
 * fetchAd registers the listener again so callbacks reach the fetching instance. It then fails at
 * once on a no-fill or disabled placement, or polls on a background thread until the placement is
 * ready or time runs out. showAd needs both a reported load and a ready placement, and the SDK's
 * finish callback logs the close.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.ApplifierManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.AdProviderBase;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

public class ApplifierInterstitials extends BaseInterstitial.BaseAd<ApplifierInterstitials.GridParams> implements IUnityAdsListener {

    private static final String PLACEMENT_ID = "defaultVideoAndPictureZone";
    private static final String TAG = "ApplifierInterstitial";

    private Interstitial mInterstitial;

    public ApplifierInterstitials(Interstitial interstitial) {
        interstitial.super();
        mInterstitial = interstitial;
    }

    @Override
    public synchronized void init() {
        super.init();

        Logger.debug(TAG, "init()");

        // The listener is registered before the app id check, so it stays registered even when
        // init then throws.
        ApplifierManager.setInterstitialListener(this);
        if (getGridParams().appId == null) {
            throw new MissingAdProviderIdException(this);
        }
        ApplifierManager.init(mInterstitial.getAdManagerCallback(), getGridParams().appId);
    }

    @Override
    public BaseInterstitial.Ads newInstance() {
        // Copies share the interstitial and take this object's grid params, including appId.
        return new ApplifierInterstitials(mInterstitial).copyGridParams(this);
    }

    @Override
    public synchronized void fetchAd() {
        Logger.debug(TAG, "fetchAd() placement status: " + UnityAds.getPlacementState(PLACEMENT_ID));
        ApplifierManager.setInterstitialListener(this);

        // Only NO_FILL and DISABLED fail at once; any other state, such as not yet ready, falls
        // through to polling.
        if (UnityAds.PlacementState.NO_FILL == UnityAds.getPlacementState(PLACEMENT_ID)) {
            adFailed(AdProviderBase.STATUS_NOFILL);
        } else if (UnityAds.PlacementState.DISABLED == UnityAds.getPlacementState(PLACEMENT_ID)) {
            adFailed(AdProviderBase.STATUS_ERROR);
        } else {
            //Poll until Applifier is ready or the timeout runs out,
            //then report ad loaded or failed
            new Thread("ApplifierInterstitialThread") {
                @Override
                public void run() {
                    long timeout = getTimeout() - 1000; //One second earlier than the ad timeout
                    long now = System.currentTimeMillis();
                    Logger.debug(TAG, "checking in loop if Applifier is ready for " + timeout / 1000
                        + " seconds. <<<");
                    // The loop checks every 500 ms, so if getTimeout returns 10000 it stops after
                    // about 9000 ms and roughly 18 checks. An interrupt only prints the trace, and
                    // the loop goes on.
                    while (!UnityAds.isReady(PLACEMENT_ID) && now + timeout > System.currentTimeMillis()) {
                        try {
                            sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    Logger.debug(TAG, "checking in loop if Applifier is ready for " + timeout / 1000
                        + " seconds. >>>");
                    // Readiness is checked again because the loop may have ended on the deadline;
                    // a placement that is still not ready is reported as no fill, not as a
                    // timeout.
                    if (UnityAds.isReady(PLACEMENT_ID)) {
                        adLoaded();
                    } else {
                        adFailed(AdProviderBase.STATUS_NOFILL);
                    }
                }
            }.start();
        }
    }

    @Override
    public boolean showAd() {
        Logger.debug(TAG, "showAd");
        // wasAdLoaded alone is not enough, since the SDK may no longer hold the ad, so readiness
        // is checked again.
        if (!wasAdLoaded) {
            Logger.debug(TAG, "ApplifierInterstitial showAd() adWasNotLoaded. Returning");
            return false;
        }
        if (!UnityAds.isReady(PLACEMENT_ID)) {
            Logger.error(TAG, "showAd: ApplifierInterstitial SDK says we have no ad to show");
            return false;
        }
        // The post-increment lets the first call see 0 and show; later calls see 1 or more and
        // return false, and the log subtracts one to print the count from before this call.
        if (adShown++ <= 0) {
            getAdManager().checkIfInterstitialWillBeShown(getName());
            UnityAds.show(getActivity(), PLACEMENT_ID);
            mInterstitial.getAdManagerCallback().logEvent("FullPageAdShown", "adProvider", "applifier");
        } else {
            Logger.debug(TAG, "ApplifierInterstitial showAd() adShown count is bigger than 0 returning: " + (adShown - 1));
            return false;
        }
        return true;
    }

    @Override
    public boolean haveAd() {
        // An ad that has already been shown counts as no ad, whatever wasAdLoaded says.
        if (adShown > 0) {
            return false;
        }
        return wasAdLoaded;
    }

    public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {
        /**
         * Defaults to the id in AdParams.Applifier; the grid params can replace it, and a null
         * value makes init throw.
         */
        public String appId = AdParams.Applifier.appID;

        @Override
        protected String getParams() {
            return "appId=" + appId;
        }
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    @Override
    public void onUnityAdsReady(String s) {
        Logger.debug(TAG, "onUnityAdsReady");
    }

    @Override
    public void onUnityAdsStart(String s) {
        Logger.debug(TAG, "onUnityAdsStart");
    }

    @Override
    public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {
        Logger.debug(TAG, "onUnityAdsFinish: " + finishState);

        // Every finish state is logged as a close, whether or not the ad ran to the end.
        logClosedEvent();
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {

    }
}

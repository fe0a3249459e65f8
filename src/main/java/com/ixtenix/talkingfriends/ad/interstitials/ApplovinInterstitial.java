/*
 * Shows AppLovin interstitials in a regular and an over-13 variant, and disables the over-13
 * variant when the age gate blocks it. The SDK key comes from the grid params or from a fixed
 * default string for each variant. init, fetchAd and showAd all get the SDK for that key from
 * ApplovinManager. This object is itself the load, display and click listener: adReceived stores
 * the ad and reports the load, showAd renders it in a new dialog, and the display callbacks clear
 * the stored ad, pause and resume the app and log events. Reads and writes of the stored ad are
 * synchronized on this object.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdService;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.ApplovinManager;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdProviderBase;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

public class ApplovinInterstitial extends BaseInterstitial.BaseAd<ApplovinInterstitial.GridParams> implements
        AppLovinAdDisplayListener, AppLovinAdLoadListener,
        AppLovinAdClickListener {

    private static final String TAG = "ApplovinInterstitial";

    private final Interstitial mInterstitial;
    private final boolean mIs13plus;
    private final BaseAdManager.AdManagerCallback mAdManagerCallback;
    /**
     * Holds the latest received ad; only adReceived sets it, and display, hide and a failed load
     * clear it, so showAd sees null once the ad has been used.
     */
    private AppLovinAd mAppLovinAd;

    public ApplovinInterstitial(Interstitial interstitial, boolean is13plus) {
        interstitial.super();
        mInterstitial = interstitial;
        mIs13plus = is13plus;
        mAdManagerCallback = mInterstitial.getAdManagerCallback();

        /*
        Disable ad position if age gate is not passed
         */
        if (mIs13plus && !AdManager.canUseOver13AdPositions()) {
            Logger.warning(TAG, "Age gate not passed. Disabling interstitial: " + TAG);
            disable();
        }
    }

    @Override
    public void init() {
        super.init();
        String id = getId();
        if (id == null) {
            throw new MissingAdProviderIdException(this);
        }
        // The returned SDK is discarded here; fetchAd and showAd call getInstance again with the
        // same key.
        ApplovinManager.getInstance(mAdManagerCallback, id);
    }

    private String getId() {
        if(mIs13plus) {
            // A null sdkKey falls back to a fixed string that differs between the variants, so
            // getId never returns null and the check in init cannot throw.
            return  getGridParams().sdkKey == null ? "YOUR_APPLOVIN_SDK_KEY_13PLUS" : getGridParams().sdkKey;
        } else {
            return  getGridParams().sdkKey == null ? "YOUR_APPLOVIN_SDK_KEY" : getGridParams().sdkKey;
        }
    }

    @Override
    public BaseInterstitial.Ads newInstance() {
        // Copies keep the variant, so a 13plus copy repeats the age gate check.
        return new ApplovinInterstitial(mInterstitial, mIs13plus).copyGridParams(this);
    }

    @Override
    public void fetchAd() {
        Logger.debug(TAG, "fetchAd");
        AppLovinSdk sdk = ApplovinManager.getInstance(mAdManagerCallback, getId());
        Logger.debug(TAG, "AppLovin SDK hash: " + sdk.hashCode());
        AppLovinAdService service = sdk.getAdService();
        // The result arrives through adReceived or failedToReceiveAd on this object.
        service.loadNextAd(AppLovinAdSize.INTERSTITIAL, this);
    }

    @Override
    public boolean showAd() {
        Logger.debug(TAG, "showAd");

        final AppLovinAd ad;
        // The ad is read once under the lock, so a callback that clears the field later cannot
        // null it between this check and showAndRender.
        synchronized (this) {
            ad = mAppLovinAd;
            if (ad == null) {
                Logger.error(TAG, "showAd: mAppLovinAd object is null. Meaning we do not have an ad");
                return false;
            }
        }

        if (!wasAdLoaded) {
            Logger.error(TAG, "showAd: wasAdLoaded variable is false");
            return false;
        }

        AppLovinSdk sdk = ApplovinManager.getInstance(mAdManagerCallback, getId());

        // A fresh dialog is built on each call, and this object receives its display and click
        // events.
        AppLovinInterstitialAdDialog dialog = AppLovinInterstitialAd.create(sdk, mAdManagerCallback.getActivity());
        dialog.setAdDisplayListener(this);
        dialog.setAdClickListener(this);

        // An old count of 0 allows the show and leaves adShown at 1; the error log subtracts one
        // to print the count from before this call.
        if (adShown++ <= 0) {
            // A creative that is not a video only triggers a warning; it is still rendered.
            if (!ad.isVideoAd()) {
                Logger.warning(TAG, "showAd: Applovin creative is not a video and and thus will not be shown in activity.");
            }

            getAdManager().checkIfInterstitialWillBeShown(getName());
            dialog.showAndRender(ad);
        } else {
            Logger.error(TAG, "showAd: adShown variable is bigger than 0. Value: " + (adShown - 1));
            return false;
        }

        return true;
    }

    @Override
    public boolean haveAd() {
        Logger.debug(TAG, "");
        // An ad that was already shown outranks the loaded flag.
        if (adShown > 0) {
            return false;
        }
        return wasAdLoaded;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    @Override
    public String getName() {
        return super.getName() + (mIs13plus ? "-13plus":"");
    }

    //region Callbacks
    @Override
    public void adDisplayed(AppLovinAd appLovinAd) {
        Logger.debug(TAG, "");
        synchronized (this) {
            // Clearing the field on display means the same ad object cannot reach showAndRender
            // again.
            mAppLovinAd = null;
        }

        // The menu disabling and soft pause here are undone by decMenuDisabled and softResume in
        // adHidden, so these two callbacks must come in pairs.
        mAdManagerCallback.incMenuDisabled();
        mAdManagerCallback.softPause();
        // The event name gets the -13plus suffix for the over-13 variant, matching getName.
        mAdManagerCallback.logEvent("FullPageAdShown", "adProvider", "applovin" + (mIs13plus ? "-13plus":""));
    }

    @Override
    public void adHidden(AppLovinAd appLovinAd) {
        Logger.debug(TAG, "");
        synchronized (this) {
            mAppLovinAd = null;
        }

        mAdManagerCallback.decMenuDisabled();
        mAdManagerCallback.softResume();

        logClosedEvent();
    }

    @Override
    public void adReceived(AppLovinAd appLovinAd) {
        Logger.debug(TAG, "");

        synchronized (this) {
            mAppLovinAd = appLovinAd;
        }

        // The ad is stored before adLoaded is called, so anything acting on the load report
        // already sees it.
        adLoaded();
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        Logger.debug(TAG, "");

        synchronized (this) {
            // Clearing the field first means a failed load leaves no older ad behind for showAd.
            mAppLovinAd = null;
        }

        // 204: no fill, -102: fetch timeout
        if (errorCode == 204) {
            adFailed(AdProviderBase.STATUS_NOFILL);
        } else if (errorCode == -102) {
            adFailed(AdProviderBase.STATUS_TIMEOUT);
        } else {
            adFailed(AdProviderBase.STATUS_ERROR);
        }
    }

    @Override
    public void adClicked(AppLovinAd appLovinAd) {
        Logger.debug(TAG, "");
        // Clicks reach this method through the click listener that showAd sets on the dialog.
        logClickedEvent();

    }
    //endregion

    public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {

        public String sdkKey;

        @Override
        protected String getParams() {
            // A null key prints as sdkKey=null even though getId then uses the default string.
            return "sdkKey=" + sdkKey;
        }
    }
}

/*
 * Loads and shows AdMob interstitials for one of four ad unit kinds; each kind has a default unit
 * id, and a placement from the grid params can replace it. The constructor disables the over-13
 * kind when the age gate blocks it; otherwise it records whether age and gender may be sent.
 * fetchAd builds a new InterstitialAd and request on every call. The SDK listener reports load
 * results through adLoaded or adFailed, and clicks and closes through the log methods. showAd and
 * haveAd both read the InterstitialAd that fetchAd creates, so fetchAd must run first, and the
 * inherited adShown counter limits each instance to one show.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.AgeGenderCheckHelper;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.AdProviderBase;
import com.ixtenix.talkingfriends.ad.AmAdProvider;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class AdmobInterstitial extends BaseInterstitial.BaseAd<AdmobInterstitial.GridParams> implements BaseInterstitial.Ads {

    /**
     * Each kind adds its suffix to the provider name in getName and takes its default unit id from
     * AdParams.AdMob.
     */
    public enum AdMobType {
        ADMOB(""), ADX ("-adx"), ADX_2ND ("-adx-2nd"), ADX_13PLUS ("-adx-13plus");

        final String nameSuffix;

        AdMobType(String nameSuffix) {
            this.nameSuffix = nameSuffix;
        }

        String getId() {
            switch (this) {
            case ADMOB:
                return AdParams.AdMob.interstitialLicenceKey;
            case ADX:
                return AdParams.AdMob.adXInterstitialID;
            case ADX_2ND:
                return AdParams.AdMob.adX_2nd_InterstitialID;
            case ADX_13PLUS:
                return AdParams.AdMob.adXInterstitialId13Plus;
            default:
            }
            return null;
        }
    }

    private static final String TAG = "AdmobInterstitial";

    private InterstitialAd mAdmob;
    private final AdMobType mType;
    private Interstitial mInterstitial;
    /**
     * Both flags are set only for ADX_13PLUS when over-13 positions are allowed, and they decide
     * whether birth year and gender go into the request; every other kind leaves both false.
     */
    private boolean canPassAge;
    private boolean canPassGender;

    public AdmobInterstitial(final Interstitial interstitial, final AdMobType type) {
        interstitial.super();
        mInterstitial = interstitial;
        mType = type;
        // The two checks are complementary: a blocked ADX_13PLUS is disabled, and an allowed one
        // reads age and gender consent once, here.
        if(AdMobType.ADX_13PLUS == type && !AdManager.canUseOver13AdPositions()) {
            Logger.debug(TAG, "Age gate not passed. Disabling interstitial: " + getName());
            disable();
        }
        if (AdMobType.ADX_13PLUS == type && AdManager.canUseOver13AdPositions()) {
            canPassAge = AgeGenderCheckHelper.canPassAge(AdManager.getAdManagerCallback().getActivity());
            canPassGender = AgeGenderCheckHelper.canPassGender(AdManager.getAdManagerCallback().getActivity());
        }
    }

    @Override
    public void init() {
        super.init();
        // Setup fails at once when neither the grid placement nor the kind's default supplies a
        // unit id.
        if (getId() == null) {
            throw new MissingAdProviderIdException(this);
        }
    }

    public BaseInterstitial.Ads newInstance() {
        // The copy gets the same interstitial and kind, so it repeats the constructor's age gate
        // checks, and then takes over this object's grid params.
        return new AdmobInterstitial(mInterstitial, mType).copyGridParams(this);
    }

    public void fetchAd() {

        // Unlike init, fetchAd reports a missing id as a failed load instead of throwing.
        if (getId() == null) {
            adFailed(AdProviderBase.STATUS_ERROR);
            return;
        }

        Activity activity = mInterstitial.adManagerCallback.getActivity();
        // A new InterstitialAd is built on each fetch, so any earlier loaded ad is dropped and
        // haveAd reflects only this request.
        mAdmob = new InterstitialAd(activity);
        mAdmob.setAdUnitId(getId());
        mAdmob.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Logger.debug(TAG, "onAdFailedToLoad");
                // Only the SDK's no-fill code maps to STATUS_NOFILL; every other error code
                // becomes STATUS_ERROR.
                adFailed(errorCode == AdRequest.ERROR_CODE_NO_FILL ? AdProviderBase.STATUS_NOFILL : AdProviderBase.STATUS_ERROR);
            }

            @Override
            public void onAdLoaded() {
                Logger.debug(TAG, "onAdLoaded");
                adLoaded();
            }

            @Override
            public void onAdOpened() {
                Logger.debug(TAG, "onAdOpened");
            }

            @Override
            public void onAdLeftApplication() {
                Logger.debug(TAG, "onAdLeftApplication");
                // Leaving the application is the only event that is logged as a click.
                logClickedEvent();
            }

            @Override
            public void onAdClosed() {
                Logger.debug(TAG, "onAdClosed");
                logClosedEvent();
            }
        });

        Bundle bundle = new Bundle();
        if (mInterstitial.adManagerCallback.getAdManager().useCMAds()) {
            // The request is marked child-directed when the ad manager asks for CM ads; otherwise
            // the empty bundle is still attached.
            bundle.putInt("tag_for_child_directed_treatment", 1);
        }
        AdMobExtras extras = new AdMobExtras(bundle);

        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addNetworkExtras(extras);
        if (mInterstitial.adManagerCallback.getAdManager().runAdsInTestMode()) {
            // In test mode the device's hashed id is registered so the SDK treats this device as a
            // test device.
            builder.addTestDevice(AmAdProvider.getAndSetDeviceIdinMD5());
        }
        // A stored year of zero or less sends no birthday; only the year comes from the age gate,
        // and the month and day are fixed at 1 February.
        if(canPassAge && AdManager.getAgeGateYearOfBirth(getActivity()) > 0) {
           GregorianCalendar time = new GregorianCalendar(AdManager.getAgeGateYearOfBirth(getActivity()), Calendar.FEBRUARY, 1);
           Date birthday = time.getTime();
           builder.setBirthday(birthday);
        }

        if(canPassGender) {
            int gender = AdManager.getAgeGateUserGender(getActivity());
            // Stored codes 0, 1 and 2 map to unknown, male and female; any other value leaves the
            // gender unset.
            if(gender == 0) builder.setGender(AdRequest.GENDER_UNKNOWN);
            if(gender == 1) builder.setGender(AdRequest.GENDER_MALE);
            if(gender == 2) builder.setGender(AdRequest.GENDER_FEMALE);
        }

        AdRequest request = builder.build();
        mAdmob.loadAd(request);
    }

    private String getId() {
        // A grid placement, when set, takes priority over the kind's default id.
        return getGridParams().placement == null ? mType.getId() : getGridParams().placement;
    }

    public boolean showAd() {
        // The one-element array carries the runnable's result back to the caller and also serves
        // as the lock.
        final boolean result[] = {false};
        synchronized (result) {
            // The caller holds the lock on result until wait releases it, so the runnable's notify
            // cannot fire before the caller is waiting.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // adShown++ compares the old count: at 0 the show goes ahead and the count
                    // becomes 1, so later calls on this instance take the else branch.
                    if (mAdmob.isLoaded() && adShown++ <= 0) {
                        mInterstitial.adManagerCallback.logEvent("FullPageAdShown", "adProvider", "admob");
                        getAdManager().checkIfInterstitialWillBeShown(getName());
                        mAdmob.show();
                        result[0] = true;
                    } else {
                        result[0] = false;
                    }
                    synchronized (result) {
                        result.notify();
                    }
                }
            });
            // On the UI thread, runOnUiThread has already run the runnable inline, so waiting
            // would block forever; only other threads wait.
            if (!Util.isUiThread()) {
                try {
                    result.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return result[0];
        }
    }

    public boolean haveAd() {
        if (!mAdmob.isLoaded()) {
            return false;
        }
        // Returns true only for a loaded ad that this instance has not yet shown.
        return adShown <= 0;
    }

    // ============================= overrides =========================================
    @Override
    public String getName() {
        // The suffix tells the kinds apart; ADX, for example, yields the base name followed by
        // "-adx".
        return super.getName() + mType.nameSuffix;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    // ============================= grid params =======================================

    public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {

        public String placement;

        @Override
        protected String getParams() {
            // A null placement prints as placement=null.
            return "placement=" + placement;
        }
    }
}

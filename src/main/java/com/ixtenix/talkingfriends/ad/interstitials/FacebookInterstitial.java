/*
 * Wraps the Facebook ads SDK interstitial for the interstitial framework. The constructor can
 * disable the provider based on the age-gate state, age-gate opt-in and ad-tracking settings.
 * fetchAd reads advertising info on a worker thread, then on the UI thread builds an
 * InterstitialAd for the placement and loads it with this object as its listener. The listener
 * callbacks drive adLoaded, adFailed and the click and close logs, and showAd displays the loaded
 * ad at most once per instance.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import android.app.Activity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.AdProviderBase;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.FBAdProvider;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.ad.O7AdInfo;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

public class FacebookInterstitial extends BaseInterstitial.BaseAd<FacebookInterstitial.GridParams> implements BaseInterstitial.Ads,
InterstitialAdListener {

	private static final String TAG = "FacebookInterstitial";

	private Interstitial mInterstitial;

	private InterstitialAd interstitial;

	@Override
	public BaseInterstitial.Ads newInstance() {
		return new FacebookInterstitial(mInterstitial).copyGridParams(this);
	}

	public FacebookInterstitial(Interstitial interstitial) {
		interstitial.super();
		mInterstitial = interstitial;
		mInterstitial.adManagerCallback.getAdManager();
		// Disabling is decided in order: state 2 always disables; otherwise an age-gate opt-in
		// disables unless the state is 1; otherwise disabled ad tracking disables.
		int makeAdsState = AdManager.getAgeGateState();
		if (makeAdsState == 2) {
			disable();
		} else if (mInterstitial.adManagerCallback.getAdManager()
				.isAgeGateOptIn()
				&& (makeAdsState != 1)) {
			disable();
		} else {
			mInterstitial.adManagerCallback.getAdManager();
			if (AdManager.isAdTrackingDisabled()) {
				disable();
			}
		}
	}

	@Override
	public void init() {
		super.init();

		// The placement defaults to an AdParams value, so this throws only when both the grid
		// value and that default are null.
		if (getId() == null) {
			throw new MissingAdProviderIdException(this);
		}
	}


	@Override
	public void fetchAd() {

		new Thread(new Runnable() {

			@Override
			public void run() {
				mInterstitial.adManagerCallback.getAdManager();
				// The ad info is fetched on this worker thread and captured as a final local for
				// the UI-thread runnable below.
				final O7AdInfo o7info = AdManager.getAdInfo(mInterstitial.adManagerCallback.getActivity());

				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mInterstitial.adManagerCallback.getAdManager();

						// Either the global tracking flag or the limit-ad-tracking flag on the ad
						// info ends the fetch with the error status before any ad object is
						// created.
						if (AdManager.isAdTrackingDisabled() || o7info.isLAT) {
							Logger.debug(TAG, "can't use FB");
							adFailed(AdProviderBase.STATUS_ERROR);
						} else {
							Activity activity = mInterstitial.adManagerCallback.getActivity();
							AdManager adm = mInterstitial.adManagerCallback.getAdManager();
							// A test device is registered only in test mode and only when an id
							// for this device is available.
							if(adm.runAdsInTestMode() == true){
								String deviceID = FBAdProvider.getTestID(activity);
								if(deviceID != null){
									AdSettings.addTestDevice(deviceID);	
								}
							}

							// Each fetch builds a new InterstitialAd and replaces the field, so
							// showAd and the dismiss callback act on the latest one.
							interstitial = new InterstitialAd(activity, getId());
							interstitial.setAdListener(FacebookInterstitial.this);
							interstitial.loadAd();
						}
					}
				});
			}
		}

				).start();
	}

	@Override
	public boolean showAd() {
		Logger.debug(TAG, "showAd()");

		if (!wasAdLoaded) {
			Logger.debug(TAG, "FacebookInterstitial showAd() adWasNotLoaded. Returning");
			return false;
		}

		if (!interstitial.isAdLoaded()) {
			Logger.error(TAG, "showAd: FacebookInterstitial SDK says we have no ad to show");
			return false;
		}

		// Same one-shot counter as the other providers: only the first call sees 0 and shows.
		if (adShown++ > 0) {
			Logger.debug(TAG, "FacebookInterstitial showAd() adShown count is bigger than 0 returning: " + (adShown - 1));
			return false;
		}

		getAdManager().checkIfInterstitialWillBeShown(getName());
		interstitial.show();
		mInterstitial.adManagerCallback.logEvent("FullPageAdShown", "adProvider", "facebook");
		return true;
	}

	@Override
	public boolean haveAd() {
		if(adShown > 0 ) {
			return false;
		}
		return wasAdLoaded;
	}

	@Override
	public void onError(Ad ad, AdError error) {

		Logger.debug(TAG, "onError = " + error.getErrorMessage());

		// Only NO_FILL maps to the no-fill status; every other error is reported as a plain error.
		adFailed(error == AdError.NO_FILL? AdProviderBase.STATUS_NOFILL : AdProviderBase.STATUS_ERROR);
	}

	@Override
	public void onAdLoaded(Ad ad) {
		Logger.debug(TAG, "onAdLoaded");

		adLoaded();

	}

	@Override
	public void onInterstitialDisplayed(Ad ad) {
		Logger.debug(TAG, "onInterstitialDisplayed");
		
	}

	@Override
	public void onInterstitialDismissed(Ad ad) {
		Logger.debug(TAG, "onInterstitialDismissed");
		// The ad object is destroyed on dismiss, so a later show needs a new fetch.
		interstitial.destroy();
		logClosedEvent();
	}

	@Override
	public void onAdClicked(Ad ad) {
		Logger.debug(TAG, "onAdClicked");
		logClickedEvent();
	}

	@Override
	public void onLoggingImpression(Ad ad) {
		Logger.debug(TAG, "onLoggingImpression");

	}
	/**
	 * Invalidate the ad 
	 */
	@Override
	public void invalidate() {
		// Resets the shown flag on the shared Interstitial; this instance's adShown counter is
		// left unchanged.
		mInterstitial.resetShownFlag();
	}
	
	public String getId() {
		return getGridParams().placement;
	}

	@Override
	protected GridParams newGridParams() {
		return new GridParams();
	}

	public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {
		/**
		 * Defaults to the AdParams interstitial id when the grid supplies no placement.
		 */
		public String placement = AdParams.FBAds.interstitialID;

		@Override
		protected String getParams() {
			return "placement=" + placement;
		}
	}

}

/*
 * Adapts the AppTracker SDK to the interstitial framework, using a Leadbolt session manager. init
 * requires both an appId and a placement. fetchAd, on the UI thread, initialises the session,
 * registers this object as the module listener and caches the placement. onModuleCached and
 * onModuleFailed report the load result, and showAd checks readiness and then queues the module
 * display on the UI thread. onModuleLoaded and onModuleClosed track a load count and tell the
 * shared manager when the ad is shown or hidden.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import android.app.Activity;

import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.track.AppTracker;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.LeadboltSessionManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.AdProviderBase;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

public class LeadboltInterstitial extends BaseInterstitial.BaseAd<LeadboltInterstitial.GridParams> implements BaseInterstitial.Ads, AppModuleListener {
	private static final String TAG = "LeadboltInterstitial";
	private Interstitial mInterstitial;	
	
	public LeadboltInterstitial(Interstitial interstitial) {
		interstitial.super();
		mInterstitial = interstitial;		
	}
	
	@Override
	public void init() {
		super.init();
		// Both fields default to AdParams values, so these throw only when the grid value and its
		// default are both null; each message names the missing field.
		if (getAppId() == null) 
			throw new MissingAdProviderIdException("WARNING: Missing " + getName() + " interstitial appId"); 

		if (getPlacement() == null) 
			throw new MissingAdProviderIdException("WARNING: Missing " + getName() + " interstitial placement");
	}
	
	@Override
	public BaseInterstitial.Ads newInstance() {
		return new LeadboltInterstitial(mInterstitial).copyGridParams(this);		
	}		
	
	/**
	 * Counts module loads minus closes; only the step from 0 to 1 marks the ad as shown.
	 */
	int nModuleLoaded;	
	
	@Override
	public boolean canFetchNewAd() {
		return mInterstitial.lbManager.canFetchNewAd();
	}	
	
	@Override
	public void fetchAd() {
		Logger.debug(TAG, "Leadbolt fetch ad");
		final Activity main = mInterstitial.adManagerCallback.getActivity();
		// All SDK work is posted to the UI thread, so fetchAd returns before the cache request is
		// made.
		main.runOnUiThread(new Runnable() {
			public void run () {
				LeadboltSessionManager.init(mInterstitial.adManagerCallback, getAppId());						
				LeadboltSessionManager.setInterstitialListener(LeadboltInterstitial.this);
				Logger.debug(TAG, "loadModuleToCache");
				AppTracker.loadModuleToCache(main.getApplicationContext(), getPlacement());																					
			}
		});				
		
	}
	
	private String getAppId() {
		return getGridParams().appId;
	}
	
	private String getPlacement() {
		return getGridParams().placement;
	}

	@Override
	public boolean showAd() {
		Logger.debug(TAG, "showAd()");
		if (!wasAdLoaded) {
			Logger.debug(TAG, "LeadboltInterstitial showAd() adWasNotLoaded. Returning");
			return false;
		}
		
		if (!AppTracker.isAdReady(getPlacement())) {
			Logger.error(TAG, "showAd: LeadboltInterstitial SDK says we have no ad to show");
			return false;
		}

		// One-shot counter: the first call sees 0 and continues, and every later call returns
		// false.
		if(adShown++ >0) {
			Logger.debug(TAG, "LeadboltInterstitial showAd() adShown count is bigger than 0 returning: "+ (adShown-1));
			return false;
		}
		
		final Activity main = mInterstitial.adManagerCallback.getActivity();
		// The display is only queued here, so true means the show was scheduled, not that the
		// module has loaded.
		main.runOnUiThread(new Runnable() {
			public void run () {			
				getAdManager().checkIfInterstitialWillBeShown(getName());
				AppTracker.loadModule(main.getApplicationContext(), getPlacement());
				mInterstitial.adManagerCallback.logEvent("FullPageAdShown", "adProvider", "leadbolt");			
			}
		});				
				
		return true;		
	}

	@Override
	public boolean haveAd() {		
		Logger.debug(TAG, "Leadbolt adShown: " + adShown);
		if (adShown > 0) {
			return false;			
		}
		return wasAdLoaded;
		
	}

	@Override
	public void onModuleLoaded(String placement) {
		nModuleLoaded ++;
		Logger.debug(TAG, "onModuleLoaded: " + nModuleLoaded);
		
		// Example: a close that arrives before any load takes the count to -1, so the next load
		// brings it to 0, and adShown is not called.
		if(nModuleLoaded != 1) {
			Logger.error(TAG, "moduleClosed was called more times than module loaded, returning");
			return;
		}
		
		mInterstitial.lbManager.adShown();		
	}

	@Override
	public void onMediaFinished(boolean viewCompleted) {
		Logger.debug(TAG, "ViewCompleted: " + viewCompleted);				
	}

	@Override
	public void onModuleFailed(String placement, String error, boolean cached) {
		Logger.debug(TAG, "onModuleFailed: " + placement + "  error: " + error + " cached: " + cached);

		// Only the exact string "no fill" gives the no-fill status; a null or any other message
		// reports an error.
		if(error != null && error.equals("no fill") == true){
			adFailed(AdProviderBase.STATUS_NOFILL);
		} else {
			adFailed(AdProviderBase.STATUS_ERROR);
		}		
	}

	@Override
	public void onModuleClosed(String placement) {
		// Each close decrements, calls adHidden and logs a close, whether or not a matching load
		// was counted.
		nModuleLoaded--;
		Logger.debug(TAG, "onModuleClosed: " + nModuleLoaded);
		mInterstitial.lbManager.adHidden();
		logClosedEvent();
	}

	@Override
	public void onModuleCached(String placement) {
		Logger.debug(TAG, "onModuleCached");
		adLoaded();		
	}

	@Override
	public void onModuleClicked(String placement) {
		Logger.debug(TAG, "onModuleClicked: " + placement);		
		logClickedEvent();
	}
	
	@Override
	protected GridParams newGridParams() {
		return new GridParams();
	}

	public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {
		/**
		 * Each field defaults to its AdParams value, which the grid data can override.
		 */
		public String appId = AdParams.LeadBolt.appID;
		public String placement = AdParams.LeadBolt.interstitialPosition;

		@Override
		protected String getParams() {
			return "appId=" + appId + ",placement=" + placement;
		}
	}
}

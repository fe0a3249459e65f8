/*
 * Connects the AppTracker SDK's module calls to the FullpageAdapter lifecycle for a non-rewarded
 * full-page ad. fetch starts the SDK session once per class, using appId from GridParams, and then
 * caches the module for the configured placement. show displays that module. All SDK events arrive
 * on one static listener, which forwards each to the adapter held in the static myReference, so
 * the callbacks go to whichever instance was constructed last. A module close is always reported
 * as not rewarded.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.track.AppTracker;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

public class LeadboltNonRewardedAdapter extends FullpageAdapter<LeadboltNonRewardedAdapter.GridParams> {

	private static final String TAG = "LeadboltNonRewardedAdapter";
	
	/**
	 * Shared by every instance and set on the first fetch, so startSession runs at most once, with
	 * the appId of the instance that fetched first.
	 */
	private static boolean isLeadBoldInitialised = false;
	/**
	 * Overwritten by each constructor. The static listener sends every SDK event to this instance.
	 */
	private static LeadboltNonRewardedAdapter myReference;


	public LeadboltNonRewardedAdapter(Context appContext, String name, O7AdType adType) {
		super(appContext, name, adType);
		myReference = this;
	}

	@Override
	public void fetch(Activity activity) {
		getLogger().debug("show()");

		// Registered before each request so that the events of that request reach this class's
		// static listener.
		AppTracker.setModuleListener(moduleListener);
		
		if (isLeadBoldInitialised == false) {
			AppTracker.startSession(activity, getGridParams().appId);
			isLeadBoldInitialised = true;
		}

		// Whether caching worked is reported later through onModuleCached or onModuleFailed, not
		// through a return value.
		AppTracker.loadModuleToCache(activity, getGridParams().placement);
	}

	@Override
	public void show(Activity activity) {
		getLogger().debug("show()");

		AppTracker.setModuleListener(moduleListener);
		// onModuleLoaded reports a successful show, and onModuleClosed reports the close.
		AppTracker.loadModule(activity, getGridParams().placement); 
	}
	
	/////////////////
	// Leadbolt 

	private static final AppModuleListener moduleListener = new AppModuleListener() {

		public void onModuleCached(String placement) {
			myReference.getLogger().debug("onModuleCached()");
			myReference.onAdLoadSuccess();
		}
		
		public void onModuleFailed(String placement, String error, boolean cached) {
			myReference.getLogger().debug("onModuleFailed()");
			// Only the exact error text "no fill" maps to NO_FILL. A null error or any other text
			// becomes OTHER.
			if (error != null && error.equals("no fill")) {
				myReference.onAdLoadFailed(O7LoadStatus.NO_FILL);
			} else {
				myReference.onAdLoadFailed(O7LoadStatus.OTHER);
			}
		}

		public void onModuleLoaded(String placement) {
			myReference.getLogger().debug("onModuleLoaded()");
			myReference.onAdShowSuccess();
		}

		public void onModuleClicked(String placement) {
			myReference.getLogger().debug("onModuleClicked()");
			myReference.onAdClicked();
		}

		public void onModuleClosed(String placement) {
			myReference.getLogger().debug("onModuleClosed()");
			// Always false, because this adapter grants no reward on close.
			myReference.onAdClosed(false);
		}

		public void onMediaFinished(boolean viewCompleted) {
			myReference.getLogger().debug("onRewardedVideoCompleted(), viewCompleted = " + viewCompleted);
		}
	};
	 
	/////////////////
	// Compatibility

	@Override
	public String getPlacementId() {
		return getGridParams().placement;
	}
	
	//////////////////////
	// GridParams related

	public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
		public String placement;
		public String appId;

		public GridParams() {}

		public GridParams(String appId, String placement) {
			this.placement = placement;
			this.appId = appId;
		}

		@Override
		protected String getParams() {
			// For example, appId=a1,placement=p1; a null field prints as null.
			return "appId="+this.appId+",placement="+this.placement;
		}
	}

	@Override
	protected GridParams newGridParams() {
		return new GridParams();
	}
}

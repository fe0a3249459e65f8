/*
 * Rewarded version of the AppTracker full-page adapter. The session start, module caching, event
 * forwarding through the static myReference and error mapping all work as in the non-rewarded
 * adapter. The difference is the reward flag. show clears gotReward, onMediaFinished records
 * whether the video was watched to the end, and onModuleClosed reports the close as rewarded only
 * when that flag is set, clearing it afterwards. The flag lives on the instance but is reached
 * only through myReference, so it belongs to the most recently constructed adapter.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.track.AppTracker;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.NonObfuscatable;

public class LeadboltRewardedAdapter extends FullpageAdapter<LeadboltRewardedAdapter.GridParams> {

	private static final String TAG = "LeadboltRewardedAdapter";
	
	/**
	 * Shared by every instance and set on the first fetch, so startSession runs at most once per
	 * class.
	 */
	private static boolean isLeadBoldInitialised = false;
	private static LeadboltRewardedAdapter myReference;
	/**
	 * Written by onMediaFinished and read and cleared by onModuleClosed, both through myReference.
	 */
	private boolean gotReward;


	public LeadboltRewardedAdapter(Context appContext, String name, O7AdType adType) {
		super(appContext, name, adType);
		myReference = this;
	}

	@Override
	public void fetch(Activity activity) {
		getLogger().debug("show()");

		AppTracker.setModuleListener(moduleListener);
		
		if (isLeadBoldInitialised == false) {
			AppTracker.startSession(activity, getGridParams().appId);
			isLeadBoldInitialised = true;
		}

		AppTracker.loadModuleToCache(activity, getGridParams().placement);
	}

	@Override
	public void show(Activity activity) {
		getLogger().debug("show()");

		// Cleared before each show so that a completion left over from an earlier show cannot
		// grant a reward for this one.
		gotReward = false;
		AppTracker.setModuleListener(moduleListener);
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
			// Only the exact text "no fill" maps to NO_FILL. A null error or any other text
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
			// The flag is reset before the close is reported, so one completed video grants at
			// most one reward.
			if (myReference.gotReward) {
				myReference.gotReward = false;
				myReference.onAdClosed(true);
			} else {
				myReference.onAdClosed(false);
			}
		}

		public void onMediaFinished(boolean viewCompleted) {
			myReference.getLogger().debug("onRewardedVideoCompleted(), viewCompleted = " + viewCompleted);
			// A later call with false overwrites an earlier true, so the last report before the
			// close decides the reward.
			myReference.gotReward = viewCompleted;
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

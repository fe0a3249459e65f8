/*
 * Rewarded video provider using the AppTracker SDK, with this instance registered as its module
 * listener. Availability is the hasClip flag, which onModuleCached sets; loadClip asks the SDK to
 * cache a module and then polls that flag once a second. A full view stores the reward in
 * rewardAmount, which is reported when the module closes or, if an ad is still marked shown, on
 * the next new intent. setup blocks its caller until the UI thread has started the session and
 * registered the listener.
 */
package com.ixtenix.talkingfriends.clips;

import android.app.Activity;

import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.track.AppTracker;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.LeadboltSessionManager;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

public class LeadboltClips extends ClipProvider<LeadboltClips.GridParams> implements AppModuleListener {

	private static final String TAG = "LeadboltClips";

	/**
	 * True from onModuleLoaded until the module closes or onNewIntent handles it.
	 */
	private boolean adShown;
	/**
	 * Reward waiting to be reported: set on a full view, reset to zero after each report.
	 */
	private int rewardAmount;
	private int nSetup;

	@Override
	public String getIAPUID() {
		return getProviderID();
	}

	@Override
	public void onNewIntent() {
		// Only acts while an ad is marked shown; it destroys the module and reports the pending
		// reward, zero if the view was not complete.
		if (!adShown) {
			return;
		}
		adShown = false;
		Logger.debug(TAG, "Destroying Leadbolt module");
		AppTracker.destroyModule();
		super.videoCompleted(rewardAmount, false);
		rewardAmount = 0;
	}

	/**
	 * hasClip is cleared before the readiness check, so even a false result needs a new loadClip
	 * before the next show.
	 */
	@Override
	public synchronized boolean showClip() {
		if (!hasClip) {
			return false;
		}
		hasClip = false;
		if (AppTracker.isAdReady(getPlacement())) {
			getAdManager().checkIfInterstitialWillBeShown(getProviderID());
			AppTracker.loadModule(getActivity().getApplicationContext(), getPlacement());
			return true;
		}
		return false;
	}

	private String getAppId() {
		return getGridParams().appId;
	}

	private String getPlacement() {
		return getGridParams().placement;
	}

	@Override
	public void setup() {
		// These checks run before the nSetup guard, so missing ids throw on every call, not only
		// the first.
		if (getAppId() == null) {
			throw new MissingAdProviderIdException("Missing app id for " + getProviderID());
		}
		if (getPlacement() == null) {
			throw new MissingAdProviderIdException("Missing placement for " + getProviderID());
		}
		if (nSetup++ > 0) {
			return;
		}
		super.setup();
		// The monitor is held while posting, and the runnable's synchronized block waits until
		// wait() releases it, so the notify cannot be missed.
		synchronized (this) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					synchronized (LeadboltClips.this) {
						LeadboltSessionManager.init(AdManager.getAdManagerCallback(), getAppId());
						LeadboltSessionManager.setClipListener(LeadboltClips.this);
						LeadboltClips.this.notify();
					}
				}
			});
			try {
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean loadClip() {
		if (checkPointsOnLoadClip) {
			checkPoints();
		}
		if (hasClip) {
			return true;
		}
		// Caching is asynchronous; onModuleCached sets hasClip later from the SDK callback.
		AppTracker.loadModuleToCache(getActivity().getApplicationContext(), getPlacement());
		long startTime = System.currentTimeMillis();
		// Each pass checks hasClip, a stop requested after submitTime and the elapsed timeout,
		// then sleeps one second. With MAX_RETRIES at 3 and timeout at 10000, it gives up after
		// about three seconds without checking hasClip after the last sleep.
		for (int i = 0; i < MAX_RETRIES; i++) {
			if (hasClip) {
				return true;
			}
			if (clipManager.getTmStopLoading() > submitTime) {
				return false;
			}
			if (System.currentTimeMillis() - startTime > timeout) {
				return false;
			}

			// Reads hasClip under the same monitor that onModuleCached writes it under.
			synchronized (this) {
				if (hasClip) {
					Logger.debug(TAG, "LeadboltClips loaded");
					return true;
				}
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
		return false;
	}

	@Override
	public void onModuleCached(String placement) {
		Logger.debug(TAG, "placement: " + placement);
		synchronized (this) {
			hasClip = true;
		}
	}

	@Override
	public void onModuleClicked(String placement) {
		Logger.debug(TAG, "placement: " + placement);
	}

	@Override
	public void onModuleClosed(String placement) {
		Logger.debug(TAG, "placement: " + placement);
		// Reports the pending reward, zero if the view was not complete, then resets state and
		// preloads the next clip.
		super.videoCompleted(rewardAmount, false);
		rewardAmount = 0;
		adShown = false;
		super.preloadVideo();
	}

	@Override
	public void onModuleFailed(String placement, String reason, boolean isCached) {
		if (isCached) {
			Logger.debug(TAG, "Failed to cache the ad. Placement: " + placement);
		} else {
			Logger.debug(TAG, "Failed to show/load the ad. Placement: " + placement);
		}
	}

	@Override
	public void onModuleLoaded(String placement) {
		Logger.debug(TAG, "placement: " + placement);
		adShown = true;
	}

	@Override
	public void onMediaFinished(boolean viewCompleted) {
		Logger.debug(TAG, "viewCompleted: " + viewCompleted);
		// Only a completed view sets the reward; a skipped view keeps rewardAmount at zero.
		if (viewCompleted) {
			rewardAmount = getAmount();
		}
	}

	@Override
	protected GridParams newGridParams() {
		return new GridParams();
	}

	@Override
	public String getO7CallProviderID() {
		return "leadbolt-clips";
	}

	@Override
	protected int getPoints() {
		return 0;
	}

	@Override
	protected boolean spendPoints(Activity activity, int points) {
		return true;
	}

	public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {

		/** defaults */
		public String appId = AdParams.LeadBolt.appID;
		public String placement = AdParams.LeadBolt.videoPosition;

		@Override
		protected String getParams() {
			return "appId=" + appId +
					",placement=" + placement;
		}
	}

	@Override
	public String getProviderID() {
		return "LeadboltClips";
	}
}

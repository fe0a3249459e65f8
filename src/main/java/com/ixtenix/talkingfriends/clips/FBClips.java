/*
 * Rewarded video provider built on the Facebook Audience Network RewardedVideoAd. loadClip and
 * showClip both post work to the UI thread and block the caller on a shared lock condition until
 * that runnable or the ad listener signals. Each load makes a new ad with a new session number,
 * and listeners from older sessions ignore their callbacks so they cannot wake a later wait. A
 * reward flag set on completion tells the close callback whether to report zero points. The server
 * points check and spend are stubbed out for this provider.
 */
package com.ixtenix.talkingfriends.clips;

import android.app.Activity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.FBAdProvider;
import com.ixtenix.talkingfriends.ad.O7AdInfo;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FBClips extends ClipProvider<FBClips.GridParams> {

	private static final String TAG = "FBClips";

	/**
	 * Replaced on each load while holding the instance monitor, which clipAvailable also takes.
	 */
	private RewardedVideoAd rewardedVideoAd;
	/**
	 * Counts setup calls; only the first one reaches super.setup and the placement check.
	 */
	private long nSetup;
	/**
	 * Increased for each new ad; a Listener compares its own copy with this value to spot stale
	 * callbacks.
	 */
	private int session;
	/**
	 * Set when a video completes and cleared by getAndSet when it closes, so each view is rewarded
	 * at most once.
	 */
	private final AtomicBoolean mIsRewardIssued = new AtomicBoolean(false);
	/**
	 * Shared by the load and show waits and by the listener's signals.
	 */
	private Lock lock = new ReentrantLock();
	private Condition cond = lock.newCondition();
	private String placementId;

	@Override
	public String getIAPUID() {
		return getProviderID();
	}

	@Override
	public boolean haveClip() {
		return clipAvailable();
	}

	@Override
	public boolean showClip() {
		// A holder object lets the UI runnable pass its result back, since it cannot assign to a
		// captured local.
		class C {boolean shown;}
		final C c = new C();
		// The lock is taken before posting. The runnable's own lock call blocks until await
		// releases it, so the signal cannot come before the wait starts.
		lock.lock();
		try {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (c.shown = clipAvailable()) {
						getAdManager().checkIfInterstitialWillBeShown(getProviderID());
						rewardedVideoAd.show();
					}
					lock.lock();
					try {
						cond.signal();
					} finally {
						lock.unlock();
					}
				}
			});
			// Waits with no time limit for the UI runnable's signal; after an interrupt it returns
			// whatever c.shown holds at that moment.
			cond.await();
		} catch (InterruptedException e) {
		} finally {
			lock.unlock();
		}
		return c.shown;
	}

	@Override
	public void setup() {
		if (nSetup++ > 0) {
			return;
		}
		super.setup();
		// Defaults to AdParams.FBAds.rewardedVideoID unless the grid JSON gave another placement;
		// null aborts setup.
		this.placementId = getGridParams().placement;
		if (placementId == null) {
			throw new MissingAdProviderIdException(this);
		}
	}

	private synchronized boolean clipAvailable() {
		return rewardedVideoAd != null && rewardedVideoAd.isAdLoaded();
	}

	@Override
	public boolean loadClip() {
		Logger.debug(TAG, "loadClip");
		final Activity main = AdManager.getAdManagerCallback().getActivity();
		final AdManager adManager = AdManager.getAdManagerCallback().getAdManager();
		O7AdInfo adInfo = AdManager.getAdInfo(main);
		// Returns at once, without posting to the UI thread, when ad tracking is disabled or
		// limit-ad-tracking is on.
		if (AdManager.isAdTrackingDisabled() || adInfo.isLAT) {
			Logger.debug(TAG, "can't use FB");
			return false;
		}
		lock.lock();
		try {
			main.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// An ad that is already loaded is signalled at once, so the waiting loadClip
					// returns true without a new request.
					if (clipAvailable()) {
						lock.lock();
						try {
							cond.signal();
						} finally {
							lock.unlock();
						}
					} else {
						if (adManager.runAdsInTestMode()) {
							String testID = FBAdProvider.getTestID(main);
							if (testID != null) {
								AdSettings.addTestDevice(testID);
							}
						}
						synchronized (FBClips.this) {
							rewardedVideoAd = new RewardedVideoAd(main, placementId);
						}
						// Pre-increment gives the new listener the new session, so every earlier
						// listener is now stale.
						rewardedVideoAd.setAdListener(new Listener(++session));
						rewardedVideoAd.loadAd();
					}
				}
			});
			// Waits up to timeout milliseconds for onAdLoaded, onError or the already-loaded
			// signal. After a signal the result is whether an ad is loaded, so it is false after
			// onError. A timeout returns false even if the ad loads later.
			if (cond.await(timeout, TimeUnit.MILLISECONDS)) {
				return clipAvailable();
			} else {
				return false;
			}
		} catch (InterruptedException e) {
			return false;
		} finally {
			lock.unlock();
		}
	}

	@Override
	protected GridParams newGridParams() {
		return new GridParams();
	}

	@Override
	public String getO7CallProviderID() {
		return "facebook-clips";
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

		public String placement = AdParams.FBAds.rewardedVideoID;

		@Override
		protected String getParams() {
			return "placement=" + placement;
		}
	}

	@Override
	public String getProviderID() {
		return "FacebookClips";
	}

	private class Listener implements RewardedVideoAdListener {

		int session;

		Listener(int session) {
			this.session = session;
		}

		@Override
		public void onError(Ad ad, AdError adError) {
			Logger.debug(TAG, "onError = " + adError.getErrorMessage() + " : " + adError.getErrorCode());
			// Callbacks from an ad replaced by a later load must not wake the current wait.
			if (session != FBClips.this.session) {
				Logger.warning(TAG, "onError(): listener sessions differ, returning");
				return;
			}
			lock.lock();
			try {
				cond.signal();
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void onAdLoaded(Ad ad) {
			Logger.debug(TAG, "onAdLoaded");
			if (session != FBClips.this.session) {
				Logger.warning(TAG, "onAdLoaded(): listener sessions differ, returning");
				return;
			}
			lock.lock();
			try {
				cond.signal();
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void onAdClicked(Ad ad) {
			Logger.debug(TAG, "onAdClicked");
		}

		@Override
		public void onLoggingImpression(Ad ad) {
			Logger.debug(TAG, "onLoggingImpression");
		}

		@Override
		public void onRewardedVideoCompleted() {
			Logger.debug(TAG, "onRewardedVideoCompleted");
			// Set before videoCompleted so the close callback that follows sees that the reward
			// was already given.
			mIsRewardIssued.set(true);
			videoCompleted();
		}

		@Override
		public void onRewardedVideoClosed() {
			Logger.debug(TAG, "onRewardedVideoClosed");
			// getAndSet also clears the flag for the next view. Without a reward, zero is
			// reported, and that only goes through when the manager's checkForZeroPoints is false.
			if (mIsRewardIssued.getAndSet(false)) {
				Logger.debug(TAG, "reward was already issued, doing nothing");
			} else {
				Logger.debug(TAG, "reward will not be issued, informing Unity that the ad has closed");
				videoCompleted(0);
			}
			// Every close, with or without a reward, starts the next preload through the clip
			// manager.
			preloadVideo();
		}
	}

}

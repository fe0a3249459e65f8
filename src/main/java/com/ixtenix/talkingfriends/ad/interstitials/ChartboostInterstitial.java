/*
 * Adapts the Chartboost SDK to the interstitial framework by caching, reporting and showing the
 * "Default" location through the shared manager on the owning Interstitial. fetchAd configures
 * that manager, installs a delegate and starts caching. A background thread then waits on a lock
 * condition that the delegate's cache or fail callback signals, for at most getTimeout(). It
 * reports loaded or failed from whether the SDK holds an ad. showAd pauses the host and takes over
 * back presses, and closeInterstitial, reached from the close, dismiss and click-failure
 * callbacks, reverses those changes.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.ChartboostManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.AdProviderBase;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ChartboostInterstitial extends BaseInterstitial.BaseAd<ChartboostInterstitial.GridParams> implements BaseInterstitial.Ads {
	public static final String TAG = "ChartboostInterstitial";
	private Interstitial mInterstitial;
	/**
	 * lock and cond are shared between the delegate callbacks on the SDK side and the waiting
	 * thread started in fetchAd; every signal and every await happens with lock held.
	 */
	private Lock lock = new ReentrantLock();
	private Condition cond = lock.newCondition();
	/**
	 * Set by the load-failure callback and read by the waiting thread after the wait, to choose
	 * between the no-fill and the error status; it stays null if no failure callback ran.
	 */
	private CBError.CBImpressionError error;	

	public ChartboostInterstitial(Interstitial interstitial) {
		interstitial.super();
		mInterstitial = interstitial;
	}
	
	@Override
	public void init() {
		super.init();
		
		// Passing false resolves the production values, which fall back to AdParams defaults, so
		// this throws only when both the grid value and the default are null.
		if (getAppId(false) == null || getAppSignature(false) == null) {
			throw new MissingAdProviderIdException(this);
		}
	}
	
	@Override
	public BaseInterstitial.Ads newInstance() {
		// The copy shares the same Interstitial and its manager but has its own adShown counter,
		// so it can show again.
		return new ChartboostInterstitial(mInterstitial).copyGridParams(this);
	}
	
	
	/**
	 * Test mode ignores the grid parameters entirely; otherwise a null grid appId falls back to
	 * the AdParams default.
	 */
	private String getAppId(boolean testMode) {
		return testMode ? 
				AdParams.ChartBoost.testAppID :
					(getGridParams().appId == null) ? AdParams.ChartBoost.appID : getGridParams().appId;
	}
	
	private String getAppSignature(boolean testMode) {
		return testMode ?
				AdParams.ChartBoost.testAppSignature :
					(getGridParams().appSignature == null) ? AdParams.ChartBoost.appSignature : getGridParams().appSignature;
	}
	
	@Override
	public boolean canFetchNewAd() {
		return mInterstitial.cbManager.canFetchNewAd();
	}
	
	@Override
	public void fetchAd() {
		// Without a started manager the fetch fails at once with the error status; no delegate is
		// installed and nothing is cached.
		if (!mInterstitial.cbManager.isStarted()) {
			adFailed(AdProviderBase.STATUS_ERROR);
			return;
		}

		// A small holder class gives the anonymous delegate and the waiting thread one mutable
		// flag, since captured locals must be effectively final.
		final class C {
			boolean requestCompleted = false;
		}

		final C c = new C();

		mInterstitial.cbManager.init(getAppId(isInTestMode()),
				getAppSignature(isInTestMode()));

		// The listener is set through a static call, so each fetch installs a fresh delegate with
		// its own counter and its own completion flag.
		ChartboostManager.setInterstitialListener(new ChartboostDelegate() {
		
			private int nShouldRequest;

			@Override
			public void didClickInterstitial(String location) {
				Logger.debug(TAG, "didClickInterstitial");
				logClickedEvent();
			}
			
			@Override
			public boolean shouldRequestInterstitial(String location) {
				Logger.debug(TAG, "shouldRequestInterstitial");
				// Post-increment allows only the first request per delegate: the count 0 returns
				// true, then 1, 2 and later counts return false.
				return (nShouldRequest++) == 0;
			}
			
			@Override
			public boolean shouldDisplayInterstitial(String location) {
				Logger.debug(TAG, "shouldDisplayInterstitial");
				return true;
			}
			
			@Override
			public void didDismissInterstitial(String location) {
				Logger.debug(TAG, "didDismissInterstitial");
				closeInterstitial();
			}
			
			@Override
			public void didCloseInterstitial(String location) {
				Logger.debug(TAG, "didCloseInterstitial");
				closeInterstitial();
			}
			
			@Override
			public void didFailToLoadInterstitial(String location, CBError.CBImpressionError impressionError) {
				Logger.debug(TAG, "didFailToLoadInterstitial::" + impressionError.toString());
				// Assigned before taking the lock; the waiting thread reads it only after
				// reacquiring and releasing the same lock.
				error = impressionError;
				lock.lock();
				try {
					c.requestCompleted = true;
					cond.signal();
				} finally {
					lock.unlock();
				}
			}
			
			@Override
			public void didCacheInterstitial(String location) {
				Logger.debug(TAG, "didCacheInterstitial");
				lock.lock();
				try {
					c.requestCompleted = true;
					cond.signal();
				} finally {
					lock.unlock();
				}
			}

			@Override
			public void didFailToRecordClick(String location, CBError.CBClickError clickError) {
				Logger.debug(TAG, "didFailToRecordClick");
				closeInterstitial();
			}					
		});
		
		// An ad already cached by the SDK is reported at once, with no cache request and no
		// waiting thread.
		if (Chartboost.hasInterstitial("Default")) {
			adLoaded();
		} else {
			Chartboost.cacheInterstitial("Default");
			new Thread() {
				public void run() {
					lock.lock();
					boolean timedOut = false;
					try {
						// The flag covers a callback that fires between cacheInterstitial and this
						// lock; without the check the thread would miss the signal and wait out
						// the whole timeout.
						if (!c.requestCompleted) {
							// await returns false only when the timeout elapses without a signal,
							// which marks the fetch as timed out.
							timedOut = !cond.await(getTimeout(),
									TimeUnit.MILLISECONDS);
						}
					} catch (InterruptedException ex) {
						// An interrupted wait falls through to the result check below
					} finally {
						lock.unlock();
					}
	        		
	        		// The outcome comes from the SDK's cache, not from which callback fired, so an
	        		// ad that arrives after a timeout is still reported as loaded.
	        		if (Chartboost.hasInterstitial("Default")) {
	        			adLoaded();
	        		} else {
	        			// 2: timed out, 1: no ad found, 3: any other failure
	        			adFailed(timedOut ? AdProviderBase.STATUS_TIMEOUT : ((error != CBError.CBImpressionError.NO_AD_FOUND)? AdProviderBase.STATUS_ERROR : AdProviderBase.STATUS_NOFILL));
	        		}
				}
			}.start();
		}
	}

	void closeInterstitial() {
		// Returns early unless the manager reports an ad on screen, so the back-press, menu and
		// pause bookkeeping below runs only after a successful showAd.
		if (!mInterstitial.cbManager.isAdShown()) {
			return;
		}

		logClosedEvent();

		BaseAdManager.AdManagerCallback amcb = mInterstitial.adManagerCallback;

		// Swaps the back-press listener that showAd installed for one that returns false.
		amcb.setOnBackPressedListener(new BaseAdManager.OnBackPressedListener() {
			public boolean onBackPressed() {
				return false;
			}
		});

		// These three calls undo showAd's addOnBackPressedListener, incMenuDisabled and softPause,
		// in reverse order.
		amcb.removeOnBackPressedListener(bpl);
		amcb.decMenuDisabled();
		amcb.softResume();

		mInterstitial.cbManager.adHidden();
	}

	@Override
	public boolean showAd() {
		Logger.debug(TAG, "showAd()");
		if (!mInterstitial.cbManager.isInitialised()) {
			Logger.error(TAG, "showAd() mInterstitial.cbManager.isInitialised(): false");
			return false;
		}
		
		BaseAdManager.AdManagerCallback amcb = mInterstitial.adManagerCallback;		
		if (!Chartboost.hasInterstitial("Default")) {
			Logger.error(TAG, "showAd: ChartboostInterstitial SDK says we have no ad to show");
			return false;
		}
		
		// Post-increment lets only the first call through: it sees 0 and leaves 1; the log prints
		// adShown-1, the count before this call.
		if(adShown++ >0) {
			Logger.debug(TAG, "ChartboostInterstitial showAd() adShown count is bigger than 0 returning: "+ (adShown-1));
			return false;
		}
		
		getAdManager().checkIfInterstitialWillBeShown(getName());
		Chartboost.showInterstitial("Default");
		
		// The installed listener forwards to bpl, which sends back presses to the SDK while the ad
		// is up.
		amcb.setOnBackPressedListener(new BaseAdManager.OnBackPressedListener() {
			@Override
			public boolean onBackPressed() {
				return bpl.onBackPressed();
			}
		});
		
		amcb.addOnBackPressedListener(bpl);		
		amcb.incMenuDisabled();
		amcb.softPause();
		mInterstitial.adManagerCallback.logEvent("FullPageAdShown", "adProvider", "chartboost");
		
		mInterstitial.cbManager.adShown();
		return true;
	}

	@Override
	public boolean haveAd() {
		if (!mInterstitial.cbManager.isInitialised()) {
			return false;
		}
		
		if (!Chartboost.hasInterstitial("Default")) {
			return false;
		}
		
		// True only when the manager is initialised, the SDK has a cached ad and this instance has
		// not shown one yet.
		return adShown > 0 ? false : true;
	}
	
	@Override
	public void hideAd() {
		if (!mInterstitial.cbManager.isInitialised()) {			
			return;
		}
		
		// Hiding is done by forwarding a back press to the SDK.
		Chartboost.onBackPressed();
	}
	
	@Override
	protected GridParams newGridParams() {
		return new GridParams();
	}
	
	/**
	 * Null fields mean "use the AdParams default"; getParams prints such a field as "null".
	 */
	public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {
		public String appId;
		public String appSignature;

		@Override
		protected String getParams() {
			return "appId=" + appId + ",appSignature=" + appSignature;
		}
	};	
	
	/**
	 * Consumes each back press by returning true after passing it to the SDK.
	 */
	BaseAdManager.OnBackPressedListener bpl = new BaseAdManager.OnBackPressedListener() {
		public boolean onBackPressed() {
			Chartboost.onBackPressed();
			return true;
		};
	};
}

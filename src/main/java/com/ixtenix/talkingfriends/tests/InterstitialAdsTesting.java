/*
 * Runs an interstitial test pass over every listed provider. start launches a worker thread that
 * takes each provider in turn: it selects it and fetches. It then blocks on a condition until the
 * load callback or a 10-second timeout, shows the ad on the UI thread and blocks again until close
 * is signalled. The owner must forward the ad's load and close events to onInterstitialLoaded and
 * onInterstitialClosed, which signal the conditions from a shared background handler thread. Fetch
 * and show failures are collected and logged when the pass ends.
 */
package com.ixtenix.talkingfriends.tests;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.ad.Interstitial;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Purpose: The class has been created for testing purposes. It iterates through all interstitial providers by manually selecting one and shows it. It resumes to next one when the current one is closed.
 * At the end the failed ad providers and the ad providers chosen for testing are logged.
 */
public class InterstitialAdsTesting {

	public static final String TAG = "AdsTesting";
	/**
	 * How long the worker waits for a load signal before counting the provider as a fetch failure.
	 */
	private static final int TIMEOUT_SEC = 10;
	/**
	 * The lock and both conditions are static, so every instance shares them. Awaits and signals
	 * all happen under this lock.
	 */
	private static final Lock mLock = new ReentrantLock();
	private static final Condition mFetchCondition = mLock.newCondition();
	private static final Condition mShownCondition = mLock.newCondition();
	private static final Handler mUiHandler = new Handler(Looper.getMainLooper());//ui
	/**
	 * A background looper that posts the callbacks and the closing loop. The one-second sleeps and
	 * the key injection therefore stay off the calling and UI threads.
	 */
	private static final Handler mHandler;//background thread
	private final Interstitial mInterstitial;
	private final Activity mRootActivity;
	private final Instrumentation mInstrumentationTest = new Instrumentation();
	/**
	 * Set on the UI thread in interstitialShow before the worker is woken, then read by the worker
	 * after its show wait returns.
	 */
	private final AtomicBoolean mFailedToShow = new AtomicBoolean(false);
	private final AtomicBoolean mRunning = new AtomicBoolean(false);
	/**
	 * Synchronized because the worker adds to these lists and so does the background handler, in
	 * the closing loop.
	 */
	private final List<String> mFailedAdProviderFetch = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> mFailedAdProviderShow = Collections.synchronizedList(new ArrayList<String>());
	private String mCurrentInterstitial;

	static {
		HandlerThread handlerThread = new HandlerThread("AdsTestingThread");
		handlerThread.start();
		mHandler = new Handler(handlerThread.getLooper());
	}

	public InterstitialAdsTesting(Activity rootActivity, Interstitial interstitial) {
		mInterstitial = interstitial;
		mRootActivity = rootActivity;
	}

	public void start() {
		// compareAndSet makes a second start a no-op while a pass is running. The flag is cleared
		// only after the loop ends.
		if (!mRunning.compareAndSet(false, true)) {
			Logger.warning(TAG, "Start: still working on ad provider, returning");
			return;
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				mRunning.set(true);
				// Cleared so each pass reports only its own failures.
				mFailedAdProviderFetch.clear();
				mFailedAdProviderShow.clear();
				Logger.debug(TAG, "Start: started going through all available providers. Test mode is " + (mInterstitial.isTestMode() ? "on" : "off"));
				List<String> providers = getInterstitialProviders();
				Logger.debug(TAG, "Start: Providers that will be tested: " + TextUtils.join(", ", providers));
				for (int i = 0; i < providers.size(); i++) {
					mCurrentInterstitial = providers.get(i);
					Logger.debug(TAG, "");
					Logger.debug(TAG, "start: trying provider: " + mCurrentInterstitial + ", " + (i + 1) + "/" + providers.size() + " <<<");
					//sets the provider to be used
					Logger.debug(TAG, "start: setting interstitial provider to fetch to: " + mCurrentInterstitial);
					// The worker holds the lock from before the fetch until await releases it. A
					// load callback therefore cannot signal in that gap and be lost.
					mLock.lock();
					try {
						mInterstitial.resetShownFlag();
						mInterstitial.setManuallySelectedProvider(mCurrentInterstitial);
						mInterstitial.fetchInterstitialAutomaticTest();
						Logger.debug(TAG, "start: Waiting a maximum of " + TIMEOUT_SEC + " seconds, for the ad to load.");
						// Returns false when the timeout elapses without a signal, which sends the
						// provider to the fetch-failure branch.
						boolean signalled = mFetchCondition.await(TIMEOUT_SEC, TimeUnit.SECONDS);//Waits a maximum of {@link #TIMEOUT_SEC} for ad fetch
						if (signalled) {
							interstitialShow();
							Logger.debug(TAG, "start: Ad fetched, waiting on show - " + mCurrentInterstitial);
							// Untimed wait. interstitialShow wakes it when showAd fails, and
							// onInterstitialClosed wakes it after the ad is closed or judged not
							// shown.
							mShownCondition.await();
							if (mFailedToShow.get()) {
								mFailedAdProviderShow.add(mCurrentInterstitial);
								Logger.error(TAG, "start: Interstitial was loaded, but failed to be shown - " + mCurrentInterstitial);
							}
							Logger.debug(TAG, "start: trying provider: " + mCurrentInterstitial + " >>>");
						} else {
							Logger.error(TAG, "start: Failed to fetch interstitial: " + mCurrentInterstitial);
							mFailedAdProviderFetch.add(mCurrentInterstitial);
							// Abandons the pending fetch before the loop moves to the next
							// provider.
							mInterstitial.stopFetching();
							Logger.debug(TAG, "start: trying provider: " + mCurrentInterstitial + " >>>");
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					} finally {
						mLock.unlock();
					}
				}//for
				mRunning.set(false);
				Logger.debug(TAG, "");
				Logger.debug(TAG, "Start: finished going through all available providers. Test mode is " + (mInterstitial.isTestMode() ? "on" : "off"));
				Logger.warning(TAG, "Start: Providers that were tested: " + TextUtils.join(", ", providers));
				Logger.warning(TAG, "Start: Providers that failed fetch: " + TextUtils.join(", ", mFailedAdProviderFetch));
				Logger.warning(TAG, "Start: Providers that failed show: " + TextUtils.join(", ", mFailedAdProviderShow));
				// Clears the manual provider choice once the pass is over.
				mInterstitial.setManuallySelectedProvider(null);
			}

			@NonNull
			private List<String> getInterstitialProviders() {
				List<String> list = new ArrayList<>();
				for (String provider : Interstitial.getAvailableProviders()) {
					// String.matches needs the whole string to match, so only these exact names
					// are skipped. For example, "Grid defined" is dropped while "Grid defined 2"
					// is kept.
					if (provider.matches("mopub-twitter-video|no-interstitial|All available|Grid defined")) {
						continue;
					}
					list.add(provider);
				}
				return list;
			}
		}, "AdsTestingThread").start();
	}

	public void onInterstitialLoaded() {
		// Outside a pass these callbacks do nothing, so ordinary ad events never touch the
		// conditions.
		if (!mRunning.get()) {
			return;
		}
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				Logger.debug(TAG, "onInterstitialLoaded: " + mCurrentInterstitial);
				mLock.lock();
				try {
					// Wakes the worker in its fetch wait. If nobody is waiting, for example after
					// a timeout, the signal has no effect.
					mFetchCondition.signal();
				} finally {
					mLock.unlock();
				}
			}
		});
	}

	public void onInterstitialClosed() {
		if (!mRunning.get()) {
			return;
		}
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				Logger.debug(TAG, "onInterstitialClosed - " + mCurrentInterstitial);
				mLock.lock();
				try {
					// Delays the worker's wake-up by one second after a close.
					Thread.sleep(1000);
					mShownCondition.signal();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					mLock.unlock();
				}
			}
		});
	}

	private void interstitialShow() {
		// showAd runs on the UI thread. Its lock() blocks until the worker has entered the show
		// wait and released the lock, so the signal below cannot arrive before that wait.
		mRootActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mLock.lock();
				try {
					boolean adShown = mInterstitial.showAd();
					mFailedToShow.set(!adShown);//info if failed
					if (adShown) {
						interstitialCloseProgrammatically();
					} else {
						// A failed show never produces a close, so the worker is woken here
						// instead.
						mShownCondition.signal();// let loop continue if ad fails to show
					}
					Logger.debug(TAG, "interstitial was shown: " + adShown);
				} finally {
					mLock.unlock();
				}
			}
		});
	}

	private void interstitialCloseProgrammatically() {
		// After 5000 ms it checks focus. If the activity lacks focus, the ad is taken to be on
		// top, and a back key is sent once per second until focus returns. If the activity already
		// has focus, the ad is counted as not shown. Both paths wake the worker through
		// onInterstitialClosed.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!mRootActivity.hasWindowFocus()) {
					while (!mRootActivity.hasWindowFocus()) {
						Logger.debug(TAG, "trying to close: " + mCurrentInterstitial);
						// Instrumentation's synchronous key injection must not run on the main
						// thread, which is why this loop runs on the background handler.
						mInstrumentationTest.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					onInterstitialClosed();
				} else {
					Logger.debug(TAG, "It appears interstitial did not show - " + mCurrentInterstitial);
					mFailedAdProviderShow.add(mCurrentInterstitial);
					onInterstitialClosed();
				}
			}
		}, 5000);
	}
}

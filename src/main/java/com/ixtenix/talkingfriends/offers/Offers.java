/*
 * Holds one process-wide offer provider and forwards the app's offer calls to it. init picks the
 * provider from the stored JSON configuration, or from the manual preference when that names
 * anything other than the grid-defined entry. It then sets the provider's minimum points and any
 * registered exchange-rate denominator. Reward checks and the old provider's finish run in order
 * on a single-thread executor under one monitor, while offer loading runs on a dedicated handler
 * thread. The last offer action and provider id are kept in the app's named shared preferences,
 * and the null-guarded calls return early or false until init sets a provider.
 */
package com.ixtenix.talkingfriends.offers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;

import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Offers implements OffersCommon {

	private static final String TAG = Offers.class.getName();

	public static final String OFFER_ACTION_UNLOCK = "unlock";
	public static final String OFFER_ACTION_GC = "gc";

	/**
	 * Started in the static initializer so its looper exists before handler is built; loadOffers
	 * posts its work here, off the caller's thread.
	 */
	private static final HandlerThread handlerThread;
	private static Handler handler;

	/**
	 * Index 0 means "use the grid-defined provider"; init compares the manual preference against
	 * it case-insensitively.
	 */
	public static final String[] PROVIDER_NAMES = new String[] { "Grid defined",
			"No offers", "tokenads" };

	static {
		handlerThread = new HandlerThread("OffersHandlerThread");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
	}

	public static void setCurrActionIsGC() {
		setCurrAction(OFFER_ACTION_GC);
	}

	public static void setCurrActionIsUnlock() {
		setCurrAction(OFFER_ACTION_UNLOCK);
	}

	/**
	 * commit writes synchronously, so the value is stored before this returns.
	 */
	private static void setCurrAction(String action) {
		SharedPreferences.Editor editor = AdManager
				.getAdManagerCallback()
				.getActivity()
				.getSharedPreferences(
						AdManager.getAdManagerCallback()
								.getSharedPreferencesName(),
						Context.MODE_PRIVATE).edit();
		editor.putString("offers.currAction", action);
		editor.commit();
	}

	/**
	 * Defaults to unlock when nothing is stored; after init stores an empty string, neither the
	 * unlock nor the gc check matches.
	 */
	private static String getCurrAction() {
		return AdManager
				.getAdManagerCallback()
				.getActivity()
				.getSharedPreferences(
						AdManager.getAdManagerCallback()
								.getSharedPreferencesName(),
						Context.MODE_PRIVATE).getString("offers.currAction",
						OFFER_ACTION_UNLOCK);
	}

	private static void setCurrProvider(String providerId) {
		SharedPreferences.Editor editor = AdManager.getAdManagerCallback()
				.getActivity().getSharedPreferences(
						AdManager.getAdManagerCallback().getSharedPreferencesName(),
						Context.MODE_PRIVATE).edit();
		editor.putString("offers.currProvider", providerId);
		editor.commit();
	}

	/**
	 * The empty default means the first init with a non-empty provider id sees a change and resets
	 * the stored action.
	 */
	private static String getCurrProvider() {
		return AdManager
				.getAdManagerCallback()
				.getActivity()
				.getSharedPreferences(
						AdManager.getAdManagerCallback().getSharedPreferencesName(),
						Context.MODE_PRIVATE).getString("offers.currProvider",
						"");
	}

	public static boolean wasLastActionUnlock() {
		return getCurrAction().equals(OFFER_ACTION_UNLOCK);
	}

	public static boolean wasLastActionGC() {
		return getCurrAction().equals(OFFER_ACTION_GC);
	}

	/**
	 * Replaced by init; the forwarding methods below treat null as offers not yet initialised.
	 */
	public static OfferProvider provider;

	private static synchronized void checkReward() {
		checkReward(false);
	}

	private static Object checkRewardMonitor = new Object();

	/**
	 * A single thread, so startSession, checkRewards and the old provider's finish run strictly in
	 * submission order.
	 */
	private static final ExecutorService checkRewardExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Work runs on one background thread in the order posted, on the provider present when called. The
	 * monitor keeps startSession/checkRewards passes from overlapping, and a NullPointerException
	 * inside ends the pass quietly.
	 */
	private static synchronized void checkReward(final boolean startSession) {
		if (provider == null)
			return;
		final OfferProvider checkedProvider = provider;
		checkRewardExecutor.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (checkRewardMonitor) {
					try {
						if (startSession)
							checkedProvider.startSession();
						if (checkedProvider.canCheckReward())
							checkedProvider.checkRewards();
					} catch (NullPointerException e) {
					}
				}
			}
		});
	}

	/**
	 * Keyed by provider id and read only in init when a new provider is created, so a registration
	 * must come before that init to apply.
	 */
	private static Map<String, Integer> exchangeRateDenominators = new HashMap<String, Integer>();

	public static synchronized void registerExchangeRateDenominator(
			String providerId, int denominator) {
		exchangeRateDenominators.put(providerId, denominator);
	}

	/**
	 * Filled by Util.JSONToObj from the stored "jsonResponse" entry; when it is missing or
	 * unreadable, the defaults of an empty provider id and zero minimum points are used.
	 */
	public static class JSONResponse {
		public String offersProvider = "";
		public int offersProviderMinPoints;
	}

	public static synchronized void init(Context context) {
		// With offers disabled, NoOffers is installed with no minimum points, no denominator and
		// no session start.
		if (!AdManager.getAdManagerCallback().useOffers()) {
			provider = new NoOffers();
			return;
		}

		// Queues a check against the provider set by an earlier init; on the first call provider
		// is null and nothing is queued.
		checkReward();

		JSONResponse jsonResponse = null;
		try {
			jsonResponse = Util.JSONToObj(
					AdManager.getAdManagerCallback().getActivity(),
					"jsonResponse", JSONResponse.class);
		} catch (IOException e) {
		}

		if (jsonResponse == null) {
			jsonResponse = new JSONResponse();
		}

		String currentOffersProvider = jsonResponse.offersProvider;

		Logger.debug("==090==", "Grid offers provider is "
				+ currentOffersProvider);

		String manualProvideList = AdManager.getAdManagerCallback()
				.getPreferences().getString("offerProvidersManualList",
						PROVIDER_NAMES[0]);

		// With the default preference this is true; any other stored value is used directly as the
		// provider id.
		boolean useGridDefined = manualProvideList
				.equalsIgnoreCase(PROVIDER_NAMES[0]);

		if (!useGridDefined)
			currentOffersProvider = manualProvideList;

		int minPoints;

		// -1 marks "take the grid value"; a manual pick gets a minimum of 1, so a grid minimum of
		// 50 applies only in grid mode.
		if (useGridDefined)
			minPoints = -1;
		else
			minPoints = 1;

		Logger.debug("==090==", "Setting offers provider to "
				+ currentOffersProvider);

		// are we using the same provider as before?

		if (provider != null
				&& provider.getProviderID().equals(currentOffersProvider)) {
			// same provider just keep using it
			return;
		}

		// different or new provider first finish old one
		if (provider != null) {
			// Reached only when the old provider's id differs; the same-id case has already
			// returned, keeping its minimum points and session untouched.
			final OfferProvider oldProvider = provider;
			// finish is queued behind pending checks under the same monitor, so it cannot overlap
			// a reward pass of the old provider.
			checkRewardExecutor.execute(new Runnable() {
				@Override
				public void run() {
					synchronized (checkRewardMonitor) {
						oldProvider.finish();
					}
				}
			});
		}

		// create the new one
		if (currentOffersProvider.equals("tokenads"))
			provider = new TokenAdsOffers();
		else
			provider = new NoOffers();

		// A provider switch clears the stored action, so both wasLastAction checks return false
		// until a new action is set; the new id is stored so the next switch can be detected.
		String currProvider = getCurrProvider();
		if (!currProvider.equals(currentOffersProvider)) {
			setCurrAction("");
			setCurrProvider(currentOffersProvider);
		}

		// Grid mode takes the configured minimum, which is 0 when the JSON lacked it.
		if (minPoints == -1)
			minPoints = jsonResponse.offersProviderMinPoints;
		provider.setMinPoints(minPoints);
		Log.d(TAG, "Offer provider id: " + provider.getProviderID()
				+ ", min points: " + minPoints);

		if (exchangeRateDenominators.containsKey(provider.providerID)) {
			provider.setExchangeRateDenominator(exchangeRateDenominators
					.get(provider.providerID));
		}

		// Queued after any finish of the old provider, so the new session starts only once that
		// finish has run.
		checkReward(true);
	}

	public static synchronized void onResume() {
		if (provider == null)
			return;

		checkReward();

		// The provider's onResume runs on a fresh thread, outside the executor and monitor used
		// for reward checks.
		new Thread() {
			@Override
			public void run() {
				provider.onResume();
			}
		}.start();
	}

	public static synchronized void loadOffers(final String offerID,
			final OfferProvider.OfferListener listener) {
		if (provider == null)
			return;

		// Loads run one at a time on the handler thread, in posting order.
		handler.post(new Runnable() {

			@Override
			public void run() {
				provider.loadOffers(offerID, listener);
			}
		});
	}

	public static synchronized void preloadOffers(final String offerID,
			final OfferProvider.OfferListener listener) {
		if (provider == null)
			return;

		// Providers that cannot preload are skipped silently; otherwise this is the same as
		// loadOffers.
		if (!provider.canPreload())
			return;

		loadOffers(offerID, listener);
	}

	/**
	 * The cast throws ClassCastException if the activity from the ad manager callback does not
	 * implement OffersCallback.
	 */
	public static OffersCallback getOffersCallback() {
		return (OffersCallback) AdManager.getAdManagerCallback().getActivity();
	}

	public static synchronized boolean startUI() {
		if (provider == null)
			return false;
		return provider.startUI();
	}

	public static synchronized boolean hasOwnUI() {
		if (provider == null)
			return false;
		return provider.hasOwnUI();
	}

	public static synchronized boolean usePointsDivisor() {
		if (provider == null)
			return false;
		return provider.usePointsDivisor();
	}

}

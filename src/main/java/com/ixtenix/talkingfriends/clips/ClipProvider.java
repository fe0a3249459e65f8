/*
 * Abstract base for rewarded video clip providers. Subclasses supply loading, showing and the
 * provider ids, while the base handles one-time setup, looks up the reward amount and reports
 * completed views. setup runs doSetUp once a clip manager is set, then takes the manager's default
 * points and replaces them with the first item of the matching pack in a stored JSON response.
 * Completions go through videoCompleted, which passes the amount to the ad manager callback. Grid
 * parameters are parsed from JSON for each provider and may override the load timeout in
 * milliseconds.
 */
package com.ixtenix.talkingfriends.clips;

import android.app.Activity;
import android.widget.Toast;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdProviderBase;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.O7AdInfo;
import com.ixtenix.talkingfriends.offers.OfferProvider;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class ClipProvider<T extends BaseAdManager.GridParams> {

	private static final String TAG = "ClipProvider";

	protected static final int MAX_RETRIES = 3;

	/**
	 * When true, loadClipAndCheckIfDisabled refuses to load and logs a warning instead of calling
	 * loadClip.
	 */
	protected boolean isDisabled;

	protected boolean hasClip;

	/**
	 * Set through setSubmitTime; LeadboltClips stops its load loop once the manager's stop-loading
	 * time is later than this value.
	 */
	protected long submitTime;

	/**
	 * Load wait in milliseconds, read by subclasses' loadClip; setGridParams replaces it when the
	 * grid config has a positive timeout.
	 */
	long timeout;

	private String gridName;

	private int position;
	
	private boolean shouldClearTms;

	protected BaseClipManager clipManager;

	/**
	 * Shared by every instance and has a single thread, so checkPoints tasks from all providers
	 * run one at a time, in submission order.
	 */
	private static ExecutorService checkPointsPool = Executors.newFixedThreadPool(1);

	/**
	 * Stays null until setTimestampAndPayload runs, and getPayload and getTimestamp read it, so
	 * that call must come first.
	 */
	private AdProviderBase.FingerprintPayload fpPayload;

	private boolean setupDone;

	final boolean issueRewardImmediately = true;

	public String getO7CallProviderID() {
		return getProviderID();
	}

	public abstract String getProviderID();

	public abstract String getIAPUID();

	public abstract boolean loadClip();

	public abstract boolean showClip();

	protected abstract T newGridParams();

	public boolean isVolatile() {
		return false;
	}

	public void onResume() {}

	public void onPause() {}

	public void onNewIntent() {}
	
	public boolean canOnlyGiveGC() {
		return false;
	}

	void preloadVideo() {
		preloadVideo(false);
	}

	/**
	 * Does nothing without a clip manager; otherwise preloads only if the manager allows it,
	 * passing the forced flag through.
	 */
	void preloadVideo(boolean forced) {
		if (clipManager == null) {
			return;
		}
		if (clipManager.canUseVideoClipPreloading()) {
			clipManager.loadClip(forced);
		}
	}

	void preloadVideoDelayed() {
		preloadVideoDelayed(false);
	}

	void preloadVideoDelayed(boolean forced) {
		if (clipManager == null) {
			return;
		}
		if (clipManager.canUseVideoClipPreloading()) {
			clipManager.loadClipDelayed(forced);
		}
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public void setClipManager(BaseClipManager clipManager) {
		this.clipManager = clipManager;
	}

	public void cleanUp() {
	}

	protected void doSetUp() {
	}

	/**
	 * Guards setup alone; it is independent of setupDone, which only markSetupDone sets.
	 */
	private boolean alreadySetUp;

	private T gridParams;
	
	/**
	 * Points given for one completed clip, filled in by setup and returned by getAmount.
	 */
	protected int amount;

	public int getAmount() {
		return amount;
	}

	/**
	 * Calls before setClipManager return without setting alreadySetUp, so a later call can still
	 * finish setup.
	 */
	public void setup() {
		if (alreadySetUp) {
			return;
		}
		if (clipManager == null) {
			return;
		}
		doSetUp();
		// Set before the pack lookup, so a NoClips instance or an IOException from the JSON read
		// still counts as set up and is never repeated.
		alreadySetUp = true;

		if (NoClips.class.isInstance(this)) {
			return;
		}
		amount = clipManager.getDefaultClipPoints();
		Logger.debug("==600==", "defaultClipPoints = " + amount);
		try {
			// Reads the stored grid response; an IOException leaves amount at the manager's
			// default.
			GridJSON json = Util.JSONToObj(AdManager.getAdManagerCallback().getActivity(), "jsonResponse", GridJSON.class);
			if (json.iapuPacks != null) {
				String iapuid = getIAPUID();
				for (com.ixtenix.talkingfriends.clips.ClipProvider.GridJSON.IAPPack pack : json.iapuPacks) {
					// The first pack whose id equals the IAPU id and has a non-empty item list
					// wins, and its first item gives the amount. Example: default 10 and a
					// matching pack with items 25 and 50 gives 25.
					if (iapuid.equals(pack.id) && pack.items != null && !pack.items.isEmpty()) {
						amount = pack.items.get(0).amount;
						Logger.debug("==600==", "iapuPack for: " + iapuid + ", amount: " + amount);
						break;
					}
				}
				// Checked only when the response has packs; a zero or negative amount is only
				// logged here, and videoCompleted shows a toast about it later.
				if (amount <= 0) {
					Logger.error("==600==", "Missing IAPU PACK for " + getProviderID() + ". Must be handled in BE!!!");
				}
			}
			Logger.debug("==1600==", "Clip load timeout = " + timeout);
		} catch (IOException e) {
		}
	}

	boolean loadClipAndCheckIfDisabled() {
		if (isDisabled) {
			Logger.warning(TAG, getProviderID() + " has been disabled because of some error");
			return false;
		}
		return loadClip();
	}

	public boolean haveClip() {
		return hasClip;
	}

	boolean checkPointsOnLoadClip;

	public void setCheckPointsOnLoadClip(boolean checkPointsOnLoadClip) {
		this.checkPointsOnLoadClip = checkPointsOnLoadClip;
	}

	public void setSubmitTime(long submitTime) {
		this.submitTime =  submitTime;
	}

	protected String getUserID() {
		return Util.getUniqueUserID(AdManager.getAdManagerCallback().getActivity());
	}

	protected int getPoints() {
		return OfferProvider.getO7Points(getO7CallProviderID(), getUserID());
	}

	protected boolean spendPoints(Activity activity, int points) {
		return OfferProvider.spendO7Points(points, getO7CallProviderID(), getUserID());
	}

	protected boolean clearPoints() {
		Logger.debug("==600==", "");
		return OfferProvider.spendO7Points(Integer.MAX_VALUE, getO7CallProviderID(), getUserID());
	}

	public void videoCompleted() {
		videoCompleted(getAmount());
	}

	protected void videoCompleted(int amount) {
		videoCompleted(amount, false);
	}

	/**
	 * With a positive amount, the view is logged and the amount is reported. With zero, it is
	 * reported only when the manager's checkForZeroPoints is false, which FBClips relies on to
	 * signal a close without a reward. Clearing on the server runs on its own thread so that the
	 * caller is not held up.
	 */
	protected void videoCompleted(int amount, boolean clearOnServer) {
		if (clipManager == null) {
			return;
		}
		Logger.debug("==600==", "videoCompleted: " + getProviderID());
		Logger.debug("==600==", "amount = " + amount);
		boolean awardsPoints = amount > 0;
		// This warns about the configured amount from setup, not the amount passed in, so it fires
		// even when a subclass passes a nonzero value.
		if (getAmount() <= 0) {
			clipManager.showMsg("Missing IAPU pack for: " + getIAPUID() + " !!!", Toast.LENGTH_LONG);
		}
		if (awardsPoints || !clipManager.checkForZeroPoints) {
			if (awardsPoints) {
				clipManager.log("completed", getGridName(), getPosition());
			}
			AdManager.getAdManagerCallback().gotClipPoints(this, amount);
			if (clearOnServer && awardsPoints) {
				Logger.debug("==600==", "clearing points on server for: " + getProviderID());
				new Thread(new Runnable() {
					@Override
					public void run() {
						clearPoints();
					}
				}).start();
			}
		}
	}

	/**
	 * Zero or negative balances are ignored; a positive balance reported for this provider and
	 * user is spent in full.
	 */
	private void gotPoints(int points) {
		Logger.debug("==600==", "points registered on BE: " + points + " for provider: " + getProviderID());
		if (points <= 0) {
			return;
		}
		spendPoints(AdManager.getAdManagerCallback().getActivity(), points);
	}

	/**
	 * Runs getPoints and gotPoints on the shared single pool thread rather than the caller's
	 * thread.
	 */
	protected void checkPoints() {
		checkPointsPool.submit(new Runnable() {

			@Override
			public void run() {
				int points = getPoints();
				gotPoints(points);
			}
		});
	}

	boolean isInTestMode() {
		return AdManager.getAdManagerCallback().getAdManager().runAdsInTestMode();
	}

	boolean isInDebugMode() {
		return AdManager.getAdManagerCallback().isInDebugMode();
	}

	protected Activity getActivity() {
		return AdManager.getAdManagerCallback().getActivity();
	}

	private static class GridJSON implements NonObfuscatable {

		public List<IAPPack> iapuPacks;

		public static class IAPPack implements NonObfuscatable {
			public String id;
			public List<Item> items;

			public static class Item implements NonObfuscatable {
				public int amount;
			}
		}
	}

	boolean canUseOver13AdPositions() {
		return AdManager.canUseOver13AdPositions();
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getPosition() {
		return position;
	}
	
	public void setShouldClearTms(boolean shouldClearTms) {
		this.shouldClearTms = shouldClearTms;
	}
	
	public boolean shouldClearTms() {
		return shouldClearTms;
	}

	@Override
	public String toString() {
		return getProviderID() + "@" + hashCode();
	}

	public int getPayload() {
		return fpPayload.payload;
	}

	public long getTimestamp() {
		return fpPayload.timestamp;
	}

	public void setTimestampAndPayload() {
		this.fpPayload = new AdProviderBase.FingerprintPayload();
	}

	/**
	 * Returns false only when checkLat is set and the ad info reports limit-ad-tracking; in every
	 * other case it returns true.
	 */
	protected boolean canUse(boolean checkLat) {
		AdManager adManager = AdManager.getAdManagerCallback().getAdManager();
		O7AdInfo adInfo = AdManager.getAdInfo(AdManager.getAdManagerCallback().getActivity());
		if (checkLat && adInfo.isLAT) {
			Logger.debug(TAG, "LAT enabled, bailing out.");
			return false;
		}
		return true;
	}
	
	/**
	 * Starts from a new default instance from newGridParams. A class whose name contains
	 * "S2SClips" keeps those defaults; any other is parsed from the JSON into the same class. A
	 * cfg.timeout of 5000 calls setTimeout(5000), while zero or a negative value keeps the current
	 * timeout. Parse exceptions are logged and not rethrown.
	 */
	public void setGridParams(String json) {
		Logger.debug("==234==", "json = " + json);
		gridParams = newGridParams();
		Logger.debug("==234==", "new gridParams  = " + gridParams);
		String className = gridParams.getClass().getName();
		if (className != null && className.contains("S2SClips")) {
			Logger.debug("==234==", "Skipping S2S class from setting grid params with name: " + gridParams.getClass().getName());
			return;
		}
		try {
			gridParams = (T) Util.JSONStringToObj(json, gridParams.getClass());
			Logger.debug("==234==", "grid gridParams = " + gridParams);
			int timeout = gridParams.cfg.timeout;
			if (timeout > 0) {
				Logger.debug("==234==", "grid gridParams individual custom timeout: " + timeout);
				setTimeout(timeout);
			}
		} catch (Exception e) {
			Logger.error("==234==", "" + e, e);
		}
	}

	/**
	 * Until setGridParams has run, each call builds a new default instance instead of caching one.
	 */
	protected T getGridParams() {
		return gridParams == null ? newGridParams() : gridParams;
	}

	AdManager getAdManager() {
		return AdManager.getAdManagerCallback().getAdManager();
	}

	public void setGridName(String gridName) {
		this.gridName = gridName;
	}

	/**
	 * When no grid name was set, the provider id is used, so logging always has a name.
	 */
	public String getGridName() {
		return gridName == null ? getProviderID() : gridName;
	}

	public void markSetupDone() {
		setupDone = true;
	}

	public boolean setupDone() {
		return setupDone;
	}
}

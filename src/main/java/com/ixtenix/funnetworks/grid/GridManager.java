/*
 * Fetches the grid, a JSON response posted for from a list of hosts, and spreads its sections into
 * the "prefs" shared preferences, data files and static fields that the static getters here read
 * back. setupGrid queues downloadGridDataAsynch on a one-thread pool; it calls downloadGridData at
 * most five times while that reports a UDID change, then notifies the video gallery callback and
 * refreshes the age gate. downloadGridData picks the host list hpl and tries each host twice. It
 * collects most preference writes in one editor applied near the end, then reports success or
 * error on the UI thread.
 */
package com.ixtenix.funnetworks.grid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.WebView;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.agegate.AgeGateInfo;
import com.ixtenix.funnetworks.agegate.AgeGateState;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.consent.ConsentTool;
import com.ixtenix.funnetworks.exceptions.NonFatalReporting;
import com.ixtenix.funnetworks.util.CountryManager;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps grid state in statics shared by all instances, and hands off grid checks and downloads to
 * GridSetup and a background thread.
 * All state is static and shared between calls. downloadGridData reads and rewrites hpl, SDLjson
 * and the cached JSON strings on every run.
 */
public class GridManager {
	public static final String TAG = "GridManager";

	public static final String TAG_GRID = "Grid";
	public static final boolean GRID_DEBUG = true;
	/**
	 * Name of the shared preferences file the getters here read; downloadGridData opens the same
	 * "prefs" file by its literal name, so both refer to one store.
	 */
	@Deprecated
	public static final String PREFS = "prefs";

	/**
	 * Data file names under which downloadGridData stores the whole response, once under each
	 * name; periodicAdListDownloadMaybe reads the first one and checks its modification time.
	 */
	public static final String FILE_JSON_RESPONSE = "jsonResponse";
	public static final String FILE_JSON_RESPONSE_UNITY = "jsonResponseUnity";

	/**
	 * Shared across calls of getPromoSharingText: it remembers the last sharingTo that had no
	 * entry for its promo, so a later fallback to the default promo can look that target up again.
	 * The value "default" means nothing is remembered.
	 */
	public static String oldId = "default";

	// Common grid preferences
	public static final String PREFS_VIDEO_GALLERY_BADGE = "videoGalleryBadge";
	public static final String PREFS_VIDEO_GALLERY_BADGE_TIMESTAMP = "videoGalleryBadgeTimestamp";
	public static final String PREFS_VIDEO_GALLERY_BADGE_SHOWN_TIMESTAMP = "videoGalleryBadgeShownTimestamp";
	public static final String PREFS_VIDEO_GALLERY_REDIRECT_URL = "videoGalleryRedirectUrl";
	public static final String PREFS_VIDEO_GALLERY_REDIRECT_URL_CHILD_UNSAFE = "vGRUCS";
	public static final String PREFS_VIDEO_LIST_TIMESTAMP = "prefs_vgTs";

	public static final String PREFS_WHEEL = "prefs_wheel";
	public static final String PREFS_FB = "FB_SHARED_PREFS_01"; // Facebook
																// shared prefs
	public static final String PREFS_JSON_GTS = "gts";
	public static final String PREFS_PUZZLE = "prefs_puzzle";

	/**
	 * Stored by setOnGridReadyCallback and handed back by getOnGridReadyCallback.
	 */
	public interface OnGridReadyCallback {
		public void onGridReady();
	}

	public interface OnVideoGalleryReadyCallback {
		public void onVideoGalleryReady();
	}

    /**
     * downloadGridData calls loadingStarted on the download thread once a uid exists and before
     * the request; onGridDownloaded runs on the UI thread after a successful download without UDID
     * change, with firstInstall taken from the response's firstInstall flag, false when absent.
     */
    public interface OnGridDownloadedCallback {
        void loadingStarted();

        void onGridDownloaded(boolean firstInstall, boolean gotPushNotification);
    }

	/**
	 * Receives the message of the exception that ended downloadGridData, on the UI thread; that
	 * message can be null.
	 */
	public interface OnGridErrorCallback {
		public void onGridError(String throwable);
	}

	/**
	 * Top-level response keys copied to preferences under the same name by putString; unlike the
	 * ContainsRemove lists, a key missing from the response leaves any stored value in place.
	 */
	protected static String[] gridPutStringParams = new String[] {
			"promoVideoText",
			"sendFbFormat",
			"sendSmsFormat",
			"renrenPageId",
			"assetsURLPrefix",
			"iapFreeOffersCount",
			"reportingId"
	};

	/**
	 * Copied like gridPutStringParams, but each value goes through FunNetworks.replaceApps2Maybe
	 * with the selected base URL before it is stored.
	 */
	protected static String[] gridPutStringParamsApps = new String[] {
			"pnp"
	};

	/**
	 * Top-level keys copied by putStringContainsRemove: a readable string value is stored, and a
	 * missing or unreadable one removes the stored key, so these preferences follow the latest
	 * response.
	 */
	protected static String[] gridPutStringContainsRemoveParams = new String[] {
			"subscriptionEmail",
			"subscribed",
			"musicVideoName",
			"musicVideoTitle",
			"subscribedPush",
			"videoGalleryMaxAge",
			PREFS_VIDEO_GALLERY_BADGE,
			PREFS_VIDEO_GALLERY_BADGE_TIMESTAMP,
			"rewardedPushRequest",
			"generatedUdid",
			"generatedUid",
			"videoButtonBadge"
	};

	/**
	 * Kept in step with the response like the list above, with each value passed through
	 * FunNetworks.replaceApps2Maybe for the selected base URL before it is stored.
	 */
	protected static String[] gridPutStringContainsRemoveParamsApps2 = new String[] {
			"aboutFBUrl",
			"aboutTWUrl",
			"promoVideoUrl",
			"promoVideoClickUrl",
			"promoVideoImpressionUrl",
			"fblIAP",
			"gridHtmlUrl",
			"musicVideoBuyUrl",
			"musicVideoFullVersionUrl",
			"musicVideoUrl",
			"musicVideoBuyLabel",
			"reportingUrl",
			"rateAppUrl",
			"videoGalleryHtmlUrl",
			"buttonShopUrl",
			"videoGalleryRedirectUrl",
			PREFS_VIDEO_GALLERY_REDIRECT_URL_CHILD_UNSAFE
	};

	/**
	 * Used for preferences, resources and runOnUiThread; setupGrid hands it to the static download
	 * code.
	 */
	protected final Activity activity;

	protected final int gridButtonId;
	/**
	 * Created in the constructor with this manager; gridCheck delegates to it, and the download
	 * path calls its downloadFinished and showGridButton.
	 */
	public final GridSetup gridSetup;
	/**
	 * Read when the download task runs and passed into downloadGridData, which calls them after
	 * the download; a null callback means that ad provider setup is skipped.
	 */
	protected AdProvidersCallback adProvidersCallback;
	protected VideoAdProvidersCallback videoAdProvidersCallback;
	/**
	 * These four callbacks are read by the download task when it runs, not when setupGrid is
	 * called, so a setter called before the queued task starts still takes effect.
	 */
	private OnGridDownloadedCallback onGridDownloadedCallback;
	private OnGridErrorCallback onGridErrorCallback;
	private OnGridReadyCallback onGridReadyCallback;
	private OnVideoGalleryReadyCallback onVideoGalleryReadyCallback;

	public static final String GROOVERACER_BUNDLE = "bundleOffers";
	public static final String GROOVERACER_PACKS_ON_SALE = "packsOnSale";
	public static final String PUZZLES_PACKS = "puzzlesPacks";
	/**
	 * Preference key read by getIapuPacks; downloadGridData writes the same key together with a
	 * hash under the key plus "H", which isGridIntegrityOK checks.
	 */
	private static final String IAPU_PACKS = "iapuPacks"; //shared prefs key
	public static final String PUZZLES_BUNDLE_PACKS = "bundleSpecialOffers";
	public static final String REWARD_TARGET_GAMES = "rewardTargetGames";
	public static final String SWAMPATTACK_SPECIAL_OFFERS = "specialOffers";
	public static final String EXTERNAL_GAMES = "externalGames";
	/**
	 * Name the cR object and its three flags; downloadGridData copies the flags as strings with
	 * putStringContainsRemove, or drops all three when cR is absent.
	 */
	public static final String ERROR_REPORT = "cR";
	public static final String SEND_ERROR_REPORT_ENABLED = "eE";
	public static final String SEND_ANR_REPORT_ENABLED = "aNRE";
	public static final String SEND_NON_FATAL_REPORT_ENABLED = "nFTE";
	/**
	 * uD is the user data object sent in the request body and read back from the response; aR and
	 * g are kept in the FB_SHARED_PREFS_01 file, while aGBY and aGG are only sent.
	 */
	public static final String FB_USER_DATA = "uD";
	public static final String USER_COUNTRY_CODE = "cC";
	public static final String COUNTRY_CODE_USER_OVERRIDE = "ccUserOverride";
	/**
	 * Written on every successful download: true unless the pC object carries its own sCCO
	 * boolean.
	 */
	public static final String COUTRY_CODE_OVERRIDE = "sCCO";
	public static final String FB_USER_DATA_AGE_RANGE = "aR";
	public static final String FB_USER_DATA_AGE_GATE_GENDER = "aGG";
	public static final String FB_USER_DATA_AGE_GATE_YEAR_OF_BIRTH = "aGBY";
	public static final String FB_USER_DATA_GENDER = "g";
	public static final String PRIVACY_POLICY_URL = "pPU";
	/**
	 * Copied from ext when present; unlike most ext keys it is not removed when ext lacks it.
	 */
	public static final String CANCEL_SUBSCRIPTION_KEY = "sTC";
	public static final String PUZZLES_DOWNLOAD_BASE_URL = "puzzlesDownloadBaseUrl";
	public static final String CLIMBER_PRICES = "climberPrices";
	public static final String SHARING_PROMO_TEXT = "sharingPromoText";
	public static final String BQ_EVENT_GID_PROMO_NEWS = "promo-news";
	public static final String JIGTY_URL = "jigtyUrl";
	public static final String JSON_APPBASE_URL_OVERRIDE_PREF = "appbaseUrlOverride";
	public static final String JSON_EVENTS_URL_OVERRIDE_PREF = "eventsUrlOverride";
	public static final String JSON_MESSENGERBASE_URL_OVERRIDE_PREF = "messengerbaseUrlOverride";
	private static final String JSON_USE_APP_CIRCLE = "useAppCircle";
	public static final String JSON_BALANCE_AND_STOCK = "balanceAndStock";
	public static final String JSON_REPORTING_ID = "reportingId";
	public static final String JSON_AGE_OPT_IN = "adsAgeGateOptIn";
	public static final String JSON_AGE_SCREEN = "ageScreen";
	public static final String JSON_SONGS_STORES = "songsStores";
	public static final String JSON_ACTIVE_EVENT_GROUPS = "activeEventGroups";
	public static final String JSON_NEW_LIST = "newList";
	public static final String JSON_TOP_LIST = "topList";
	public static final String JSON_VIDEO_LIST = "videoLists";
	public static final String JSON_VIDEO_SENDING_LIST = "androidVideoSend";
	public static final String JSON_VIDEO_SHARING_LIST = "androidVideoShare";
	public static final String JSON_IMAGE_SHARING_LIST = "androidImageShare";
	public static final String JSON_INVITE_SHARING_LIST = "androidInviteShare";
	public static final String JSON_LINK_SHARING_LIST = "androidLinkShare";
	public static final String JSON_ADDON_ADDITIONAL_BACKGROUNDS = "additionalBackgrounds";
	public static final String JSON_ADDON_LIMIT = "addonLimit";
	public static final String JSON_ADDON_WITHDRAWN_LIST = "addonWithdrawnList";
	/**
	 * One of the five keys read from the ga object; all five are removed from preferences when the
	 * response has no ga.
	 */
	public static final String JSON_GA_sRGA = "sRGA";
	public static final String JSON_PUZZLE_BASE_URL = "postcardsBaseUrl";
	public static final String JSON_TOILET_PAPER_TEXTURE_LINK = "tissueBackgroundUrl";
	public static final String JSON_REWARDED_PUSH_REQUEST = "rewardedPushRequest";
	public static final String JSON_PROMO_VIDEOS = "promoVideos";
	public static final String JSON_WHEEL_REWARD_NORMAL = "wheelRewardNormal";
	public static final String JSON_WHEEL_REWARD_PUSH = "wheelRewardPush";
	public static final String JSON_AGE_SCREEN_RECORDING = "asrEnabled";

	/**
	 * These ext keys, together with cDA and cDAv, are stored with putBoolean and must be read back
	 * with getBoolean; lRC, bMD, mSFM, dCI and the two rewarded ads keys are stored as strings.
	 */
	public static final String SWAMPATTACK_IAPENABLED = "iD";
	public static final String SWAMPATTACK_UPSELL = "iUE";

	public static final String SWAMPATTACK_ABTESTGROUP = "lRC";

	public static final String SWAMPATTACK_BASE_MULTIPLAYER_DIFFICULTY = "bMD";
	public static final String SWAMPATTACK_MIN_STEP_FOR_MULTIPLAYER = "mSFM";

	public static final String SWAMPATTACK_DOWNLOAD_CONTENT_INDEX = "dCI";
	public static final String SWAMPATTACK_CDN_DOWNLOAD_ALL = "cDA";
	public static final String SWAMPATTACK_CANCEL_DOWNLOAD_AVAILABLE = "cDAv";
	public static final String SWAMPATTACK_REWARDED_ADS_TIME_FRAME_IN_SEC = "rewardedAdsTimeFrameInSec";
	public static final String SWAMPATTACK_MAX_REWARDED_ADS = "maxRewardedAds";
	/**
	 * 1 * 60 * 1000 = 60000 ms, one minute, held in a mutable static.
	 */
	public static long gridCheckIntervalMillisDebug = 1 * 60 * 1000L;

	/**
	 * 86400000L check grid if older than 24h
	 */
	public static final long GRID_CHECK_INTERVAL_MILLIS 	 = 1000 * 60 * 60 * 24;
	/**
	 * 1000 * 60 * 60 * 18 = 64800000 ms, 18 hours; showFreeGridAtStartup uses the same span
	 * written out as 18 * 60 * 60 * 1000L.
	 */
	public static final long GRID_SHOW_INTERVAL_MILLIS = 1000 * 60 * 60 * 18;

	public static final String JSON_ADDON_DLBASEURL = "dlBaseUrl";
	public static final String JSON_INFO_WEBSITE_URL = "infoWebsiteUrl";
	public static final String JSON_INFO_SHOP_URL = "infoShopUrl";

	/**
	 * grid.addOnList is stored as a data file with Util.storeData, not in preferences, while
	 * grid.addOnCategoryList and storeInventory.showCategories go to preferences.
	 */
	public static final String JSON_ADDON_LIST = "grid.addOnList";
	public static final String JSON_ADDON_CATEGORY_LIST = "grid.addOnCategoryList";
	public static final String JSON_ADDON_SHOW_CATEGORIES= "storeInventory.showCategories";

	private static final String hplBE = "https://be.gridhost.example";

	/**
	 * Set true once a uid exists and the download begins; cleared on success before afterDownload
	 * runs and again in the finally block, so it also resets after errors.
	 */
	private static boolean isDownloading = false;
	/**
	 * Reset to false before each download and set true once a response arrives; setCustomPostJSON
	 * only persists the custom body while it is true.
	 */
	private static boolean gridSuccess = false;
	private static long mStartupTime;
	/**
	 * One worker thread shared by all instances, so queued grid downloads run one after another,
	 * never in parallel.
	 */
	private static ExecutorService gridFetchPool = Executors.newFixedThreadPool(1);

	/**
	 * Base of every request body: downloadGridData copies it through toString and parsing before
	 * adding iAs, aMR and uD, so those additions do not change this object.
	 */
	private static JSONObject customPostJSON = new JSONObject();
	/**
	 * hpl is the ordered list of hosts tried in the download loop; hplCN and hplROW are the
	 * built-in fallback lists chosen by the china flag; hplList is the comma-joined form stored
	 * through FunNetworks.setHplList.
	 */
	private static ArrayList<String> hpl;
	private static ArrayList<String> hplCN;
	private static ArrayList<String> hplROW;
	private static String hplList;

	/**
	 * Must be set through setBigQueryTracker before a download; logPromoNewsBqEvent throws
	 * NullPointerException when it is null and FunNetworks.plv is set, and the success path calls
	 * it directly.
	 */
	private static BigQueryTracker bqTracker;
	/**
	 * The same path downloadGridData appends to the base URL when sDL has no eUs.
	 */
	public static final String eventsFallback = "/rest/data/1/events";

	/**
	 * Set from the response's sDL object; the eUs, aBUs and mBUs lookups fetch it from the
	 * response only while it is still null, otherwise they reuse the stored object.
	 */
	private static JSONObject SDLjson;
	/**
	 * Cached server timestamp; null means unknown, and getGts loads it lazily from the gts
	 * preference, mapping a negative value to null.
	 */
	private static Long gts;
	/**
	 * interstitialTimeout is rebuilt on every successful response, rewardedClipsCaps only when the
	 * response has an ad object; both are read through the getters at the end of the class.
	 */
	private static String rewardedClipsCaps;
	private static String interstitialTimeout;

	/**
	 * Set in each constructor from the default locale, true when the language code starts with
	 * "zh"; it selects hplCN over hplROW.
	 */
	private static boolean china;
	/**
	 * This app's version code, compared with the version code FunNetworks stores after a host
	 * answers, to tell whether the app was updated since the last download.
	 */
	public static int vc;
	/**
	 * In-memory copies of response sections; the getters fill the first three lazily from
	 * preferences, downloadGridData overwrites them on a successful download, and updateBanner
	 * exists only in memory.
	 */
	private static String extJsonString;
	private static String iapuPacksJsonString;
	private static String adJsonString;
	private static String updateBanner;

	/**
	 * Returns the cached string when set; otherwise loads adJsonString from prefs, which gives
	 * null before any download stored one.
	 */
	public static String getAdJsonString(Context context) {
		if (adJsonString == null) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS, 0);
			adJsonString = prefs.getString("adJsonString", null);
		}
		return adJsonString;
	}

	/**
	 * Same lazy load as getAdJsonString, for the whole ext section stored as extJsonString.
	 */
	public static String getExtJsonString(Context context) {
		if (extJsonString == null) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS, 0);
			extJsonString = prefs.getString("extJsonString", null);
		}
		return extJsonString;
	}

	/**
	 * Lazy load of the packs text only; the hash stored next to it under iapuPacksH is checked by
	 * isGridIntegrityOK, not here.
	 */
	public static String getIapuPacks(Context context) {
		if (iapuPacksJsonString == null) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS, 0);
			iapuPacksJsonString = prefs.getString(IAPU_PACKS, null);
		}
		return iapuPacksJsonString;
	}

	private static String cdnItemsConfigurationJsonString;

	/**
	 * Lazy load of the cIsCs section, which downloadGridData stores under this longer preference
	 * key.
	 */
	public static String getCdnItemsConfigurationJsonString(Context context) {
		if (cdnItemsConfigurationJsonString == null) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS, 0);
			cdnItemsConfigurationJsonString = prefs.getString("cdnItemsConfigurationJsonString", null);
		}
		return cdnItemsConfigurationJsonString;
	}

	/**
	 * Only in memory: null until a download in this process sees an updateBanner object.
	 */
	public static String getUpdateBanner() {
		return updateBanner;
	}

	private final AgeGateInfo mAgeGateInfo;

	/**
	 * Each construction overwrites the shared statics mStartupTime, vc, china and all three host
	 * lists, so hpl starts empty until downloadGridData fills it. On KitKat and later, a
	 * debuggable build turns on WebView debugging for the whole process.
	 */
	public GridManager(Activity activity, int gridButtonId, long startupTime) {
		this.activity = activity;
		this.gridButtonId = gridButtonId;
		mStartupTime = startupTime;
		gridSetup = new GridSetup(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			if ((0 != (activity.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE)))
			{
				// Any exception from enabling WebView debugging is printed and ignored, so
				// construction continues.
				try {
					WebView.setWebContentsDebuggingEnabled(true);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		mAgeGateInfo = new AgeGateInfo(activity);
		hpl = new ArrayList<>();
		hplCN = new ArrayList<>();
		hplROW = new ArrayList<>();
		// Indices give the order in which hosts are tried: the CN list has three hosts, the ROW
		// list two.
		hplCN.add(0, "https://apps2-hk.gridhost.example");
		hplCN.add(1, "https://apps2.gridhost.example");
		hplCN.add(2, "https://apps.gridhost.example");
		hplROW.add(0, "https://apps.gridhost.example");
		hplROW.add(1, "https://apps2.gridhost.example");
		vc = Util.getVersionCode(activity);
		china = (Locale.getDefault().getLanguage().startsWith("zh")) ? true : false;
	}

	/**
	 * Same as the three-argument form with no pid and internalAction false.
	 */
	public void gridCheck(boolean force) {
		gridCheck(force, null, false);
	}

	/**
	 * The check itself happens in GridSetup.checkGrid.
	 */
	public void gridCheck(boolean force, String pid, boolean internalAction) {
		gridSetup.checkGrid(force, pid, internalAction);
	}

	public boolean isAgeGateEnabled() {
		return mAgeGateInfo.canPassAge();
	}

	public AgeGateInfo getAgeGateInfo() {
		return mAgeGateInfo;
	}

	public GridManager setAdProvidersCallback(AdProvidersCallback adProvidersCallback) {
		this.adProvidersCallback = adProvidersCallback;
		return this;
	}

	public GridManager setVideoAdProvidersCallback(VideoAdProvidersCallback videoAdProvidersCallback) {
		this.videoAdProvidersCallback = videoAdProvidersCallback;
		return this;
	}

	public interface AdProvidersCallback {
		public void setupAdProviders(String adProviderPriority, boolean gridHasData);
	}

	/**
	 * Does nothing for a null callback; otherwise hands over the stored adProviderPriority string,
	 * null before any download stored one. setupGrid calls it with gridHasData false before
	 * downloading, downloadGridData with true afterwards.
	 */
	public static void setupAdProviders(AdProvidersCallback adProvidersCallback, Context context, boolean gridHasData) {
		if(adProvidersCallback == null) {
			return;
		}

		SharedPreferences prefs = context.getSharedPreferences(GridManager.PREFS, 0);
		String adProviderPriority = prefs.getString("adProviderPriority", null);

		adProvidersCallback.setupAdProviders(adProviderPriority, gridHasData);
	}

	public interface VideoAdProvidersCallback {
		public void setupVideoAdProviders(String videoAdProviders, boolean gridHasData);
	}

	/**
	 * Same pattern as setupAdProviders for the videoAdProviders preference, called only with
	 * gridHasData true from the download's finally block.
	 */
	public static void setupVideoAdProviders(VideoAdProvidersCallback videoAdProvidersCallback, Context context, boolean gridHasData) {
		if(videoAdProvidersCallback == null) {
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences(GridManager.PREFS, 0);
		String videoAdProviders = prefs.getString("videoAdProviders", null);

		videoAdProvidersCallback.setupVideoAdProviders(videoAdProviders, gridHasData);
	}

	/**
	 * Sets up ad providers from stored data on the calling thread, then queues the download on
	 * gridFetchPool and returns at once; an exception while queueing is only logged.
	 */
	public void setupGrid(final boolean gotPushNotification, final String pid) {
		try {
			setupAdProviders(adProvidersCallback, activity, false);
			gridFetchPool.execute(new Runnable() {
				@Override public void run() {
					// runs the finish step only once, whether the download calls it or not
					final Runnable setupFinished = new Runnable() {
						// Call counter: the first run sees 0 and calls downloadFinished, every
						// later run only increments it.
						private int run;
						@Override public void run() {
							if(run++ != 0) {
								return;
							}
							gridSetup.downloadFinished();
						}
					};
					// downloadGridData runs this runnable on its success path and the finally runs
					// it again, so downloadFinished happens once per task, also when the download
					// fails or throws.
					try {
						downloadGridDataAsynch(gotPushNotification, pid, setupFinished);
					}
					finally {
						setupFinished.run();
					}
				}
			});
		} catch(Exception e) {
			Log.e(TAG, e + "", e);
		}
	}

	/**
	 * Runs on the gridFetchPool thread. After the download loop, whatever its outcome, it posts
	 * onVideoGalleryReady to the UI thread when a callback is set, and re-checks the age gate when
	 * the stored state is passed, failed or grid limit pending.
	 */
	private void downloadGridDataAsynch(boolean gotPushNotification, String pid, Runnable gridLoadedRunnable) {
		int attempt = 0;
		// Loop trace: the call returns true on a UDID change, ++attempt then counts 1, 2, 3, 4, 5,
		// and the fifth true stops the loop because 5 < 5 fails. A false return or an exception
		// ends it at once, and the empty catch lets the steps after it still run.
		try {
			// retry while the download asks for it, at most five times
			while(downloadGridData(adProvidersCallback, videoAdProvidersCallback, gridSetup, onGridDownloadedCallback, onGridErrorCallback, activity, gotPushNotification, pid, 0, gridLoadedRunnable) && ++attempt < 5) {
			}
		} catch(Exception e) {}

		if(onVideoGalleryReadyCallback != null) {
			activity.runOnUiThread(new Runnable() {
				@Override public void run() {
					onVideoGalleryReadyCallback.onVideoGalleryReady();
				}
			});
		}

		// Any other age gate state leaves the age gate untouched.
		if (AgeGateInfo.getAgeGateState(activity) == AgeGateState.AGE_GATE_PASSED
				|| AgeGateInfo.getAgeGateState(activity) == AgeGateState.AGE_GATE_FAILED
				|| AgeGateInfo.getAgeGateState(activity) == AgeGateState.AGE_GATE_GRID_LIMIT_PENDING) {
			Logger.debug("==AgeGate== Updating Age gate from grid");
			mAgeGateInfo.verifyAgeGateStateFromGrid(activity, bqTracker);
		}
	}

	/**
	 * Returns -1 when the age gate is not passed or FunNetworks reports a negative year, otherwise
	 * that year; downloadGridData adds aGBY only for values of 0 or more.
	 */
	private static int getYearOfBirth(Activity activity) {
		boolean ageGatePassed = AgeGateInfo.getStoredAgeGatePassed(activity);
		if (!ageGatePassed) {
			Logger.debug("==077==",
					"Age gate not passed");
			return -1;
		} else {
			int yob = FunNetworks.getAgeGateYearOfBirth(activity);
			Logger.debug("==077==", "yob = " + yob);
			if (yob < 0) {
				Logger.debug("==077==", "Year of birth unknown");
				return -1;
			}
			return yob;
		}
	}

	/**
	 * Reads ageGateGender from the com.ixtenix.agegate preferences, -1 when unset; only values
	 * above -1 are sent as aGG.
	 */
	private static int getAgeGateGender(Activity activity) {
		int gender = -1;
		SharedPreferences prefs = activity.getSharedPreferences("com.ixtenix.agegate", 0);
		gender = prefs.getInt("ageGateGender", -1);
		return gender;
	}

	/**
	 * One worker thread for periodic ad list fetches, separate from gridFetchPool, so these
	 * fetches do not wait behind a grid download.
	 */
	private static ExecutorService periodicAdListFetchPool = Executors.newFixedThreadPool(1);


    /**
     * Downloads the grid from the hosts in the hpl list, stores the response in the
     * preferences and sets up the ad providers.
     *
     * @return true when handleUDIDchange reports a UDID change
     */
    public static boolean downloadGridData(final AdProvidersCallback adProvidersCallback,
                                           final VideoAdProvidersCallback videoAdProvidersCallback, final GridSetup gridSetup,
                                           final OnGridDownloadedCallback onGridDownloadedCallback, final OnGridErrorCallback onGridErrorCallback,
                                           final Activity activity, final boolean gotPushNotification, String gridPage, int attempts, Runnable afterDownload) {
        // The whole body sits in a try whose catch passes any Throwable to rethrow$, so checked
        // exceptions leave unchanged without a throws clause.
        try {
            Logger.debug(TAG, "downloadGridData; uid exists: " + FunNetworks.isUidAvailable());

            // Without a uid nothing is sent and false is returned, which also ends the retry loop
            // in downloadGridDataAsynch; isDownloading is not touched.
            if (!FunNetworks.isUidAvailable()) {
                Logger.debug(TAG, "Not fetching grid yet; uid null");
                return false;
            }

            isDownloading = true;

            // loadingStarted runs on this background thread, not on the UI thread.
            if (onGridDownloadedCallback != null) {
                onGridDownloadedCallback.loadingStarted();
            }
            // Button image URLs from grid.buttons, collected while parsing and fetched only after
            // the preferences are applied.
            List<String> gridImages = new LinkedList<String>();
            SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);

            // postBody starts empty, so the request still goes out when copying customPostJSON
            // throws; if only reading iAs or aMR throws, the copied fields stay.
            JSONObject postBody = new JSONObject();
            JSONObject uD = new JSONObject();
            try {
                postBody = new JSONObject(customPostJSON.toString());
                postBody.put("iAs", Util.getIasJSONArray(activity));
                postBody.put("aMR", Util.getReferrer(activity));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // User data is gathered only after the age gate was passed; each field is added only
            // when set, so uD may stay empty.
            if (AgeGateInfo.getStoredAgeGatePassed(activity)) {

                SharedPreferences fbPrefs = activity.getSharedPreferences("FB_SHARED_PREFS_01", Context.MODE_PRIVATE);

                try {
                    int year = getYearOfBirth(activity);
                    if (year >= 0) {

                        uD.put("aGBY", year);

                    }

                    int gender = getAgeGateGender(activity);
                    if (gender > -1) {

                        uD.put("aGG", gender);

                    }

                    // Empty defaults make a missing g or aR the same as an empty one, and neither
                    // is sent.
                    String g = fbPrefs.getString("g", "");
                    if (g != null && g.length() > 0) {

                        uD.put("g", g);

                    }

                    String aR = fbPrefs.getString("aR", "");
                    if (aR != null && aR.length() > 0) {

                        uD.put("aR", aR);

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

            // A country code override adds cC even when the age gate was not passed, and uD is
            // added to the body only when it has at least one field.
            try {
                if (CountryManager.isCountryCodeOverrideEnabled(activity)) {
                    if (!TextUtils.isEmpty(CountryManager.getCountryCode(activity)))
                        uD.put("cC", CountryManager.getCountryCode(activity));
                }


                if (uD.length() > 0)
                    postBody.put("uD", uD);
            } catch (JSONException e) {
                e.printStackTrace();
            }


            String postBodyString = postBody.toString();
            Logger.debug("==077==", "postBody = " + postBodyString);

            // TreeMap keeps header names sorted; only the JSON content type is set.
            Map<String, String> headers = new TreeMap<String, String>();
            headers.put("Content-Type", "application/json");

            SharedPreferences.Editor editor = prefs.edit();
            // newsTs is sent only when the grid URL prefix does not end in -devel; otherwise 0
            // goes out.
            long pnTs = 0;
            if (!FunNetworks.getGridURLPrefix().endsWith("-devel")) {
                pnTs = prefs.getLong("newsTs", 0);
            }
            gridSuccess = false;
            // Online state is read once; download events are logged only when it was true at this
            // point.
            boolean online = Util.isOnline(activity);
            JSONObject JSONResponse = null;
            StringBuilder action = new StringBuilder();
            // Both getUDID results are captured before the request, so handleUDIDchange can report
            // the values from before this download.
            Pair<String, String> strPair = new Pair<String, String>(Util.getUDID(activity, false), Util.getUDID(activity, true));

            // Zero means no earlier successful download; together with a stored version code of
            // zero it marks the first run.
            final long lastGridDownload = prefs.getLong("lastGridDownload", 0);
            // the stored base url stays in use when no host gets selected below
            String baseUrl = FunNetworks.getBaseUrl(activity);
            // Host list choice, first match wins: the dev marker file gives the single dev host; a
            // first run gives CN or ROW by locale; an unchanged version code reuses the stored
            // comma list unless it is only the dev host; an updated app uses ROW regardless of
            // locale.
            hplList = FunNetworks.getHplList(activity);
            if (FunNetworks.getDevBackendMarker().exists()) {
                hpl.clear();
                hpl.add("https://be.backend.example");
                Log.d("Grid", "Dev backend enabled");
                // Points events at the dev host before any request is made.
                FunNetworks.setEventsUrl(activity, "https://be.backend.example/rest/data/1/events");
            } else if (lastGridDownload == 0 && FunNetworks.getVC(activity) == 0) {
                Log.d("Grid", "First run");
                if (china) {
                    hpl.clear();
                    hpl = new ArrayList<>(hplCN);
                } else {
                    hpl.clear();
                    hpl = new ArrayList<>(hplROW);
                }
            } else if (vc == FunNetworks.getVC(activity)) {
                hplList = FunNetworks.getHplList(activity);
                // A stored list without commas that names the dev host means the dev marker is
                // gone, so the built-in list for the locale replaces it.
                if (!hplList.contains(",") && hplList.contains("https://be.backend.example")) {
                    hpl.clear();
                    if (china) {
                        hpl = new ArrayList<>(hplCN);

                        Log.d("Grid", "Dev BE turned off, using CN");
                    } else {
                        hpl = new ArrayList<>(hplROW);
                        Log.d("Grid", "Dev BE turned off, using ROW");
                    }
                } else {
                    Log.d("Grid", "App not updated, old grid: " + hplList);
                    hpl.clear();
                    // Example: a stored list "a,b" becomes hpl [a, b], tried in that order.
                    String[] split = hplList.split(",");
                    Collections.addAll(hpl, split);
                }
            } else {

                // tmpHplList only feeds the log line; the stored list is rewritten after a
                // successful parse.
                hpl.clear();
                hpl = new ArrayList<>(hplROW);

                String tmpHplList = "";
                for (int i = 0; i < hpl.size(); i++) {
                    if (!tmpHplList.equals("")) {
                        tmpHplList += ",";
                    }
                    tmpHplList += hpl.get(i);
                }

                Log.d("Grid", "App has been updated from: " + FunNetworks.getVC(activity) + " to: " + vc + ". Hpl list: " + tmpHplList);

            }
            // every host in the list gets two attempts
            for (int i = 0; i < hpl.size() * 2; i++) {
                Log.d("Grid", "hpl size: " + hpl.size());
                String url = null;
                try {
                    // i / 2 maps attempts to hosts: with two hosts i runs 0 to 3 and picks host 0,
                    // 0, 1, 1. An empty hpl skips the loop and leaves JSONResponse null, which
                    // leads to the error path.
                    url = FunNetworks.getGridUrl(lastGridDownload, pnTs, hpl.get(i / 2), activity, gotPushNotification, false, gridPage);
                    if (online) {
                        logPromoNewsBqEvent(activity, "data-download-start", null, hpl.get(i / 2));
                    }
                    // A failure here skips the lines after it, so the base URL and version code
                    // change only for a host that answered.
                    JSONResponse = RESTClient.getJSONObject(url, postBodyString, RESTClient.RequestType.POST,
                            FunNetworks.getUserAgent(), action, false, headers, true);
                    // The first host that answers is stored as the base URL and becomes baseUrl,
                    // which every putString and putStringContainsRemove call below receives. The
                    // stored VC is set to vc right away, before the response is parsed.
                    FunNetworks.setBaseUrl(activity, hpl.get(i / 2));
                    baseUrl = hpl.get(i / 2);
                    FunNetworks.setVC(activity, vc);
                    Log.d("Grid", hpl.get(i / 2) + " is selected");
                    break;
                } catch (Exception e) {
                    if (online) {
                        logPromoNewsBqEvent(activity, e instanceof JSONException ? "data-parse-error" : "data-download-error",
                                e.toString() + getGridParseError(e), hpl.get(i / 2), true,
                                true, true);
                    }
                    Log.d("Grid", "Attempt to get grid with " + hpl.get(i / 2) + " failed");

                    HashMap<String, String> extras = new HashMap<String, String>();
                    extras.put("grid_post_debug", String.valueOf(true));

                    extras.put("grid_post_url", url);
                    extras.put("grid_post_body", postBodyString);
                    extras.put("grid_post_attempt_with", hpl.get(i / 2));

                    NonFatalReporting.postNonFatalException(e, extras);
                    continue;
                }

            }
            // Stays false unless handleUDIDchange reports a change; that value is returned and
            // decides whether callbacks and ad setup run in the finally block.
            boolean udidChange = false;
            try {
                // A null response after all attempts reaches the throw at the end of this if,
                // which the catch turns into a non-fatal report and an error callback.
                if (JSONResponse != null) {
                    // gts is stored in preferences and in the static cache at once, so events
                    // logged afterwards carry the new server time.
                    if (JSONResponse.has("gts")) {
                        long gts = JSONResponse.getLong("gts");
                        editor.putLong("gts", gts);
                        setGts(gts);
                    }
                    if (online) {
                        logPromoNewsBqEvent(activity, "data-download-ok", null, FunNetworks.getBaseUrl(activity), false, true, false);
                    }

                    gridSuccess = true;

                    // The parameter lists are copied in order into the same editor; nothing is
                    // written until editor.apply near the end of the parse.
                    for (String param : gridPutStringParams) {
                        putString(editor, baseUrl, JSONResponse, param, activity);
                    }


                    for (String param : gridPutStringParamsApps) {
                        putString(editor, baseUrl, JSONResponse, param, true, activity);
                    }

                    for (String param : gridPutStringContainsRemoveParams) {
                        putStringContainsRemove(prefs, editor, baseUrl, JSONResponse, param, activity);
                    }


                    for (String param : gridPutStringContainsRemoveParamsApps2) {
                        putStringContainsRemove(prefs, editor, baseUrl, JSONResponse, param, true, activity);
                    }


                    // Reads updateUrl from the response but stores it under updateUrl plus this
                    // app's version code, the key getUpdateUrl reads; version code 57, for
                    // example, gives updateUrl57.
                    putStringContainsRemove(prefs, editor, baseUrl, JSONResponse, "updateUrl", "updateUrl" + Util.getVersionCode(activity), true, activity);


                    // Without sDL the host list resets to the built-in CN or ROW list; with sDL
                    // the listed hosts come first and the built-in hosts of the matching region
                    // are appended unless already present.
                    if (!JSONResponse.has("sDL")) {
                        if (china) {
                            hpl = new ArrayList<>(hplCN);
                        } else {
                            hpl = new ArrayList<>(hplROW);
                        }
                    } else {
                        if (!FunNetworks.getDevBackendMarker().exists()) {
                            try {
                                Log.d("Grid", "Generating new hpl list");
                                SDLjson = JSONResponse.getJSONObject("sDL");
                                JSONArray plArray = new JSONArray();
                                // bUs may be an array or a single string; a single string becomes
                                // a one-element array.
                                try {
                                    plArray = SDLjson.getJSONArray("bUs");
                                } catch (JSONException e) {
                                    plArray.put(SDLjson.getString("bUs"));
                                }
                                // An empty bUs array leaves hpl as it was.
                                if (plArray.length() != 0) {
                                    hpl.clear();
                                    hplList = "";
                                    // Example: bUs [x] in the ROW region gives hpl [x, ROW host 0,
                                    // ROW host 1]; if x equals one of those hosts it is not added
                                    // twice.
                                    for (int i = 0; i < plArray.length(); i++) {
                                        hpl.add(i, String.valueOf(plArray.get(i)));
                                    }
                                    if (china) {
                                        for (int i = 0; i < hplCN.size(); i++) {
                                            if (!hpl.contains(hplCN.get(i))) {
                                                hpl.add(hplCN.get(i));
                                            }
                                        }
                                    } else {
                                        for (int i = 0; i < hplROW.size(); i++) {
                                            if (!hpl.contains(hplROW.get(i))) {
                                                hpl.add(hplROW.get(i));
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                Log.d(TAG, "hpl list error");
                                hpl.clear();
                                hpl = new ArrayList<>(hplROW);
                                e.printStackTrace();
                            }
                        }


                        // eUs, aBUs and mBUs follow one pattern: the first element when the value
                        // is an array, the value itself when it is a string, and a default when
                        // the key is missing or sDL cannot be read. The events default is the dev
                        // host's events path when the marker exists, else the stored base URL plus
                        // /rest/data/1/events.
                        String eventsUrl;
                        try {
                            if (SDLjson == null) {
                                SDLjson = JSONResponse.getJSONObject("sDL");
                            }
                            if (SDLjson.has("eUs")) {
                                try {
                                    JSONArray mediaArray = SDLjson.getJSONArray("eUs");
                                    eventsUrl = String.valueOf(mediaArray.get(0));
                                } catch (JSONException e) {
                                    eventsUrl = SDLjson.getString("eUs");
                                }
                            } else {
                                if (FunNetworks.getDevBackendMarker().exists()) {
                                    eventsUrl = "https://be.backend.example/rest/data/1/events";
                                } else {
                                    eventsUrl = FunNetworks.getBaseUrl(activity) + "/rest/data/1/events";
                                }
                            }
                        } catch (JSONException e) {
                            Log.d(TAG, "events url override error");
                            eventsUrl = FunNetworks.getBaseUrl(activity) + "/rest/data/1/events";
                            e.printStackTrace();
                        }
                        FunNetworks.setEventsUrl(activity, eventsUrl);

                        String appBaseUrl;
                        try {
                            if (SDLjson == null) {
                                SDLjson = JSONResponse.getJSONObject("sDL");
                            }
                            // Without aBUs the app base URL is the stored base URL, which is the
                            // host that just answered.
                            if (SDLjson.has("aBUs")) {
                                try {
                                    JSONArray aBArray = SDLjson.getJSONArray("aBUs");
                                    appBaseUrl = String.valueOf(aBArray.get(0));
                                } catch (JSONException e) {
                                    appBaseUrl = SDLjson.getString("aBUs");
                                }
                            } else {
                                appBaseUrl = FunNetworks.getBaseUrl(activity);
                            }
                        } catch (JSONException e) {
                            Log.d(TAG, "appbase url override error");
                            appBaseUrl = FunNetworks.getBaseUrl(activity);
                            e.printStackTrace();
                        }
                        FunNetworks.setAppBaseUrl(activity, appBaseUrl);

                        String messengerBaseUrl;
                        try {
                            if (SDLjson == null) {
                                SDLjson = JSONResponse.getJSONObject("sDL");
                            }
                            // Same pattern for mBUs, also defaulting to the stored base URL.
                            if (SDLjson.has("mBUs")) {
                                try {
                                    JSONArray mBArray = SDLjson.getJSONArray("mBUs");
                                    messengerBaseUrl = String.valueOf(mBArray.get(0));
                                } catch (JSONException e) {
                                    messengerBaseUrl = SDLjson.getString("mBUs");
                                }
                            } else {
                                messengerBaseUrl = FunNetworks.getBaseUrl(activity);
                            }
                        } catch (JSONException e) {
                            Log.d(TAG, "messengerbus url override error");
                            messengerBaseUrl = FunNetworks.getBaseUrl(activity);
                            e.printStackTrace();
                        }
                        FunNetworks.setMessengerBaseUrl(activity, messengerBaseUrl);
                    }

                    // Joins hpl with commas and no spaces, the form the same-version branch splits
                    // again next time; [a, b] gives "a,b".
                    hplList = "";
                    for (int i = 0; i < hpl.size(); i++) {
                        if (i == 0) {
                            hplList += hpl.get(i);
                        } else {
                            hplList += "," + hpl.get(i);
                        }
                    }

                    Log.d("Grid", "New hpl list: " + hplList);
                    FunNetworks.setHplList(activity, hplList);
                    FunNetworks.setVC(activity, vc);

                    // sCCO defaults to true when pC or its sCCO entry is absent.
                    if (!JSONResponse.has("pC")) {
                        editor.putBoolean("sCCO", true);
                    } else {
                        JSONObject pC = JSONResponse.getJSONObject("pC");
                        if (pC.has("sCCO")) {
                            editor.putBoolean("sCCO", pC.getBoolean("sCCO"));
                        } else {
                            editor.putBoolean("sCCO", true);
                        }
                        // The consent section is looked up under the tag ConsentTool itself
                        // reports, and only that sub-object is passed to onReceiveNewGrid.
                        if (pC.has(ConsentTool.getInstance(activity.getBaseContext()).getMainTag())) {
                            ConsentTool.getInstance(activity.getBaseContext()).onReceiveNewGrid(pC.getJSONObject(ConsentTool.getInstance(activity.getBaseContext()).getMainTag()));
                        }
                        // pPU is only overwritten, never removed when missing.
                        if (pC.has("pPU")) {
                            editor.putString("pPU", pC.getString("pPU"));
                        }

                    }
                    // Only cC is taken from the response's uD here; its aR and g go to the
                    // separate FB_SHARED_PREFS_01 file further on.
                    if (JSONResponse.has("uD")) {
                        JSONObject responseUD = JSONResponse.getJSONObject("uD");
                        if (responseUD.has("cC")) {
                            editor.putString("cC", responseUD.getString("cC"));
                        }
                    }
                    // nextGridTs is kept only when it lies more than one hour (3600000 ms) after
                    // now; an earlier, unparsable or missing value removes the stored one.
                    // Example: now plus 30 minutes is dropped, now plus two hours is stored as a
                    // string.
                    if (JSONResponse.has("nextGridTs")) {
                        try {
                            long tsTemp = Long.parseLong(JSONResponse.getString("nextGridTs"));

                            if (tsTemp > System.currentTimeMillis() + 3600000) {
                                editor.putString("nextGridTs", "" + tsTemp);
                            } else {
                                if (prefs.contains("nextGridTs")) editor.remove("nextGridTs");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (prefs.contains("nextGridTs")) editor.remove("nextGridTs");
                        }
                    } else {
                        if (prefs.contains("nextGridTs")) {
                            editor.remove("nextGridTs");
                        }
                    }
                    // updateBanner and interstitialTimeout are kept as JSON text in memory only; a
                    // missing or non-object value sets them to null.
                    if (JSONResponse.has("updateBanner")) {
                        try {
                            JSONObject ub = JSONResponse.getJSONObject("updateBanner");
                            updateBanner = ub.toString();
                        } catch (Exception e) {

                            updateBanner = null;
                        }
                    } else {
                        updateBanner = null;
                    }

                    if (JSONResponse.has("interstitialTimeout")) {
                        try {
                            JSONObject it = JSONResponse.getJSONObject("interstitialTimeout");
                            interstitialTimeout = it.toString();
                        } catch (Exception e) {

                            interstitialTimeout = null;
                        }
                    } else {
                        interstitialTimeout = null;
                    }

                    // The three update fields are stored only together; when any one is missing,
                    // all three stored values are removed.
                    if (JSONResponse.has("updateTitle")
                            && JSONResponse.has("updateAction")
                            && JSONResponse.has("updateIcon")) {
                        editor.putString("updateTitle", JSONResponse.getString("updateTitle"));
                        editor.putString("updateAction", JSONResponse.getString("updateAction"));
                        editor.putString("updateIcon", JSONResponse.getString("updateIcon"));

                    } else {
                        if (prefs.contains("updateTitle")) {
                            editor.remove("updateTitle");
                        }
                        if (prefs.contains("updateAction")) {
                            editor.remove("updateAction");
                        }
                        if (prefs.contains("updateIcon")) {
                            editor.remove("updateIcon");
                        }
                    }

                    // The previous experimentId is saved before the ga section can replace or
                    // remove it.
                    editor.putString("oldExperimentId", prefs.getString("experimentId", ""));
                    // Without ga all five ga keys are dropped; with ga each one is copied or
                    // dropped on its own.
                    if (!JSONResponse.has("ga")) {
                        if (prefs.contains("sampled")) {
                            editor.remove("sampled");
                        }
                        if (prefs.contains("trackAll")) {
                            editor.remove("trackAll");
                        }
                        if (prefs.contains("experimentId")) {
                            editor.remove("experimentId");
                        }
                        if (prefs.contains("splitIndex")) {
                            editor.remove("splitIndex");
                        }
                        if (prefs.contains("sRGA")) {
                            editor.remove("sRGA");
                        }

                    } else {
                        JSONObject gaSettings = JSONResponse.getJSONObject("ga");
                        putStringContainsRemove(prefs, editor, baseUrl, gaSettings, "sampled", activity);
                        putStringContainsRemove(prefs, editor, baseUrl, gaSettings, "trackAll", activity);
                        putStringContainsRemove(prefs, editor, baseUrl, gaSettings, "experimentId", activity);
                        putStringContainsRemove(prefs, editor, baseUrl, gaSettings, "splitIndex", activity);
                        putStringContainsRemove(prefs, editor, baseUrl, gaSettings, "sRGA", activity);
                    }


                    // Without an ad section both o7Interstitials and adJsonString are removed from
                    // preferences.
                    if ((!JSONResponse.has("ad")) && (prefs.contains("o7Interstitials"))) {
                        editor.remove("o7Interstitials");
                    }

                    if ((!JSONResponse.has("ad")) && (prefs.contains("adJsonString"))) {
                        editor.remove("adJsonString");
                    }
                    if (JSONResponse.has("ad")) {

                        final JSONObject json_ad = JSONResponse.getJSONObject("ad");


                        // The in-memory copy is replaced first, and the preference is written from
                        // it.
                        adJsonString = json_ad.toString();
                        if (adJsonString != null) {
                            editor.putString("adJsonString", adJsonString);
                        }


                        if (json_ad.has("o7Interstitials")) {
                            JSONArray json_array_o7 = RESTClient.JSONArrayOrJSONObjectToJSONArray(json_ad, "o7Interstitials");

                            editor.putString("o7Interstitials", json_array_o7.toString());

                        } else if (prefs.contains("o7Interstitials")) {
                            editor.remove("o7Interstitials");
                        }

                        // adDelayFirstInterstitialCallSec is used only when no readable
                        // interstitialTimeout object came with the response; the integer is kept
                        // as decimal text, so 30 becomes "30".
                        if (interstitialTimeout == null && json_ad.has("adDelayFirstInterstitialCallSec")) {
                            try {
                                interstitialTimeout = json_ad.getInt("adDelayFirstInterstitialCallSec")+"";
                            } catch (Exception e) {

                                interstitialTimeout = null;
                            }
                        }
                        if (json_ad.has("rewardedClipsCaps")) {
                            try {
                                rewardedClipsCaps = json_ad.getJSONObject("rewardedClipsCaps").toString();
                            } catch (Exception e) {
                                rewardedClipsCaps = null;
                            }
                        } else {
                            rewardedClipsCaps = null;
                        }
                    }


                    // The news fields are stored under their own names, with requiredConnectivity
                    // falling back to none; a missing timestamp throws JSONException, which ends
                    // the parse in the outer catch before editor.apply, so this run's editor
                    // writes are dropped.
                    if (!JSONResponse.has("news")) {
                        Log.w(TAG, "Did not get news JSON!");
                    } else {

                        final JSONObject json_news = JSONResponse.getJSONObject("news");
                        Log.w(TAG, "Got news JSON: " + json_news.toString());

                        putStringContainsRemove(prefs, editor, baseUrl, json_news, "fullScreenNewsHtmlUrl", true, activity);

                        putStringContainsRemove(prefs, editor, baseUrl, json_news, "newsId", true, activity);
                        putStringContainsRemove(prefs, editor, baseUrl, json_news, "closeUrl", true, activity);
                        putStringContainsRemove(prefs, editor, baseUrl, json_news, "appId", activity);
                        putStringContainsRemove(prefs, editor, baseUrl, json_news, "url", true, activity);
                        putStringContainsRemove(prefs, editor, baseUrl, json_news, "videoUrl", true, activity);
                        putStringContainsRemove(prefs, editor, baseUrl, json_news, "impUrl", true, activity);

                        try {
                            editor.putString("requiredConnectivity", json_news.getString("requiredConnectivity"));
                        } catch (Exception ex) {
                            editor.putString("requiredConnectivity", "none");
                        }

                        editor.putLong("timestamp", json_news.getLong("timestamp"));
                        // shown is reset so each newly downloaded news item counts as not yet
                        // shown; newsDownloaded is the local download time in milliseconds.
                        editor.putBoolean("shown", false);

                        editor.putLong("newsDownloaded", System.currentTimeMillis());
                    }

                    // gridPage is cleared on every successful parse.
                    if (prefs.contains("gridPage")) {
                        editor.remove("gridPage");
                    }

                    // Only the id of each eAs entry is stored, as a JSON array of strings; an
                    // entry without an id is skipped after printing the error. Example:
                    // [{"id":"a"},{"x":1}] stores ["a"].
                    if (JSONResponse.has("eAs")) {
                        JSONArray eAsIds = new JSONArray();
                        JSONArray eAsArray = RESTClient.JSONArrayOrJSONObjectToJSONArray(JSONResponse, "eAs");
                        for (int i = 0; i < eAsArray.length(); i++) {
                            try {
                                eAsIds.put(eAsArray.getJSONObject(i).getString("id"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        editor.putString("eAs", eAsIds.toString());
                    } else if (prefs.contains("eAs")) {
                        editor.remove("eAs");
                    }

                    // nUB fields are renamed on the way in: id, t and u become
                    // privacyUpdateVersion, privacyUpdateTitle and privacyUpdateUrl, the three
                    // keys isPrivacyUpdate checks.
                    if (JSONResponse.has("nUB")) {
                        JSONObject nUB = JSONResponse.getJSONObject("nUB");
                        putStringContainsRemove(prefs, editor, baseUrl, nUB, "id", "privacyUpdateVersion", true, activity);
                        putStringContainsRemove(prefs, editor, baseUrl, nUB, "t", "privacyUpdateTitle", true, activity);
                        putStringContainsRemove(prefs, editor, baseUrl, nUB, "u", "privacyUpdateUrl", true, activity);
                    } else {
                        if (prefs.contains("privacyUpdateVersion")) {
                            editor.remove("privacyUpdateVersion");
                        }
                        if (prefs.contains("privacyUpdateTitle")) {
                            editor.remove("privacyUpdateTitle");
                        }
                        if (prefs.contains("privacyUpdateUrl")) {
                            editor.remove("privacyUpdateUrl");
                        }
                    }


                    // Without grid only buttons is cleared here; gridTs, gridCloseAfterClick and
                    // bP keep their stored values.
                    if (!JSONResponse.has("grid")) {
                        Log.w(TAG, "Did not get new grid JSON!");
                        if (prefs.contains("buttons")) {
                            editor.remove("buttons");
                        }
                    } else {
                        JSONObject json_grid = JSONResponse.getJSONObject("grid");
                        Log.w(TAG, "Got new grid JSON: " + json_grid.toString());


                        // The grid's fullScreenNewsHtmlUrl is stored under gridHtmlUrl, the key
                        // getGridHtmlUrl reads.
                        putStringContainsRemove(prefs, editor, baseUrl, json_grid, "fullScreenNewsHtmlUrl", "gridHtmlUrl", true, activity);

                        if (json_grid.has("buttons")) {
                            JSONArray json_array = RESTClient.JSONArrayOrJSONObjectToJSONArray(json_grid, "buttons");
                            editor.putString("buttons", json_array.toString());


                            // Each button string has 60.png replaced by the size from
                            // R.string.grid_button_size plus .png; with a size of 120, a name
                            // ending in 60.png ends in 120.png. String.replace changes every
                            // occurrence in the string.
                            for (int b = 0; b < json_array.length(); b++) {
                                gridImages.add(FunNetworks.replaceApps2Maybe(json_array.getString(b).replace("60.png", activity.getString(R.string.grid_button_size) + ".png"), baseUrl, activity));
                            }

                        } else if (prefs.contains("buttons")) {
                            editor.remove("buttons");
                        }


                        // A grid without timestamp throws here and ends the parse before anything
                        // in the editor is applied.
                        editor.putLong("gridTs", json_grid.getLong("timestamp"));

                        // closeAfterClick defaults to true when absent.
                        editor.putBoolean("gridCloseAfterClick", json_grid.optBoolean("closeAfterClick", true));

                        if (json_grid.has("bP")) {
                            editor.putString("bP", json_grid.getString("bP"));
                        } else if (prefs.contains("bP")) {
                            editor.remove("bP");
                        }

                    }

                    // Provider lists are overwritten when present and otherwise left as stored, so
                    // setupAdProviders may pass a value from an earlier download.
                    if (JSONResponse.has("adProviderPriority")) {
                        editor.putString("adProviderPriority", RESTClient.JSONArrayOrJSONObjectToJSONArray(JSONResponse, "adProviderPriority").toString());
                    }

                    if (JSONResponse.has("videoAdProviders")) {
                        editor.putString("videoAdProviders", RESTClient.JSONArrayOrJSONObjectToJSONArray(JSONResponse, "videoAdProviders").toString());
                    }

                    if (!JSONResponse.has("useAppCircle")) {
                        if (prefs.contains("useAppCircle")) editor.remove("useAppCircle");
                    } else {
                        editor.putBoolean("useAppCircle", JSONResponse.getBoolean("useAppCircle"));
                    }

                    // The hash is SHA1 over the packs text followed by getUDID(activity, false),
                    // the same recipe isGridIntegrityOK recomputes; when packs are absent, only
                    // iapuPacks is removed and iapuPacksH stays.
                    if (JSONResponse.has("iapuPacks")) {
                        iapuPacksJsonString = RESTClient.JSONArrayOrJSONObjectToJSONArray(JSONResponse, "iapuPacks").toString();
                        String iapuPacksHash = Util.SHA1(iapuPacksJsonString + Util.getUDID(activity, false));
                        editor.putString("iapuPacks", iapuPacksJsonString);
                        editor.putString("iapuPacksH", iapuPacksHash);
                    } else if (prefs.contains("iapuPacks")) {
                        editor.remove("iapuPacks");
                    }

                    if (JSONResponse.has("songsStores")) {
                        try {
                            editor.putString("songsStores", RESTClient.JSONArrayOrJSONObjectToJSONArray(JSONResponse, "songsStores").toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // An error inside storeInventory, such as a missing dlBaseUrl or
                    // addOnNumberLimit, skips only the rest of that section, because its own catch
                    // swallows it.
                    if (JSONResponse.has("storeInventory")) {
                        try {
                            JSONObject stockInventory = JSONResponse.getJSONObject("storeInventory");
                            editor.putString("dlBaseUrl", stockInventory.getString("dlBaseUrl"));
                            editor.putInt("addonLimit", stockInventory.getInt("addOnNumberLimit"));
                            if (stockInventory.has("withdrawnAddOnIds")) {
                                editor.putString("addonWithdrawnList", RESTClient.JSONArrayOrJSONObjectToJSONArray(stockInventory, "withdrawnAddOnIds").toString());
                            }

                            if (stockInventory.has("additionalBackgrounds")) {
                                editor.putString("additionalBackgrounds", RESTClient.JSONArrayOrJSONObjectToJSONArray(stockInventory, "additionalBackgrounds").toString());
                            }

                            if (stockInventory.has("balanceAndStock")) {
                                JSONObject balanceAndStock = stockInventory.getJSONObject("balanceAndStock");
                                editor.putString("balanceAndStock", balanceAndStock.toString());
                            }

                            if (stockInventory.has("categories")) {
                                editor.putString("grid.addOnCategoryList",
                                        RESTClient.JSONArrayOrJSONObjectToJSONArray(stockInventory, "categories").toString());
                            }

                            // The add-on list and its hash go to data files through Util.storeData
                            // at once, not through the editor, so they are kept even if the parse
                            // fails later.
                            if (stockInventory.has("addOns")) {
                                final String addonJsonString = RESTClient.JSONArrayOrJSONObjectToJSONArray(stockInventory, "addOns").toString();
                                final String addonListH = Util.SHA1(addonJsonString + Util.getUDID(activity, false));

                                Util.storeData(activity, "grid.addOnList", addonJsonString);
                                Util.storeData(activity, "grid.addOnListH", addonListH);
                            }

                            if (stockInventory.has("showCategories")) {
                                editor.putBoolean("storeInventory.showCategories", stockInventory.getBoolean("showCategories"));
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }


                    // cIsCs updates both the static cache and the cdnItemsConfigurationJsonString
                    // preference; when absent only the preference is removed.
                    if (!JSONResponse.has("cIsCs")) {
                        if (prefs.contains("cdnItemsConfigurationJsonString")) {
                            editor.remove("cdnItemsConfigurationJsonString");
                        }
                    } else {
                        cdnItemsConfigurationJsonString = RESTClient.JSONArrayOrJSONObjectToJSONArray(JSONResponse, "cIsCs").toString();
                        editor.putString("cdnItemsConfigurationJsonString", cdnItemsConfigurationJsonString);
                    }


                    // The ext object is stored whole as extJsonString and also split into single
                    // keys.
                    if (!JSONResponse.has("ext")) {
                        if (prefs.contains("extJsonString")) {
                            editor.remove("extJsonString");
                        }
                    } else {
                        final JSONObject json_ext = JSONResponse.getJSONObject("ext");


                        extJsonString = json_ext.toString();
                        if (extJsonString != null) {
                            editor.putString("extJsonString", extJsonString);
                        }


                        // These FN keys, like the other string keys taken from ext with
                        // putStringContainsRemove, are stored when present and removed when
                        // absent.
                        putStringContainsRemove(prefs, editor, baseUrl, json_ext, "infoBuyUrl", true, activity);

                        putStringContainsRemove(prefs, editor, baseUrl, json_ext, "eFN", true, activity);
                        putStringContainsRemove(prefs, editor, baseUrl, json_ext, "sFN", true, activity);
                        putStringContainsRemove(prefs, editor, baseUrl, json_ext, "iFN", true, activity);
                        putStringContainsRemove(prefs, editor, baseUrl, json_ext, "dFN", true, activity);
                        putStringContainsRemove(prefs, editor, baseUrl, json_ext, "aFN", true, activity);
                        putStringContainsRemove(prefs, editor, baseUrl, json_ext, "cFN", true, activity);
                        putStringContainsRemove(prefs, editor, baseUrl, json_ext, "yFN", true, activity);
                        if (json_ext.has("promoVideos")) {
                            editor.putString("promoVideos", RESTClient.JSONArrayOrJSONObjectToJSONArray(json_ext, "promoVideos").toString());
                        } else if (prefs.contains("promoVideos")) {
                            editor.remove("promoVideos");
                        }

                        if (json_ext.has("externalGames")) {
                            editor.putString("externalGames", RESTClient.JSONArrayOrJSONObjectToJSONArray(json_ext, "externalGames").toString());
                        } else if (prefs.contains("externalGames")) {
                            editor.remove("externalGames");
                        }

                        if (json_ext.has("puzzlesPacks")) {
                            editor.putString("puzzlesPacks", RESTClient.JSONArrayOrJSONObjectToJSONArray(json_ext, "puzzlesPacks").toString());
                        } else if (prefs.contains("puzzlesPacks")) {
                            editor.remove("puzzlesPacks");
                        }

                        if (json_ext.has("bundleSpecialOffers")) {
                            editor.putString("bundleSpecialOffers", RESTClient.JSONArrayOrJSONObjectToJSONArray(json_ext, "bundleSpecialOffers").toString());
                        } else if (prefs.contains("bundleSpecialOffers")) {
                            editor.remove("bundleSpecialOffers");
                        }

                        if (json_ext.has("climberPrices")) {
                            editor.putString("climberPrices", RESTClient.JSONArrayOrJSONObjectToJSONArray(json_ext, "climberPrices").toString());
                        } else if (prefs.contains("climberPrices")) {
                            editor.remove("climberPrices");
                        }

                        if (json_ext.has("packsOnSale")) {
                            editor.putString("packsOnSale", RESTClient.JSONArrayOrJSONObjectToJSONArray(json_ext, "packsOnSale").toString());
                        } else if (prefs.contains("packsOnSale")) {
                            editor.remove("packsOnSale");
                        }

                        if (json_ext.has("bundleOffers")) {
                            editor.putString("bundleOffers", RESTClient.JSONArrayOrJSONObjectToJSONArray(json_ext, "bundleOffers").toString());
                        } else if (prefs.contains("bundleOffers")) {
                            editor.remove("bundleOffers");
                        }

                        if (json_ext.has("specialOffers")) {
                            editor.putString("specialOffers", RESTClient.JSONArrayOrJSONObjectToJSONArray(json_ext, "specialOffers").toString());
                        } else if (prefs.contains("specialOffers")) {
                            editor.remove("specialOffers");
                        }

                        // Passing false stores these values as given, without the
                        // replaceApps2Maybe step.
                        putStringContainsRemove(prefs, editor, baseUrl, json_ext, "maxRewardedAds", false, activity);

                        putStringContainsRemove(prefs, editor, baseUrl, json_ext, "rewardedAdsTimeFrameInSec", false, activity);

                        putStringContainsRemove(prefs, editor, baseUrl, json_ext, "bMD", false, activity);
                        putStringContainsRemove(prefs, editor, baseUrl, json_ext, "mSFM", false, activity);

                        putStringContainsRemove(prefs, editor, baseUrl, json_ext, "dCI", false, activity);

                        putStringContainsRemove(prefs, editor, baseUrl, json_ext, "lRC", false, activity);

                        if (json_ext.has("cDAv")) {
                            editor.putBoolean("cDAv", json_ext.getBoolean("cDAv"));
                        } else if (prefs.contains("cDAv")) {
                            editor.remove("cDAv");
                        }

                        if (json_ext.has("cDA")) {
                            editor.putBoolean("cDA", json_ext.getBoolean("cDA"));
                        } else if (prefs.contains("cDA")) {
                            editor.remove("cDA");
                        }

                        if (json_ext.has("iUE")) {
                            editor.putBoolean("iUE", json_ext.getBoolean("iUE"));
                        } else if (prefs.contains("iUE")) {
                            editor.remove("iUE");
                        }

                        if (json_ext.has("iD")) {
                            editor.putBoolean("iD", json_ext.getBoolean("iD"));
                        } else if (prefs.contains("iD")) {
                            editor.remove("iD");
                        }


                        if (json_ext.has("jigtyUrl")) {
                            editor.putString("jigtyUrl", RESTClient.JSONArrayOrJSONObjectToJSONArray(json_ext, "jigtyUrl").toString());
                        } else if (prefs.contains("jigtyUrl")) {
                            editor.remove("jigtyUrl");
                        }

                        putStringContainsRemove(prefs, editor, baseUrl, json_ext, "puzzlesDownloadBaseUrl", true, activity);

                        // fHC and lRR sub-keys are stored under the parent name, a hyphen and the
                        // sub-key, so fHC.t becomes fHC-t; a missing parent removes all five,
                        // while an error inside the parent is only printed.
                        if (json_ext.has("fHC")) {
                            try {
                                JSONObject fHC = json_ext.getJSONObject("fHC");
                                putStringContainsRemove(prefs, editor, baseUrl, fHC, "t", "fHC-t", true, activity);
                                putStringContainsRemove(prefs, editor, baseUrl, fHC, "nCT", "fHC-nCT", true, activity);
                                putStringContainsRemove(prefs, editor, baseUrl, fHC, "mS", "fHC-mS", true, activity);
                                putStringContainsRemove(prefs, editor, baseUrl, fHC, "d", "fHC-d", true, activity);
                                putStringContainsRemove(prefs, editor, baseUrl, fHC, "tS", "fHC-tS", true, activity);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            if (prefs.contains("fHC-t")) {
                                editor.remove("fHC-t");
                            }
                            if (prefs.contains("fHC-nCT")) {
                                editor.remove("fHC-nCT");
                            }
                            if (prefs.contains("fHC-mS")) {
                                editor.remove("fHC-mS");
                            }
                            if (prefs.contains("fHC-d")) {
                                editor.remove("fHC-d");
                            }
                            if (prefs.contains("fHC-tS")) {
                                editor.remove("fHC-tS");
                            }
                        }

                        if (json_ext.has("lRR")) {
                            try {
                                JSONObject lRR = json_ext.getJSONObject("lRR");
                                putStringContainsRemove(prefs, editor, baseUrl, lRR, "i", "lRR-i", true, activity);
                                putStringContainsRemove(prefs, editor, baseUrl, lRR, "u", "lRR-u", true, activity);
                                putStringContainsRemove(prefs, editor, baseUrl, lRR, "c", "lRR-c", true, activity);
                                putStringContainsRemove(prefs, editor, baseUrl, lRR, "r", "lRR-r", true, activity);
                                putStringContainsRemove(prefs, editor, baseUrl, lRR, "d", "lRR-d", true, activity);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            if (prefs.contains("lRR-i")) {
                                editor.remove("lRR-i");
                            }
                            if (prefs.contains("lRR-u")) {
                                editor.remove("lRR-u");
                            }
                            if (prefs.contains("lRR-c")) {
                                editor.remove("lRR-c");
                            }
                            if (prefs.contains("lRR-r")) {
                                editor.remove("lRR-r");
                            }
                            if (prefs.contains("lRR-d")) {
                                editor.remove("lRR-d");
                            }
                        }

                        // rB9L and nPF are stored as strings and compared with "true" by
                        // isNineLivesCampaign and isNewPixelFormatEnabled.
                        if (json_ext.has("rB9L")) {
                            editor.putString("rB9L", json_ext.getString("rB9L"));
                        } else if (prefs.contains("rB9L")) {
                            editor.remove("rB9L");
                        }

                        if (json_ext.has("nPF")) {
                            editor.putString("nPF", json_ext.getString("nPF"));
                        } else if (prefs.contains("nPF")) {
                            editor.remove("nPF");
                        }

                        // sTC is only overwritten, never removed.
                        if (json_ext.has("sTC")) {
                            editor.putString("sTC", json_ext.getString("sTC"));
                        }

                    }

                    if (JSONResponse.has("rewardTargetGames")) {
                        editor.putString("rewardTargetGames", RESTClient.JSONArrayOrJSONObjectToJSONArray(JSONResponse, "rewardTargetGames").toString());
                    } else if (prefs.contains("rewardTargetGames")) {
                        editor.remove("rewardTargetGames");
                    }


                    if (JSONResponse.has("sharingPromoText")) {
                        editor.putString("sharingPromoText", RESTClient.JSONArrayOrJSONObjectToJSONArray(JSONResponse, "sharingPromoText").toString());
                    }


                    // gridDataVersion records which app version code wrote this data.
                    editor.putInt("gridDataVersion", Util.getVersionCode(activity));

                    editor.putBoolean("lastConnectivityWasWifi", Util.isWifi(activity));

                    // lastGridDownload is set to now here, but handleUDIDchange writes the earlier
                    // value back afterwards when the response carries generatedUid.
                    editor.putLong("lastGridDownload", System.currentTimeMillis());

                    // The video lists go to a data file and prefs_vgTs records when; an
                    // IOException on the write skips the timestamp update.
                    if (JSONResponse.has("videoLists")) {
                        try {
                            Util.storeData(activity, "videoLists", JSONResponse.getString("videoLists"));
                            editor.putLong("prefs_vgTs", System.currentTimeMillis());
                        } catch (IOException e) {
                            // a failed write of the video lists is ignored
                        }
                    }
                    Logger.debug("vgl: has video gallery list = " + JSONResponse.has("videoLists"));


                    // Reads the timestamp back for logging only; the editor has not been applied
                    // yet, so the log shows the value from before this download.
                    SharedPreferences prefs_vg = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                    Logger.debug("vgl: vgTs = " + prefs_vg.getLong("prefs_vgTs", 0));
                    // Each share list is stored as its string when present and removed when
                    // absent.
                    if (!JSONResponse.has("androidImageShare")) {
                        if (prefs.contains("androidImageShare")) {
                            editor.remove("androidImageShare");
                        }
                    } else {
                        editor.putString("androidImageShare", JSONResponse.getString("androidImageShare"));
                    }

                    if (!JSONResponse.has("androidVideoShare")) {
                        if (prefs.contains("androidVideoShare")) {
                            editor.remove("androidVideoShare");
                        }
                    } else {
                        editor.putString("androidVideoShare", JSONResponse.getString("androidVideoShare"));
                    }

                    if (!JSONResponse.has("androidVideoSend")) {
                        if (prefs.contains("androidVideoSend")) {
                            editor.remove("androidVideoSend");
                        }
                    } else {
                        editor.putString("androidVideoSend", JSONResponse.getString("androidVideoSend"));
                    }

                    if (!JSONResponse.has("androidLinkShare")) {
                        if (prefs.contains("androidLinkShare")) {
                            editor.remove("androidLinkShare");
                        }
                    } else {
                        editor.putString("androidLinkShare", JSONResponse.getString("androidLinkShare"));
                    }

                    if (!JSONResponse.has("androidInviteShare")) {
                        if (prefs.contains("androidInviteShare")) {
                            editor.remove("androidInviteShare");
                        }
                    } else {
                        editor.putString("androidInviteShare", JSONResponse.getString("androidInviteShare"));
                    }

                    if (!JSONResponse.has("tissueBackgroundUrl")) {
                        if (prefs.contains("tissueBackgroundUrl")) {
                            editor.remove("tissueBackgroundUrl");
                        }
                    } else {
                        editor.putString("tissueBackgroundUrl", JSONResponse.getString("tissueBackgroundUrl"));
                    }

                    // infoShopUrl, infoWebsiteUrl, the three age flags and activeEventGroups are
                    // only overwritten, never removed.
                    if (JSONResponse.has("infoShopUrl")) {
                        editor.putString("infoShopUrl", JSONResponse.getString("infoShopUrl"));
                    }

                    if (JSONResponse.has("infoWebsiteUrl")) {
                        editor.putString("infoWebsiteUrl", JSONResponse.getString("infoWebsiteUrl"));
                    }

                    if (JSONResponse.has("ageScreen")) {
                        editor.putBoolean("ageScreen", JSONResponse.getBoolean("ageScreen"));
                    }

                    if (JSONResponse.has("asrEnabled")) {
                        editor.putBoolean("asrEnabled", JSONResponse.getBoolean("asrEnabled"));
                    }

                    if (JSONResponse.has("adsAgeGateOptIn")) {
                        editor.putBoolean("adsAgeGateOptIn", JSONResponse.getBoolean("adsAgeGateOptIn"));
                    }

                    if (JSONResponse.has("activeEventGroups")) {
                        editor.putString("activeEventGroups", RESTClient.JSONArrayOrJSONObjectToJSONArray(JSONResponse, "activeEventGroups").toString());
                    }

                    // The cR flags are stored as strings, not booleans.
                    if (JSONResponse.has("cR")) {
                        JSONObject cR = JSONResponse.getJSONObject("cR");
                        putStringContainsRemove(prefs, editor, baseUrl, cR, "eE", activity);
                        putStringContainsRemove(prefs, editor, baseUrl, cR, "aNRE", activity);
                        putStringContainsRemove(prefs, editor, baseUrl, cR, "nFTE", activity);
                    } else {
                        if (prefs.contains("eE")) {
                            editor.remove("eE");
                        }
                        if (prefs.contains("aNRE")) {
                            editor.remove("aNRE");
                        }
                        if (prefs.contains("nFTE")) {
                            editor.remove("nFTE");
                        }
                    }


                    // the age gate user data from the response goes to the age gate preferences
                    try {


                        // Response aR and g reach the FB_SHARED_PREFS_01 file only after the age
                        // gate was passed; that editor is applied on its own, and an error here is
                        // logged without stopping the parse.
                        if(AgeGateInfo.getStoredAgeGatePassed(activity)) {
                            SharedPreferences fbPrefs = activity.getSharedPreferences("FB_SHARED_PREFS_01", Context.MODE_PRIVATE);
                            SharedPreferences.Editor fbPrefsEditor = fbPrefs.edit();
                            if (JSONResponse.has("uD")) {
                                JSONObject uD2 = JSONResponse.getJSONObject("uD");
                                putStringContainsRemove(fbPrefs, fbPrefsEditor, baseUrl, uD2, "aR", activity);
                                putStringContainsRemove(fbPrefs, fbPrefsEditor, baseUrl, uD2, "g", activity);
                            } else {
                                if (fbPrefs.contains("aR"))
                                    fbPrefsEditor.remove("aR");
                                if (fbPrefs.contains("g"))
                                    fbPrefsEditor.remove("g");
                            }
                            fbPrefsEditor.apply();
                        }

                    } catch (Exception e) {
                        Log.w(TAG, e.getMessage(), e);

                    }

                    // jsonResponse is removed as a preference key because the whole response is
                    // kept in data files under that name and under jsonResponseUnity.
                    if (prefs.contains("jsonResponse")) {
                        editor.remove("jsonResponse");
                    }
                    Util.storeData(activity, "jsonResponse", JSONResponse.toString());
                    Util.storeData(activity, "jsonResponseUnity", JSONResponse.toString());

                    // All preference writes collected since parsing began are applied here in one
                    // asynchronous batch; a throw before this point discards them.
                    editor.apply();

                    // handleUDIDchange runs after this batch is applied, so its own writes of
                    // lastGridDownload and newsTs land after the values set above.
                    udidChange = handleUDIDchange(activity, JSONResponse, lastGridDownload, pnTs, strPair);

                    // Wheel rewards are stored only when both keys are present; one alone changes
                    // nothing.
                    if (JSONResponse.has("wheelRewardNormal")) {
                        if (JSONResponse.has("wheelRewardPush")) {
                            SharedPreferences wheelPrefs = activity.getSharedPreferences("prefs_wheel", Context.MODE_PRIVATE);
                            SharedPreferences.Editor wheelPrefsEditor = wheelPrefs.edit();
                            wheelPrefsEditor.putString("wheelRewardNormal", JSONResponse.getString("wheelRewardNormal"));
                            wheelPrefsEditor.putString("wheelRewardPush", JSONResponse.getString("wheelRewardPush"));
                            wheelPrefsEditor.apply();
                        }
                    }

                    isDownloading = false;

                    // afterDownload runs before the success callbacks; from setupGrid it is the
                    // run-once runnable that calls gridSetup.downloadFinished.
                    afterDownload.run();

                    // On a UDID change the success callbacks, image downloads and connectivity
                    // test are skipped, and the retry loop requests the grid again.
                    if (!udidChange) {


                        bqTracker.onGridLoad();

                        if (onGridDownloadedCallback != null) {
                            final boolean firstInstall = JSONResponse.optBoolean("firstInstall");

                            if (activity instanceof Activity) {
                                activity.runOnUiThread(new Runnable() {


                                    @Override
                                    public void run() {

                                        // On the UI thread the video gallery badge text is cleared
                                        // when the badge timestamp equals the one recorded as
                                        // shown; an empty shown timestamp leaves the badge as it
                                        // is.
                                        SharedPreferences prefs = activity.getSharedPreferences("prefs", Activity.MODE_PRIVATE);
                                        String timestamp = prefs.getString("videoGalleryBadgeTimestamp", "");
                                        String shownTimestamp = prefs.getString("videoGalleryBadgeShownTimestamp", "");
                                        if (!shownTimestamp.equals("")) {
                                            if (shownTimestamp.equals(timestamp)) {
                                                prefs.edit().putString("videoGalleryBadge", "").apply();
                                            }
                                        }

                                        onGridDownloadedCallback.onGridDownloaded(firstInstall, gotPushNotification);
                                    }
                                });
                            }
                        }


                        // When Util.loadImage and a first Util.downloadToFile both return null,
                        // the download is tried once more; a malformed URL throws into the outer
                        // catch, which then also reports an error.
                        for (String url : gridImages) {

                            if (Util.loadImage(activity, new URL(url)) == null
                                    && Util.downloadToFile(activity, new URL(url)) == null) {
                                Util.downloadToFile(activity, new URL(url));
                            }


                        }

                        //Start connectivity test
                        doConnectivityTesting(activity, JSONResponse);
                    }

                } else {
                    // This message reaches onGridError when no host produced a response.
                    throw new Exception("Grid could not be downloaded from GAE" + "");
                }

            } catch (Exception e) {
                // Any parse or download error is reported as a non-fatal with the response text,
                // "null" when none arrived, and forwarded to onGridError on the UI thread.
                HashMap<String, String> extras = new HashMap<String, String>();
                extras.put("json_from_grid", String.valueOf(JSONResponse));

                NonFatalReporting.postNonFatalException(e, extras);
                Log.w(TAG, e.getMessage(), e);
                if (onGridErrorCallback != null) {
                    if (activity instanceof Activity) {
                        final Exception exception_final = e;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onGridErrorCallback.onGridError(exception_final.getMessage());
                            }
                        });

                    }
                }
            } finally {
                // Runs on success and failure alike: the first-run event is sent when the response
                // says firstInstall, and unless the UDID changed the grid button is shown and both
                // ad provider callbacks get gridHasData true, also after a failed download.
                isDownloading = false;
                if (JSONResponse != null && JSONResponse.optBoolean("firstInstall")) {
                    BigQueryEvent.Builder firstRunEventBuilder = new BigQueryEvent.Builder("session", "first-run");
                    bqTracker.addEvent(firstRunEventBuilder.build(activity), true);
                    bqTracker.sendEventsToBackend(true);

                    Logger.debug("First install!");
                }

                if (!udidChange) {
                    if (gridSetup != null) {
                        gridSetup.showGridButton();
                    }
                    setupAdProviders(adProvidersCallback, activity, true);
                    setupVideoAdProviders(videoAdProvidersCallback, activity, true);

                }
            }
            return udidChange;
        } catch (Throwable t) {
            // rethrow$ throws t itself, so callers see the original exception type; the return
            // value only satisfies the compiler.
            throw rethrow$(t);
        }
    }

    /**
     * A response with generatedUid counts as a UDID change: the lastGridDownload and newsTs from
     * before the request are written back, the new uid is set, and a generated-id event carrying
     * both earlier UDID values goes to bqTracker. Returns true then, false when the key is absent
     * or reading it fails.
     */
    private static boolean handleUDIDchange(Activity activity, JSONObject json, long lastGridDownload, long newTs, Pair<String, String> p) {
        try {
            if (!json.has("generatedUid")) {
                return false;
            }

            logPromoNewsBqEvent(activity, "uid-change", null, null);

            // Writing back the earlier values means the retried request is built from the same
            // timestamps as this one.
            activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                    .putLong("lastGridDownload", lastGridDownload)
                    .putLong("newsTs", newTs)
                    .apply();
            Logger.debug("==UID== Setting UID from grid: " + json.getString("generatedUid"));
            FunNetworks.setUID(activity, json.getString("generatedUid"));

            BigQueryEvent.Builder bqb = new BigQueryEvent.Builder("generated-id", "device-id");
            bqb.setElapsedTime(getGts(activity));
            bqb.setP1(p.first);
            bqb.setP2(p.second);
            bqTracker.addEvent(bqb.build(activity), true);
            bqTracker.sendEventsToBackend(true, true);
            return true;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Stores under the JSON key's own name, without replaceApps2Maybe.
     */
    private static boolean putString(Editor editor, String baseUrl, JSONObject json, String key, Context context) {
        return putString(editor, baseUrl, json, key, key, false, context);
    }

    private static boolean putString(Editor editor, String baseUrl, JSONObject json, String key, boolean replaceApps, Context context) {
        return putString(editor, baseUrl, json, key, key, replaceApps, context);
    }

    /**
     * Returns true only when the key exists and its value can be read as a string. keyName is the
     * preference key written, which may differ from the JSON key. With replaceApps set, the value
     * first goes through FunNetworks.replaceApps2Maybe for baseUrl.
     */
    private static boolean putString(Editor editor, String baseUrl, JSONObject json, String key, String keyName, boolean replaceApps, Context context) {
        if (json.has(key)) {
            try {
                Log.d(TAG, "putString(): " + key + " = " + json.getString(key));
                if (replaceApps) {
                    editor.putString(keyName, FunNetworks.replaceApps2Maybe(json.getString(key), baseUrl, context));
                } else {
                    editor.putString(keyName, json.getString(key));
                }
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    private static void putStringContainsRemove(SharedPreferences pref, Editor editor, String baseUrl, JSONObject json, String key, Context context) {
        putStringContainsRemove(pref, editor, baseUrl, json, key, key, false, context);
    }

    private static void putStringContainsRemove(SharedPreferences pref, Editor editor, String baseUrl, JSONObject json, String key, boolean replaceApps, Context context) {
        putStringContainsRemove(pref, editor, baseUrl, json, key, key, replaceApps, context);
    }

    /**
     * When putString returns false, because the key is missing or getString throws, keyName is
     * removed if the preferences hold it; otherwise the new value is stored.
     */
    private static void putStringContainsRemove(SharedPreferences pref, Editor editor, String baseUrl, JSONObject json, String key, String keyName, boolean replaceApps, Context context) {
        if (putString(editor, baseUrl, json, key, keyName, replaceApps, context) == false) {
            if (pref.contains(keyName) == true) {
                editor.remove(keyName);
            }
        }
    }

    /**
     * With set false it only asks: true when at least 18 hours (64800000 ms) passed since
     * gridShownTimestamp, so an unset timestamp of 0 gives true; shown 17 hours ago gives false.
     * With set true it records now and returns false.
     */
    public static boolean showFreeGridAtStartup(Context context, boolean set) {
        SharedPreferences pref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        if (set == false) {
            long lastShown = pref.getLong("gridShownTimestamp", 0);
            long timeSinceLastShow = (System.currentTimeMillis() - lastShown);

            if (timeSinceLastShow >= 18 * 60 * 60 * 1000L) {
                return true;
            } else {
                return false;
            }
        } else {
            Editor editor = pref.edit();
            editor.putLong("gridShownTimestamp", System.currentTimeMillis());
            editor.apply();
        }

        return false;
    }

    /**
     * Recomputes SHA1 over the stored text plus getUDID(activity, false) for the iapu packs and
     * for the add-on list file, and returns false when either hash is missing or differs; absent
     * data passes the check.
     */
    public boolean isGridIntegrityOK() {
        SharedPreferences pref = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        final String KEY_NAME = "iapuPacks";
        final String KEY_NAME_HASH = KEY_NAME + "H";
        String iapuPacks = pref.getString(KEY_NAME, null);
        String iapuPacksHash = pref.getString(KEY_NAME_HASH, null);

        boolean ok = true;

        if (iapuPacks != null) {
            String iapuPacksCheck = Util.SHA1(iapuPacks + Util.getUDID(activity, false));

            if (iapuPacksHash == null || iapuPacksCheck.equals(iapuPacksHash) == false) {
                ok = false;
            }
        }

        String addOnList = null;
        String addOnListHash = null;
        // If reading the list throws, both stay null and the list check passes; if only the hash
        // read throws, the list is set with a null hash and the check fails.
        try {
            addOnList = Util.retrieveData(activity, "grid.addOnList");
            addOnListHash = Util.retrieveData(activity, "grid.addOnListH");
        } catch (IOException e) {
            Log.e(TAG, "" + e, e);
        }

        if (addOnList != null) {
            String addOnListCheck = Util.SHA1(addOnList + Util.getUDID(activity, false));

            if (addOnListHash == null || addOnListCheck.equals(addOnListHash) == false) {
                ok = false;
            }
        }

        return ok;
    }

    public OnGridReadyCallback getOnGridReadyCallback() {
        return onGridReadyCallback;
    }

    public void setOnGridReadyCallback(OnGridReadyCallback onGridReadyCallback) {
        this.onGridReadyCallback = onGridReadyCallback;
    }

    public void setOnVideoGalleryReadyCallback(OnVideoGalleryReadyCallback onVideoGalleryReadyCallback) {
        this.onVideoGalleryReadyCallback = onVideoGalleryReadyCallback;
    }

    public void setOnGridDownloadedCallback(OnGridDownloadedCallback onGridDownloadedCallback) {
        this.onGridDownloadedCallback = onGridDownloadedCallback;
    }

    public void setOnGridErrorCallback(OnGridErrorCallback onGridErrorCallback) {
        this.onGridErrorCallback = onGridErrorCallback;
    }

    public static class PeriodicAdResponse implements NonObfuscatable {
        public List<String> adProviderPriority;
        public List<String> fullPageAdProviders;

        /**
         * Both lists start empty rather than null.
         */
        public PeriodicAdResponse() {
            adProviderPriority = new ArrayList<>();
            fullPageAdProviders = new ArrayList<>();
        }
    }

    public GridSetup getGridSetup() {
        return gridSetup;
    }

    public static boolean isDownloading() {
        return isDownloading;
    }

    public String getUpdateUrl(boolean consume) {
        return getUpdateUrl(this.activity, consume);
    }

    /**
     * A pending privacy update takes precedence: its URL is returned, and consume marks that
     * version shown, so isPrivacyUpdate turns false. Otherwise the version-specific updateUrl key
     * is read and, with consume, removed, so a second consuming call returns null.
     */
    public static String getUpdateUrl(Context context, boolean consume) {
        SharedPreferences pref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        if (isPrivacyUpdate(context) == true) {
            if (consume == true) {
                //from now on it is shown
                pref.edit().putBoolean("privacyShown" + pref.getString("privacyUpdateVersion", ""), true).apply();
            }
            return pref.getString("privacyUpdateUrl", null);
        } else {
            String key = "updateUrl" + Util.getVersionCode(context);
            String url = pref.getString(key, null);

            if (consume == true) {
                Editor edit = pref.edit();
                if (pref.contains(key)) {
                    edit.remove(key);
                }
                edit.apply();
            }

            return url;
        }
    }

    /**
     * Only the exact string "true" counts; an absent value defaults to false.
     */
    public static boolean isNineLivesCampaign(Context context) {
        SharedPreferences pref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return pref.getString("rB9L", "false").equals("true");
    }

    /**
     * An absent value counts as true; any text other than "true" counts as false.
     */
    public static boolean isNewPixelFormatEnabled(Context context) {
        SharedPreferences pref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return pref.getString("nPF", "true").equals("true");
    }

    /**
     * bP from the grid section, NORMAL when absent.
     */
    public static String getABTestingConfiguration(Context context) {
        SharedPreferences pref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return pref.getString("bP", "NORMAL");
    }

    /**
     * Switches to the privacy title while isPrivacyUpdate holds.
     */
    public static String getUpdateTitle(Context context) {
        SharedPreferences pref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        if (isPrivacyUpdate(context) == false) {
            return pref.getString("updateTitle", null);
        } else {
            return pref.getString("privacyUpdateTitle", null);
        }
    }

    /**
     * No action is offered for a privacy update.
     */
    public static String getUpdateAction(Context context) {
        SharedPreferences pref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        if (isPrivacyUpdate(context) == false) {
            return pref.getString("updateAction", null);
        } else {
            return null;
        }
    }

    /**
     * A privacy update uses the fixed icon name "icon".
     */
    public static String getUpdateIcon(Context context) {
        SharedPreferences pref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        if (isPrivacyUpdate(context) == false) {
            return pref.getString("updateIcon", null);
        } else {
            return "icon";
        }
    }

    /**
     * Pending only when all three privacy keys exist and no privacyShown flag is set for the
     * stored version, so a new version id from nUB makes it pending again.
     */
    public static boolean isPrivacyUpdate(Context context) {
        SharedPreferences pref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        if (pref.contains("privacyUpdateVersion") && pref.contains("privacyUpdateTitle") && pref.contains("privacyUpdateUrl") && !(pref.getBoolean("privacyShown" + pref.getString("privacyUpdateVersion", ""), false))) {
            return true;
        } else {
            return false;
        }
    }

    public static String getGridHtmlUrl(Context context) {
        SharedPreferences pref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return pref.getString("gridHtmlUrl", null);
    }

    public static String getShopHtmlUrl(Context context) {
        SharedPreferences pref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return pref.getString("buttonShopUrl", null); // html url for shop from grid
    }

    /**
     * Looks up the promo by name in the stored sharingPromoText array, then the entry for
     * sharingTo by id in that promo's list. A missing promo falls back to promo default, a missing
     * target to target default with the target remembered in oldId. Any failure, including no
     * stored text, yields a single space.
     */
    public static String getPromoSharingText(Activity activity, String promoId, String sharingTo, Object... args) {
        SharedPreferences pref = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        try {
            JSONArray md = new JSONArray(pref.getString("sharingPromoText", null));
            JSONObject promoText = RESTClient.findJSONObjectWithId(md, "name", promoId);
            if (promoText == null) {
                if (promoId.equals("default")) {
                    return " ";
                } else {
                    return getPromoSharingText(activity, "default", sharingTo, args);
                }
            }

            // Trace: promo p lacks target t, so oldId becomes t and (p, default) is tried; if p
            // has no default target either, (default, t) is tried through oldId, and (default,
            // default) without a match ends in a single space.
            promoText = RESTClient.findJSONObjectWithId(RESTClient.JSONArrayOrJSONObjectToJSONArray(promoText, "list"), "id", sharingTo);

            if (promoText == null) {
                if (sharingTo.equals("default")) {
                    if (oldId.equals("default") == false && promoId.equals("default") == false) {
                        return getPromoSharingText(activity, "default", oldId, args);
                    } else {
                        return " ";
                    }
                } else {
                    oldId = sharingTo;
                    return getPromoSharingText(activity, promoId, "default", args);
                }
            }
            try {
                String text = promoText.getString("text");
                // Formatting needs one argument per %s: text with two %s and two args is
                // formatted, with two %s and one arg it becomes a single space; without args the
                // %s stays in the text.
                if (text.contains("%s") && args != null && args.length > 0) {
                    if (args != null && args.length > 0 && text.split("%s", -1).length - 1  == args.length) {
                        text = String.format(text, args);
                    } else {
                        text = " ";
                    }
                }
                return text;
            } catch (Exception e) {
                return " ";
            }

        } catch (Exception e) {
            return " ";
        }

    }

    /**
     * Minimal view of the stored jsonResponse file, read by periodicAdListDownloadMaybe;
     * adProvidersRefreshInMinutes is initialised to 60.
     */
    public static class JSONResponse implements NonObfuscatable {
        public static class Ad implements NonObfuscatable {
            public String adListDownloadUrl;
            public float adProvidersRefreshInMinutes = 60;
        }

        public Ad ad;

        public JSONResponse() {
            ad = new Ad();
        }
    }

    public static void periodicAdListDownloadMaybe(final Runnable callback, final Activity context, final String pid) {
        periodicAdListDownloadMaybe(callback, context, false, pid);
    }

    /**
     * Reads the refresh interval from the stored response; a negative interval turns periodic
     * fetches off, and forceCache sets it to 0, which makes both freshness checks fail so a fetch
     * is queued. Any exception, such as no stored response, ends the call silently.
     */
    public static void periodicAdListDownloadMaybe(final Runnable callback, final Activity context, final boolean forceCache, final String pid) {
        try {
            final JSONResponse jsonResponse = Util.JSONToObj(context, "jsonResponse", JSONResponse.class);

            Logger.debug("==1010==", "adProvidersRefreshInMinutes = " + jsonResponse.ad.adProvidersRefreshInMinutes);

            if (forceCache) {
                jsonResponse.ad.adProvidersRefreshInMinutes = 0;
            }

            if (jsonResponse.ad.adProvidersRefreshInMinutes < 0) {
                return;
            }

            final long now = System.currentTimeMillis();
            long lastModified = Util.lastModifiedData(context, "jsonResponse");

            // Example: 60 minutes gives 60 * 60 * 1000 = 3600000 ms, so a jsonResponse file
            // written 30 minutes ago is still fresh and nothing is fetched.
            if ((now - lastModified) < (jsonResponse.ad.adProvidersRefreshInMinutes * 60f * 1000)) {
                Logger.debug("==1010==", "grid still fresh");
                return;
            }

            periodicAdListFetchPool.execute(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("==1010==", "fetching ad list");
                    // A second freshness check on the periodicAdResponse file, using the now
                    // captured before queuing, keeps repeated calls from fetching again within the
                    // interval.
                    long lastModified = Util.lastModifiedData(context, "periodicAdResponse");
                    if ((now - lastModified) < (jsonResponse.ad.adProvidersRefreshInMinutes * 60f * 1000)) {
                        Logger.debug("==1010==", "periodic still fresh");
                        return;
                    }

                    SharedPreferences pref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                    long lastGridDownload = pref.getLong("lastGridDownload", 0);
                    long newTs = pref.getLong("newsTs", 0);

                    String url = FunNetworks.getGridUrl(lastGridDownload, newTs, FunNetworks.getBaseUrl(context), context, false, false, pid);
                    Logger.debug("==1010==", "+ url = " + url);
                    // The grid URL becomes the ad providers URL by swapping one path segment for
                    // /rest/ads/providers/; a URL without that segment is requested unchanged.
                    url = url.replace("/rest/talkingFriends/", "/rest/ads/providers/");

                    Logger.debug("==1010==", "- url = " + url);

                    JSONObject content;

                    try {
                        // The callback runs only after a non-null response was stored; errors are
                        // logged and the callback is skipped.
                        content = RESTClient.getJSONObject(url, null, RESTClient.RequestType.GET, FunNetworks.getUserAgent(), new StringBuilder(), false);
                        if (content != null) {
                            Logger.debug("==1010==", "content = " + content);
                            Util.storeData(context, "periodicAdResponse", content.toString());
                            callback.run();
                        }
                    } catch (Exception e) {
                        Logger.debug("==1010==", "" + e, e);
                    }
                }
            });
        } catch (Exception e) {

        }
    }

    public static BigQueryTracker getBigQueryTracker() {
        return bqTracker;
    }

    public static void setBigQueryTracker(BigQueryTracker bqt) {
        GridManager.bqTracker = bqt;
    }

    /**
     * Loads the stored gts on first use; the -1 default maps to null through setGts, so null means
     * no server timestamp yet.
     */
    public static Long getGts(Context context) {
        if (GridManager.gts == null) {
            SharedPreferences pref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            // Init with value from previously started session
            setGts(pref.getLong("gts", -1));
        }
        return GridManager.gts;
    }

    /**
     * Negative values mean unknown and become null.
     */
    private static void setGts(Long gts) {
        GridManager.gts = gts < 0 ? null : gts;
    }

    /**
     * Short form with no custom data, no tracking flag and no forced send.
     */
    private static void logPromoNewsBqEvent(Context context, String eventId, String p2, String p5) {
        logPromoNewsBqEvent(context, eventId, p2, p5, false, false, false);
    }

    /**
     * Returns quietly when FunNetworks.plv is null; otherwise requires bqTracker, adds a
     * promo-news event with the elapsed time from getGts, p2 and p5, then calls
     * sendEventsToBackend with the track and forceSend flags.
     */
    private static void logPromoNewsBqEvent(Context context, String eventId, String p2, String p5, boolean customData, boolean track, boolean forceSend) {
        // Do not add events if the app is not using the new grid
        if (FunNetworks.plv == null) {
            Logger.debug("BigQuery", "Not adding event since this app is not using the new grid: gId = promo-news, eId = " + eventId);
            return;
        }

        if (bqTracker == null) {
            throw new NullPointerException("bqTracker not set! Set bqTracker via GridManager.setBigQueryTracker() before doing anything with GridManager!");
        }
        BigQueryEvent.Builder builder = new BigQueryEvent.Builder("promo-news", eventId);
        builder.setElapsedTime(getGts(context));
        builder.setP2(p2);
        builder.setP5(p5);
        bqTracker.addEvent(builder.build(context), customData);
        bqTracker.sendEventsToBackend(track, forceSend);
    }
    
    /**
     * Does nothing offline or when cT.us is missing or empty. Otherwise a new thread requests each
     * URL in order with GET, times it in milliseconds and reports one connectivity event whose
     * custom data is an array of {u, r, rT}; r is OK for a non-null body, else the error text or
     * exception message.
     */
    private static void doConnectivityTesting(final Context context, JSONObject grid) {
        if (Util.isOnline(context) == false) {
            return;
        }
        try {
            if (grid.has("cT") == false) {
                return;
            }

            JSONObject cT = grid.getJSONObject("cT");

            if (cT.has("us") == false) {
                return;
            }

            final JSONArray urls = cT.getJSONArray("us");
            if (urls.length() == 0) {
                return;
            }

            Thread connectivityTestingThread = new Thread() {
                @Override
                public void run() {
                    JSONArray jsonArray = new JSONArray();
                    for (int i = 0; i < urls.length(); i++) {
                        String url = null;
                        String r;
                        try {
                            // If reading the entry fails, url stays null and that request is still
                            // timed and recorded.
                            url = urls.getString(i);
                        } catch (Exception e) {
                        }

                        long rT = System.currentTimeMillis();

                        try {
                            StringBuilder error = new StringBuilder();
                            String result = RESTClient.getString(url, null, RESTClient.RequestType.GET, FunNetworks.getUserAgent(), error, false, null, true);

                            if (result != null) {
                                r = "OK";
                            } else {
                                r = error.toString();
                            }
                        } catch (Exception e) {
                            r = e.getMessage();
                        }

                        rT = System.currentTimeMillis() - rT;

                        JSONObject rJ = new JSONObject();

                        try {
                            rJ.put("u", url);
                            rJ.put("r", r);
                            rJ.put("rT", rT);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        jsonArray.put(rJ);
                    }

                    BigQueryEvent.Builder builder = new BigQueryEvent.Builder("connectivity", "connectivity");
                    builder.setCustomData(jsonArray.toString());
                    bqTracker.addEvent(builder.build(context));
                    bqTracker.sendEventsToBackend(true);
                }
            };

            connectivityTestingThread.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null resets the body to an empty object. The body is saved through Util.saveCustomPostJSON
     * only after a successful download in this process; before that an empty string is saved
     * instead.
     */
    public static void setCustomPostJSON(Context context, JSONObject customPostJSON) {
        if (customPostJSON != null) {
            GridManager.customPostJSON = customPostJSON;
        } else {
            GridManager.customPostJSON = new JSONObject();
        }

        if (gridSuccess) {
            Util.saveCustomPostJSON(context, GridManager.customPostJSON.toString());
        } else {
            Util.saveCustomPostJSON(context, "");
        }
    }

    /**
     * Builds a short trace of com.ixtenix frames only. It adds the frame just before the first
     * match (when that match is not at index 0) and the frame after the last match. With no match
     * at all, only the second frame is kept.
     */
    private static String getGridParseError(Exception e) {
        StackTraceElement[] stackTrace = e.getStackTrace();
        String error = "";
        int last = 0;

        try {
            // Example: frames [lib, com.ixtenix A, com.ixtenix B, lib2] give lines for lib, A, B
            // and lib2; with no match, last stays 0 and the increment picks frame 1.
            for (int i = 0; i < stackTrace.length; i++) {
                if (stackTrace[i].toString().startsWith("com.ixtenix") == true) {
                    if (error.length() == 0 && i > 0) {
                        error += "\n " + stackTrace[i - 1].toString();
                    }
                    error += "\n " + stackTrace[i].toString();
                    last = i;
                }
            }

            last++;
            if (last < stackTrace.length) {
                error += "\n " + stackTrace[last].toString();
            }
        } catch (Exception ee) {
            error = " Error stripping stack trace: " + ee.toString();
        }

        return error;
    }

    /**
     * Text of the interstitialTimeout object, or the adDelayFirstInterstitialCallSec number as
     * text, or null.
     */
    public static String getInterstitialTimeouts() {
        return interstitialTimeout;
    }
    /**
     * Text of the ad section's rewardedClipsCaps object, or null.
     */
    public static String getRewardedClipsCaps() {
        return rewardedClipsCaps;
    }

	// Rethrows any throwable without having to declare it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		// The cast to T is erased, so no check happens and the original throwable leaves
		// unchanged; the declared RuntimeException is never returned.
		throw (T) thrown;
	}
}

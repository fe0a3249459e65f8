package com.ixtenix.funnetworks.grid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.WebView;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.agegate.AgeGateInfo;
import com.ixtenix.funnetworks.agegate.AgeGateState;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

/**
 * Keeps grid state in statics shared by all instances, and hands off grid checks and downloads to
 * GridSetup and a background thread.
 */
public class GridManager {
	public static final String TAG = "GridManager";

	public static final String TAG_GRID = "Grid";
	public static final boolean GRID_DEBUG = true;
	@Deprecated
	public static final String PREFS = "prefs";

	public static final String FILE_JSON_RESPONSE = "jsonResponse";
	public static final String FILE_JSON_RESPONSE_UNITY = "jsonResponseUnity";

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
	 * Callers are told when the grid is ready through this interface.
	 */
	public interface OnGridReadyCallback {
		public void onGridReady();
	}

	public interface OnVideoGalleryReadyCallback {
		public void onVideoGalleryReady();
	}

	/**
	 * loadingStarted comes before the download; onGridDownloaded reports the result and whether
	 * the old id was used.
	 */
	public interface OnGridDownloadedCallback {
		public void loadingStarted();

		public void onGridDownloaded(boolean success, boolean isOldId);
	}

	public interface OnGridErrorCallback {
		public void onGridError(String throwable);
	}

	protected static String[] gridPutStringParams = new String[] {
			"promoVideoText",
			"sendFbFormat",
			"sendSmsFormat",
			"renrenPageId",
			"assetsURLPrefix",
			"iapFreeOffersCount",
			"reportingId"
	};

	protected static String[] gridPutStringParamsApps = new String[] {
			"pnp"
	};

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

	protected final Activity activity;

	protected final int gridButtonId;
	public final GridSetup gridSetup;
	protected AdProvidersCallback adProvidersCallback;
	protected VideoAdProvidersCallback videoAdProvidersCallback;
	private OnGridDownloadedCallback onGridDownloadedCallback;
	private OnGridErrorCallback onGridErrorCallback;
	private OnGridReadyCallback onGridReadyCallback;
	private OnVideoGalleryReadyCallback onVideoGalleryReadyCallback;

	public static final String GROOVERACER_BUNDLE = "bundleOffers";
	public static final String GROOVERACER_PACKS_ON_SALE = "packsOnSale";
	public static final String PUZZLES_PACKS = "puzzlesPacks";
	private static final String IAPU_PACKS = "iapuPacks"; //shared prefs key
	public static final String PUZZLES_BUNDLE_PACKS = "bundleSpecialOffers";
	public static final String REWARD_TARGET_GAMES = "rewardTargetGames";
	public static final String SWAMPATTACK_SPECIAL_OFFERS = "specialOffers";
	public static final String EXTERNAL_GAMES = "externalGames";
	public static final String ERROR_REPORT = "cR";
	public static final String SEND_ERROR_REPORT_ENABLED = "eE";
	public static final String SEND_ANR_REPORT_ENABLED = "aNRE";
	public static final String SEND_NON_FATAL_REPORT_ENABLED = "nFTE";
	public static final String FB_USER_DATA = "uD";
	public static final String USER_COUNTRY_CODE = "cC";
	public static final String COUNTRY_CODE_USER_OVERRIDE = "ccUserOverride";
	public static final String COUTRY_CODE_OVERRIDE = "sCCO";
	public static final String FB_USER_DATA_AGE_RANGE = "aR";
	public static final String FB_USER_DATA_AGE_GATE_GENDER = "aGG";
	public static final String FB_USER_DATA_AGE_GATE_YEAR_OF_BIRTH = "aGBY";
	public static final String FB_USER_DATA_GENDER = "g";
	public static final String PRIVACY_POLICY_URL = "pPU";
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
	public static final String JSON_GA_sRGA = "sRGA";
	public static final String JSON_PUZZLE_BASE_URL = "postcardsBaseUrl";
	public static final String JSON_TOILET_PAPER_TEXTURE_LINK = "tissueBackgroundUrl";
	public static final String JSON_REWARDED_PUSH_REQUEST = "rewardedPushRequest";
	public static final String JSON_PROMO_VIDEOS = "promoVideos";
	public static final String JSON_WHEEL_REWARD_NORMAL = "wheelRewardNormal";
	public static final String JSON_WHEEL_REWARD_PUSH = "wheelRewardPush";
	public static final String JSON_AGE_SCREEN_RECORDING = "asrEnabled";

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
	 * Not final, so it can be changed at run time; the default is 1 * 60 * 1000 = 60,000 ms.
	 */
	public static long gridCheckIntervalMillisDebug = 1 * 60 * 1000L;

	/**
	 * 86400000L check grid if older than 24h
	 */
	public static final long GRID_CHECK_INTERVAL_MILLIS 	 = 1000 * 60 * 60 * 24;
	/**
	 * 1000 * 60 * 60 * 18 = 64,800,000 ms.
	 */
	public static final long GRID_SHOW_INTERVAL_MILLIS = 1000 * 60 * 60 * 18;

	public static final String JSON_ADDON_DLBASEURL = "dlBaseUrl";
	public static final String JSON_INFO_WEBSITE_URL = "infoWebsiteUrl";
	public static final String JSON_INFO_SHOP_URL = "infoShopUrl";

	public static final String JSON_ADDON_LIST = "grid.addOnList";
	public static final String JSON_ADDON_CATEGORY_LIST = "grid.addOnCategoryList";
	public static final String JSON_ADDON_SHOW_CATEGORIES= "storeInventory.showCategories";

	private static final String hplBE = "https://be.gridhost.example";

	private static boolean isDownloading = false;
	private static boolean gridSuccess = false;
	private static long mStartupTime;
	/**
	 * Holds a single thread, so grid fetches never overlap.
	 */
	private ExecutorService gridFetchPool = Executors.newFixedThreadPool(1);

	private static JSONObject customPostJSON = new JSONObject();
	private static ArrayList<String> hpl;
	private static ArrayList<String> hplCN;
	private static ArrayList<String> hplROW;
	private static String hplList;

	private static BigQueryTracker bqTracker;
	public static final String eventsFallback = "/rest/data/1/events";

	private static JSONObject SDLjson;
	private static Long gts;
	private static String rewardedClipsCaps;
	private static String interstitialTimeout;

	private static boolean china;
	public static int vc;
	private static String extJsonString;
	private static String iapuPacksJsonString;
	private static String adJsonString;
	private static String updateBanner;

	/**
	 * The stored value is cached in a static field on first non-null read; after that this getter
	 * never rereads prefs, while a null result rereads them on every call.
	 */
	public static String getAdJsonString(Context context) {
		if (adJsonString == null) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS, 0);
			adJsonString = prefs.getString("adJsonString", null);
		}
		return adJsonString;
	}

	/**
	 * Cached the same way as getAdJsonString.
	 */
	public static String getExtJsonString(Context context) {
		if (extJsonString == null) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS, 0);
			extJsonString = prefs.getString("extJsonString", null);
		}
		return extJsonString;
	}

	/**
	 * Cached the same way as getAdJsonString, under the IAPU_PACKS key.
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
	 * Cached the same way as getAdJsonString.
	 */
	public static String getCdnItemsConfigurationJsonString(Context context) {
		if (cdnItemsConfigurationJsonString == null) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS, 0);
			cdnItemsConfigurationJsonString = prefs.getString("cdnItemsConfigurationJsonString", null);
		}
		return cdnItemsConfigurationJsonString;
	}

	public static String getUpdateBanner() {
		return updateBanner;
	}

	private final AgeGateInfo mAgeGateInfo;

	/**
	 * Each new instance overwrites the static startup time, host lists, version code and locale
	 * flag, so the last constructed manager wins.
	 */
	public GridManager(Activity activity, int gridButtonId, long startupTime) {
		this.activity = activity;
		this.gridButtonId = gridButtonId;
		mStartupTime = startupTime;
		gridSetup = new GridSetup(this);
		// setWebContentsDebuggingEnabled exists only from KitKat on, and it is turned on only for
		// debuggable builds.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			if ((0 != (activity.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE)))
			{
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
		// Hosts are tried per region in list order; Chinese locales get three hosts, the rest of
		// the world two.
		hplCN.add(0, "https://apps2-hk.gridhost.example");
		hplCN.add(1, "https://apps2.gridhost.example");
		hplCN.add(2, "https://apps.gridhost.example");
		hplROW.add(0, "https://apps.gridhost.example");
		hplROW.add(1, "https://apps2.gridhost.example");
		vc = Util.getVersionCode(activity);
		// Any language code starting with "zh" counts as Chinese, whatever the country.
		china = (Locale.getDefault().getLanguage().startsWith("zh")) ? true : false;
	}

	/**
	 * Same as gridCheck(force, null, false).
	 */
	public void gridCheck(boolean force) {
		gridCheck(force, null, false);
	}

	public void gridCheck(boolean force, String pid, boolean internalAction) {
		gridSetup.checkGrid(force, pid, internalAction);
	}

	public boolean isAgeGateEnabled() {
		return mAgeGateInfo.canPassAge();
	}

	public AgeGateInfo getAgeGateInfo() {
		return mAgeGateInfo;
	}

	/**
	 * Returns this so setters can be chained.
	 */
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
	 * A null callback skips setup; otherwise the stored priority, possibly null when none was
	 * saved, is passed on unchanged.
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
	 * A null callback skips setup; the stored provider string may be null when none was saved.
	 */
	public static void setupVideoAdProviders(VideoAdProvidersCallback videoAdProvidersCallback, Context context, boolean gridHasData) {
		if(videoAdProvidersCallback == null) {
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences(GridManager.PREFS, 0);
		String videoAdProviders = prefs.getString("videoAdProviders", null);

		videoAdProvidersCallback.setupVideoAdProviders(videoAdProviders, gridHasData);
	}

	public void setupGrid(final boolean gotPushNotification, final String pid) {
		try {
			// Ad providers are first set up from whatever priority is already stored, with
			// gridHasData false, before any new grid arrives.
			setupAdProviders(adProvidersCallback, activity, false);
			// All downloads go through this single-thread pool, so a second setupGrid call waits
			// until the earlier download and its finish step are done.
			gridFetchPool.execute(new Runnable() {
				@Override public void run() {
					// runs the finish step only once, whether the download calls it or not
					final Runnable setupFinished = new Runnable() {
						private int run;
						@Override public void run() {
							if(run++ != 0) {
								return;
							}
							gridSetup.downloadFinished();
						}
					};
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

	private void downloadGridDataAsynch(boolean gotPushNotification, String pid, Runnable gridLoadedRunnable) {
		// A true result from downloadGridData asks for another try: the fifth true result brings
		// attempt to 5 and ends the loop, so there are at most five calls.
		int attempt = 0;
		try {
			// retry while the download asks for it, at most five times
			while(downloadGridData(adProvidersCallback, videoAdProvidersCallback, gridSetup, onGridDownloadedCallback, onGridErrorCallback, activity, gotPushNotification, pid, 0, gridLoadedRunnable) && ++attempt < 5) {
			}
		} catch(Exception e) {}

		// This method runs on the grid fetch thread, so the gallery callback is posted to the UI
		// thread.
		if(onVideoGalleryReadyCallback != null) {
			activity.runOnUiThread(new Runnable() {
				@Override public void run() {
					onVideoGalleryReadyCallback.onVideoGalleryReady();
				}
			});
		}

		// The age gate is refreshed from the grid only in these three states; any other state
		// leaves it untouched.
		if (AgeGateInfo.getAgeGateState(activity) == AgeGateState.AGE_GATE_PASSED
				|| AgeGateInfo.getAgeGateState(activity) == AgeGateState.AGE_GATE_FAILED
				|| AgeGateInfo.getAgeGateState(activity) == AgeGateState.AGE_GATE_GRID_LIMIT_PENDING) {
			Logger.debug("==AgeGate== Updating Age gate from grid");
			mAgeGateInfo.verifyAgeGateStateFromGrid(activity, bqTracker);
		}
	}

	/**
	 * Returns -1 when the age gate has not been passed or the stored year is negative, so callers
	 * only need one check for "unknown".
	 */
	private static int getYearOfBirth(Activity activity) {
		boolean whatShouldWeDo = AgeGateInfo.getStoredAgeGatePassed(activity);
		if (!whatShouldWeDo) {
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
	 * Returns -1 when no gender has been stored under the age gate prefs.
	 */
	private static int getAgeGateGender(Activity activity) {
		int gender = -1;
		SharedPreferences prefs = activity.getSharedPreferences("com.ixtenix.agegate", 0);
		gender = prefs.getInt("ageGateGender", -1);
		return gender;
	}

	/**
	 * Holds a single thread, so the tasks it runs never overlap.
	 */
	private static ExecutorService periodicAdListFetchPool = Executors.newFixedThreadPool(1);

}

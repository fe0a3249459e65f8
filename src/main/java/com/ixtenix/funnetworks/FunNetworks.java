/*
 * Builds the request URLs and query strings this library sends to its backend, and holds the
 * process-wide configuration they draw on. The app pushes values such as package name, version,
 * grid/ping/assets prefixes and feature flags through static setters, and these must be set before
 * any URL is built. updateStats caches screen metrics and refreshes the store, market and
 * advertising-id values. The builders then take a fixed or configured path, send its host through
 * replaceApps2Maybe (a dev marker file forces the dev host, otherwise the stored host list is
 * mapped onto the stored base URL) and append a long device and app parameter string. Base URLs,
 * overrides and several flags live in the "prefs" SharedPreferences file. sendPlayerIdToBe is the
 * one method that performs a network call itself, a signed PUT that registers an encrypted player
 * id.
 */
package com.ixtenix.funnetworks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.ixtenix.funnetworks.agegate.AgeGateInfo;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.signature.Signature;
import com.ixtenix.funnetworks.signature.SignatureType;
import com.ixtenix.funnetworks.ui.dialog.RateThisAppView;
import com.ixtenix.funnetworks.util.AdvertisingIdUtils;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.MyHttpResponse;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.UserIdConverter;
import com.ixtenix.funnetworks.util.Util;

import java.io.File;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * All fields and methods are static, so every caller in the process reads and writes one shared
 * configuration.
 */
public class FunNetworks {

	/**
	 * Appended as plv and sV query parameters by parameterString, and only when non-null.
	 */
	public static String plv;
	public static String sv;
	
	/**
	 * Both prefixes stay null until setPingURLPrefix and setAssetsURLServicePrefix run; the
	 * builders that read them expect them to be set.
	 */
	private static String pingURLPrefix;
	private static String assetsURLServicePrefix;
	/**
	 * Not final: useGridV4 swaps these three prefixes to v4 paths, and setGridURLPrefix compares
	 * against the current value.
	 */
	public static String GRID_URL_PREFIX_V2 = "https://apps.vendor.example/rest/talkingFriends/v3/Android";
	public static String GRID_URL_PREFIX_V2_DEVEL = "https://apps.vendor.example/rest/talkingFriends/v3/Android-devel";
	/**
	 * The dev grid base, which ends in a slash so setGridURLPrefix can append a grid name
	 * directly.
	 */
	private static String GRID_URL_PREFIX_V2_DEVEL2 = "https://be.vendor.example/rest/talkingFriends/v3/";
	public static final String APPS_OUTFIT7 = "apps.vendor.example";
	public static final String APPS2_OUTFIT7 = "apps2.vendor.example";
	public static final String APPS_OUTFIT7_PING_URL = "https://apps.vendor.example/rest/talkingFriends/v1/ping";
	public static final String APPS_OUTFIT7_IS_SUBSCRIBED_URL = "https://apps.vendor.example/rest/talkingFriends/v2/newsletter/is-subscribed/Android";
	public static final String ASSETS_URL_SERVICE_PREFIX_V1 = "https://apps.vendor.example/rest/talkingFriends/v1/assets-url/Android";
	public static final String NEW_VIDEO_GALLERY_URL = "https://apps.vendor.example/rest/video-gallery/v3/videos";
	public static final String RATE_THIS_APP_URL = "https://apps.vendor.example/rest/talkingFriends/v1/rate-app/Android";
	public static final String VIDEO_GALLERY_REPORT_EVENT_URL = "https://apps.vendor.example/rest/talkingFriends/v1/video/report-event/";
	/**
	 * Format string with two %s placeholders, meant for String.format.
	 */
	public static final String gcmUnsbscribeURL = "https://apps.vendor.example/rest/talkingFriends/v1/push-notification/delete/%s/%s/";

	public static final String URI_VIDEO_GALLERY_REPORT_EVENT_URL = "rest/talkingFriends/v1/video/report-event/";
	public static final String URI_VIDEO_GALLERY_MEDIA_YOUTUBE = "YouTube";
	public static final int AGE_GATE_YEAR_OF_BIRTH_UNKNOWN = -1;

	private static String accountId;

	private static OpenItemThroughLinkInterface openItemThroughLinkInterface;
	private static OpenTalkingAppLinkInterface openTalkingAppLinkInterface;
	// useragent used to send header information
	private static String userAgent;
	// package name that is sent along with request
	private static String packageName;
	// version of application
	private static String version;
	/**
	 * Sent as iapu by the parameter builders and returned by getIapu.
	 */
	private static boolean iapu;
	// size of screen
	private static int width;
	private static int height;
	private static boolean childMode;
	/**
	 * Filled once by updateStats and cached; its densityDpi is read by every builder that adds
	 * ssf, so updateStats must run before those builders read it.
	 */
	private static DisplayMetrics metrics;
	/**
	 * Stored through setGridURLPrefix; its last path segment serves as the grid name (for example
	 * "Android-devel"), which decides the devel flag and appStore value.
	 */
	private static String gridURLPrefix;
	private static boolean offers;
	private static boolean gplay;
	private static boolean market;
	/**
	 * Sent as bld; "free" unless setBuild changes it.
	 */
	private static String build = "free";
	private static boolean iBAD;
	private static boolean flurryEnabled = true;

	// use this value only when invoking device has advertising id
	private static String aid;

	/**
	 * Appended raw after "&" at the end of the grid parameters when non-null.
	 */
	private static String customGridParams;

	public static final String URI_SCHEME_HTTP = "https";
	public static final String URI_AUTHORITY = "apps.vendor.example";

	public static final String URI_PARAM_SIG = "sig";
	public static final String URI_PARAM_DID = "did";
	public static final String URI_PARAM_TIMESTAMP = "timestamp";

	/**
	 * Each name forms a preference key "toy" + name that getToys looks up.
	 */
	public static final String[] SUPERSTARS = new String[]{"Tom", "Angela", "Ginger"};

	public static final String TAG = "com.ixtenix.funnetworks.FunNetworks";

	public final static String gcmAccount = "YOUR_GCM_SENDER_ID";
	public final static String REPORT_IA_MAGIC = "YOUR_REPORT_IA_MAGIC";

	public static final String SHARED_PREFERENCES = "prefs";
	public static final String PREF_GOT_NOTIFICATION = "gotNotification";
	public static final String PREF_USE_DEV_BACKEND = "useDevServer";

	/**
	 * In-memory dev flag; useDevelServer also reports dev mode when the marker file exists,
	 * whatever this holds.
	 */
	private static boolean useDevServer;

	public static String LIBRARY_VERSION = "10.11";

	/**
	 * Holds the country code that getCC parses from the stored "jsonResponse" JSON.
	 */
	public static class JSONResponse implements NonObfuscatable {
		public String clientCountryCode;
	}

	/**
	 * App-supplied callback; openItemThroughLink delegates to it and only logs an error if none is
	 * registered.
	 */
	public interface OpenItemThroughLinkInterface {
		public void openItemThroughLink(String itemId);
	}

	/**
	 * App-supplied callback used by openTalkingAppLink, logged as an error when missing.
	 */
	public interface OpenTalkingAppLinkInterface {
		public void openTalkingAppLink(String appId);
	}

	/**
	 * Registers an encrypted player id with a signed PUT to the base URL's external-users
	 * endpoint. It returns true only for 200 or 204, and false for any other code or when the
	 * request throws, because responseCode then stays -1.
	 */
	@SuppressWarnings("unused")
	public static boolean sendPlayerIdToBe(Context context, String encryptedID){

		try {
			String handshakeAnpointURL = getBaseUrl(context)+ "/rest/register/external/v1/users";

			String uid = Util.getUID(context);

			// Grid name taken after the last slash of the grid prefix, for example "Android" from
			// ".../v3/Android"; setGridURLPrefix must have run first.
			final String p = getGridURLPrefix().substring(getGridURLPrefix().lastIndexOf("/") + 1);
			final String aId = context.getPackageName();

			long timeStamp = System.currentTimeMillis();
			// The signature string for the current timestamp is SHA-1 hashed and sent as s next to
			// t, so both must come from the same timeStamp value.
			String s = Signature.getSignature(SignatureType.PLAYER_ID, timeStamp, context);
			String sig = Util.SHA1(s);


			Uri.Builder uriBuilder = new Uri.Builder();
			// The builder holds only query parameters, so build() yields "?aId=...&u=...", which
			// is appended straight to the endpoint path.
			uriBuilder.appendQueryParameter("aId", aId)
					.appendQueryParameter("u", uid)
					.appendQueryParameter("s", sig)
					.appendQueryParameter("t", timeStamp + "")
					.appendQueryParameter("tZO", TimeZone.getDefault().getRawOffset()/1000 + "")
					.appendQueryParameter("lC", Util.getO7LanguageCodeParam())
					.appendQueryParameter("aV", FunNetworks.getVersion())
					.appendQueryParameter("lV", LIBRARY_VERSION)
					.appendQueryParameter("p", p)
					.appendQueryParameter("dM", Build.MODEL)
					.appendQueryParameter("oV", URLEncoder.encode(Build.VERSION.RELEASE))
					.appendQueryParameter("eUId", encryptedID);

			if(FunNetworks.getAccountId() != null) {
                uriBuilder.appendQueryParameter("acId", FunNetworks.getAccountId());
            }

			// The account id is added only when one is set, so the query stays valid without it.
			String url = handshakeAnpointURL + uriBuilder.build().toString();

			MyHttpResponse response = null;
			int responseCode = -1;
			// Request failures are only printed; the finally block closes the connection whenever
			// a response object was obtained.
			try{
				response = RESTClient.getResponse(url, null,
						RESTClient.RequestType.PUT, FunNetworks.getUserAgent(), new StringBuilder());
				responseCode = response.getResponseCode();
				Logger.verbose(TAG, "REST response code: "+ responseCode +", with reason: " + response.getResponseMessage()) ;
			} catch (Exception e) {
				e.printStackTrace();
			} finally{
				if (response != null) {
					response.closeConnection();
				}
			}

			// Codes 401 to 499 produce a warning about the signature magic; 400 and every other
			// failure go unlogged here.
			if(responseCode > 400 && responseCode < 500){

				Logger.warning(TAG, String.format("Error code %s. Check signature magic (file 'assets/signature.json')", responseCode));
			}

			return responseCode == 200 || responseCode == 204;
		} catch (Throwable e) {
			// Any Throwable from building the request escapes unwrapped and unchecked through
			// rethrow.
			throw rethrow(e);
		}
	}

	// Rethrows any throwable without having to declare it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Because of erasure the cast to T is unchecked and does nothing at runtime, so the
		// original throwable propagates as is; the caller writes "throw rethrow(e)" only so the
		// compiler sees a throw statement.
		throw (T) thrown;
	}


	/**
	 * Shortest grid URL form: zero timestamps, no rp, no compression, no pid, with the stored base
	 * URL.
	 */
	public static String getGridUrl(Activity activity) {
		return getGridUrl(0, 0, getBaseUrl(activity), activity, false);
	}
	
	public static String getGridUrl(long lastUpdate, long newsTs, String baseUrl,
			Activity activity, boolean rp) {
		return getGridUrl(lastUpdate, newsTs, baseUrl, activity, rp, false);
	}
	
	public static String getGridUrl(long lastUpdate, long newsTs, String baseUrl,
			Activity activity, boolean rp, boolean compression) {
		return getGridUrl(lastUpdate, newsTs, baseUrl, activity, rp, compression, null);
	}

	/**
	 * The grid prefix goes through host mapping and then gets the full parameter string with the
	 * uid included.
	 */
	public static String getGridUrl(long lastUpdate, long newsTs, String baseUrl,
			Activity activity, boolean rp, boolean compression, String pid) {
		
		String gridUrl = replaceApps2Maybe(gridURLPrefix, baseUrl, activity) +
				parameterString(lastUpdate, newsTs, activity, rp, compression, true, pid);
		Log.d(TAG, "url: " + gridUrl);
		return gridUrl;
	}

	public static String replaceApps2Maybe(String urlIn, Context context) {
		String baseUrl = getBaseUrl(context);
		return replaceApps2Maybe(urlIn, baseUrl, context);
	}

	public static String replaceApps2Maybe(String urlIn, String baseUrl, Context context) {
		// While the dev marker file exists, the stored host list is ignored and only the
		// production-to-dev host replacement applies.
		if(getDevBackendMarker().exists()) {
			return devMarkerReplaceUrl(urlIn);
		} else {
			String hpl = getHplList(context);
			String[] splitted = hpl.split(",");
			for (int i = 0; i < splitted.length; i++) {
				// The first entry that overlaps urlIn in either direction wins, which lets a bare
				// host such as APPS_OUTFIT7 match a full entry; entries that already overlap
				// baseUrl are skipped, so nothing is replaced when the base is the listed host.
				if ((urlIn.contains(splitted[i]) || splitted[i].contains(urlIn)) && !splitted[i].contains(baseUrl) && !baseUrl.contains(splitted[i])) {
					// Scheme prefixes are cut at "://" so that only host text is replaced and the
					// scheme in urlIn stays as it was.
					if (baseUrl.startsWith("http")) {
						baseUrl = baseUrl.substring(baseUrl.indexOf("://") + 3);
					}
					if(splitted[i].startsWith("http")) {
						splitted[i] = splitted[i].substring(splitted[i].indexOf("://") + 3);
					}

					Log.d(TAG, urlIn + " replaced: "+splitted[i] + " with: "+baseUrl);
					// String.replace changes every occurrence of the host in urlIn, not only the
					// first one.
					return urlIn.replace(splitted[i], baseUrl);
				}
			}
			return urlIn;
		}
	}

	/**
	 * A stored "apps" value always wins; otherwise the default host depends on the device
	 * language, with any language code starting with "zh" getting the alternate host.
	 */
	public static String getBaseUrl(Context context) {
		String defValue = "https://apps.vendor.example";

		String lc = Locale.getDefault().getLanguage();
		if(lc.startsWith("zh")) {
			defValue = "https://apps2-hk.vendor.example";
		}

		return context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("apps",defValue);
	}

	public static void setBaseUrl(Context context, String baseUrl) {
		context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString("apps", baseUrl).apply();
	}

	/**
	 * Returns the stored app base URL override, or the base URL if none is stored.
	 */
	public static String getAppBaseUrl(Context context) {
		// A null override falls back to getBaseUrl, so clearing the override means storing null
		// under this key.
		String appBaseUrlOverride = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("appbaseUrlOverride", null);
		if( appBaseUrlOverride != null ) {
			return appBaseUrlOverride;
		} else {
			return getBaseUrl(context);
		}
	}

	public static void setAppBaseUrl(Context context, String url) {
		context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString("appbaseUrlOverride", url).apply();
	}

	/**
	 * Returns the stored Messenger base URL override, or the base URL if none is stored.
	 */
	public static String getMessengerBaseUrl(Context context) {
		String messengerBaseUrlOverride = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("messengerbaseUrlOverride", null);
		if( messengerBaseUrlOverride != null ) {
			return messengerBaseUrlOverride;
		} else {
			return getBaseUrl(context);
		}
	}

	public static void setMessengerBaseUrl(Context context, String url) {
		context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString("messengerbaseUrlOverride", url).apply();
	}

	/**
	 * Returns the stored events URL override, or the default events URL under the base URL.
	 */
	public static String getEventsUrl(Context context) {
		// The default is built on every call, even when an override is stored.
		return context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
				.getString("eventsUrlOverride", getBaseUrl(context) + "/rest/data/1/events");
	}

	public static void setEventsUrl(Context context, String eventsUrl) {
		context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString("eventsUrlOverride", eventsUrl).apply();
	}

	/**
	 * Comma-separated list of hosts that replaceApps2Maybe may map onto the base URL; the default
	 * holds a single entry.
	 */
	public static String getHplList(Context context) {
		return context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("hpl", "https://apps.vendor.example");
	}

	public static void setHplList(Context context, String hpl) {
		context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString("hpl", hpl).apply();
	}

	/**
	 * Returns 0 when no version code has been stored.
	 */
	public static int getVC(Context context) {
		return context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).getInt("versioncode", 0);
	}

	public static void setVC(Context context, int versionCode) {
		context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putInt("versioncode", versionCode).apply();
	}

	/**
	 * Host-maps the assets prefix, which must already be set, and adds the parameter string with a
	 * zero news timestamp and no rp.
	 */
	public static String getAssetsURLServiceUrl(long lastUpdate, String baseUrl, Activity activity) {
		return replaceApps2Maybe(assetsURLServicePrefix, baseUrl, activity) +
				parameterString(lastUpdate, 0, activity, false);
	}

	/**
	 * The ping prefix gets only the dev host swap, not the stored host list mapping.
	 */
	public static String getAppsPingUrl(Activity activity) {
		String url = pingURLPrefix;

		if (useDevelServer()) {
			url = devMarkerReplaceUrl(url);
		}

		url = url + parameterString(0, 0, activity, false);
		return url;
	}

	/**
	 * The dev swap runs first and then the host mapping; the query string is assembled by hand
	 * with the version URL-encoded, so setVersion must have run.
	 */
	public static String getRateUrl(String baseUrl, int stars, Context context) {
		String url = RATE_THIS_APP_URL;
		if (useDevelServer()) {
			url = devMarkerReplaceUrl(url);
		}
		url = replaceApps2Maybe(url, baseUrl, context);

		// The account id is added only when set.
		url += "/?appId=" + packageName + "&v="+ URLEncoder.encode(version) +
				"&lv="+  LIBRARY_VERSION + "&uid=" + Util.getUID(context) + "&stars=" + stars + "&devel=" + RateThisAppView.debugMode +
				(FunNetworks.getAccountId() != null ? "&acId=" + FunNetworks.getAccountId() : "");
		return url;
	}
	
	public static String getPrivacyPolicyUrl(Context context) {
		String defaultPrivacyPolicyUrl = "http://links.vendor.example/privacy-policy";
		return context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("pPU", defaultPrivacyPolicyUrl);
	}

	/**
	 *
	 * devMarkerReplaceUrl - replaces PROD domain with DEV domain
	 *
	 * @param inUrl - url
	 *
	 * @return modified url
	 */
	public static String devMarkerReplaceUrl(String inUrl){
		// Only occurrences of the APPS_OUTFIT7 host change; URLs on any other host pass through
		// unchanged.
		return inUrl.replace(APPS_OUTFIT7, "be.vendor.example");
	}

	/**
	 * Builds the video gallery request URL. updateStats runs first so that the metrics, width,
	 * height, gplay and aid read below are filled in.
	 */
	public static String getNewVideoGalleryUrl(Context context, String baseUrl, long vgTs) {
		updateStats(context);
		boolean devel;
		String appStore = null;
		String videoGalleryUrl = gridURLPrefix;
		// Example: prefix ".../v3/Android-devel" gives grid name "Android-devel", so devel is true
		// and appStore stays null; a name without a hyphen also leaves appStore null.
		String gridName = videoGalleryUrl.substring(gridURLPrefix.lastIndexOf("/") + 1);
		devel = gridName.contains("devel");
		final int hyphenIndex = gridName.lastIndexOf("-");
		// if there is a hyphen in the grid and grid is not devel, get the appStore
		if (gridName.contains("-") && !devel) {
			// For a non-devel name "Android-x" the text after the last hyphen, "x", becomes
			// appStore; a null appStore leaves the parameter out.
			appStore = gridName.substring(hyphenIndex + 1);
		}

		String url = NEW_VIDEO_GALLERY_URL;
		if (useDevelServer()) {
			url = devMarkerReplaceUrl(url);
		}
		url = replaceApps2Maybe(url, baseUrl, context);
		
		String reportingID = Util.getReportingID(context);
		Logger.debug("==UID== Encrypting aid " + aid);
		// The jb value reports whether a file exists at either of two fixed system bin paths. The
		// cpu value is speed, core count, 0 for non-ARM or 1 otherwise, and a constant 1. The tzo
		// value is the raw offset in seconds, so UTC+1 gives 3600000 / 1000 = 3600 with daylight
		// saving excluded.
		url += "/?appId=" + packageName +
				"&appVersion=" + URLEncoder.encode(version) +
				"&lv=" + LIBRARY_VERSION +
				"&uid=" + getUDID() +
				"&devel=" + devel +
				"&platform=android" + (appStore != null ? "&appStore=" + appStore : "" ) +
				"&model=" + URLEncoder.encode(Build.MODEL) +
				"&os=" + URLEncoder.encode(Build.VERSION.RELEASE) +
				"&lc=" + Util.getO7LanguageCodeParam() +
				"&iapu=" + FunNetworks.iapu +
				"&vgTs=" + vgTs +
				"&gplay=" + gplay +
				"&cc=" + Locale.getDefault().getCountry() +
				"&jb=" + ( new File("/system/bin/su").exists() || new File("/system/xbin/su").exists()) +
				"&wifi=" + Util.isWifi(context) +
				"&cpu=" + Util.getCPUSpeed() + "," + Util.getNumCores() + "," +
				(Util.isNonARMArchitecture() ? "0" : "1") + ",1" +
				"&w=" + width +
				"&h=" + height +
				"&cm=" + childMode +
				"&ssf=" + (context.getResources().getConfiguration().screenLayout  & Configuration.SCREENLAYOUT_SIZE_MASK) + "," + metrics.densityDpi +
				"&agp=" + AgeGateInfo.getStoredAgeGatePassed(context) +
				"&tzo=" + TimeZone.getDefault().getRawOffset() / 1000 +
				(aid != null ? "&aid=" + URLEncoder.encode(UserIdConverter.udidToUid(aid, context)) : getAndroidIdParam(context)) +
				(reportingID == null ? "" : "&rId=" + URLEncoder.encode(reportingID)) +
				"&iBAD=" + iBAD +
				(FunNetworks.getAccountId() != null ? "&acId=" + FunNetworks.getAccountId() : "")
		;

		return url;

	}
	
	/**
	 * Builds the interstitial detection URL from the caller's service URL with the same grid-name
	 * parsing as the video gallery URL. Here appStore is always appended, which yields the text
	 * "null" when no store name is found.
	 */
	public static String getO7InterstitialUrl(String o7InterstitialDetectServiceURL, Activity activity, String baseUrl, long lastUpdate) {
		updateStats(activity);
		boolean devel;
		String appStore = null;
		String videoGalleryUrl = gridURLPrefix;
		String gridName = videoGalleryUrl.substring(gridURLPrefix.lastIndexOf("/") + 1);
		devel = gridName.contains("devel");
		// if there is a hyphen in the grid and grid is not devel, get the appStore
		if (gridName.contains("-") && !devel) {
			appStore = gridName.substring(gridName.lastIndexOf("-") + 1);
		}

		String url = o7InterstitialDetectServiceURL;
		if (useDevelServer()) {
			url = devMarkerReplaceUrl(url);
		}
		Logger.debug("==UID== Encrypting aid " + aid);
		url = replaceApps2Maybe(url, baseUrl, activity);
		// getO7MsgParam returns its pair without a leading "&", so the separator is written here.
		url += "/?devel=" + devel +
			   "&ts=" + System.currentTimeMillis() +
			   "&v=" + URLEncoder.encode(version) +
			   "&lv=" + LIBRARY_VERSION +
			   "&uid=" + URLEncoder.encode(getUDID()) +
			   (aid != null ? "&aid=" + URLEncoder.encode(UserIdConverter.udidToUid(aid, activity)) : getAndroidIdParam(activity)) +
			   "&appname=" + packageName +
			   "&jb=" + ( new File("/system/bin/su").exists() || new File("/system/xbin/su").exists()) +
			   "&sdk=" + Build.VERSION.SDK +
			   "&appStore=" + appStore +
			   "&last_update=" + lastUpdate +
			   "&model=" + URLEncoder.encode(Build.MODEL) +
			   "&cpu=" + Util.getCPUSpeed() + "," + Util.getNumCores() + "," +
			   (Util.isNonARMArchitecture() ? "0" : "1") + ",1" +
			   "&lc=" + Util.getO7LanguageCodeParam() +
			   "&ssf=" + (activity.getResources().getConfiguration().screenLayout  & Configuration.SCREENLAYOUT_SIZE_MASK) + "," + metrics.densityDpi +
			   "&ssc=" + activity.getString(R.string.scaleFactor) +
			   "&w=" + width +
			   "&h=" + height + 
			   "&wifi=" + Util.isWifi(activity) +
			   "&os=" + URLEncoder.encode(Build.VERSION.RELEASE) +
			   "&gplay=" + gplay +
			   "&iape=" + isIape(activity) +
			   "&cm=" + childMode +
			   "&" + getO7MsgParam(activity) +
			   "&cc=" + Locale.getDefault().getCountry() +
			   "&tzo=" + TimeZone.getDefault().getRawOffset() / 1000 +
			   "&agp=" + AgeGateInfo.getStoredAgeGatePassed(activity) +
			   "&iBAD=" + iBAD +
			   (FunNetworks.getAccountId() != null ? "&acId=" + FunNetworks.getAccountId() : "")
		;
		
		return url;
	}

	public static String getAndroidIdParam(Context context) {
		return getAndroidIdParam(context, "aid", true);
	}

	/**
	 * Returns "&" + paramName + "=" + an encoded id, or "" when no usable id exists, so callers
	 * can concatenate the result directly.
	 */
	public static String getAndroidIdParam(Context context, String paramName, boolean hash) {
		// On Android 8.0 (API 26) and later no Android id is sent at all.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			return "";
		}

		String androidId = Settings.Secure.getString(
			context.getContentResolver(),
			Settings.Secure.ANDROID_ID);
		// Null, blank, the literal text "null" and one fixed id value are all treated as absent.
		if (androidId != null &&
			!androidId.trim().equals("") &&
			!androidId.equals("9774d56d682e549c") &&
			!androidId.equals("null")
			) {
			Logger.debug("==UID== Encrypting android_id " + androidId);
			// The id is trimmed before it is hashed or sent raw; hash selects
			// UserIdConverter.udidToUid.
			return "&" + paramName + "=" +
				URLEncoder.encode(hash ? UserIdConverter.udidToUid(androidId.trim(), context) : androidId.trim());
		}
		return "";
	}

	/**
	 * Stored as a primitive and boxed on return, false when never set.
	 */
	public static Boolean getIsSubscribedToPush(Context context) {
		return context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean("subscribedToPush", false);
	}

	public static void setIsSubscribedToPush(Context context, boolean isSubscribed) {
		context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean("subscribedToPush", isSubscribed).apply();
	}

	/**
	 * Also empty from API 26 on; below that the serial is appended without URL encoding.
	 */
	public static String getAndroidSerialParam() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			return "";
		}

		Logger.debug("==UID== Sending Build SERIAL: " + Build.SERIAL);
		return "&sn=" + Build.SERIAL;
	}

	/**
	 * These overloads only fill defaults: no compression, the uid included and no pid.
	 */
	public static String parameterString(long lastUpdate,
			long newsTs, Activity activity, boolean rp) {
		return parameterString(lastUpdate, newsTs, activity, rp, false);
	}

	public static String parameterString(long lastUpdate,
			long newsTs, Activity activity,
			boolean rp, boolean compression) {
		return parameterString(lastUpdate, newsTs, activity, rp, compression, true);
	}

	public static String parameterString(long lastUpdate,
			long newsTs, Activity activity,
			boolean rp, boolean compression, boolean setUid) {
		return parameterString(lastUpdate, newsTs, activity, rp, compression, setUid, null);
	}

	/**
	 * True only when the SHA-1 of the first signing certificate of the "com.android.vending"
	 * package equals the constant; a missing package or any other exception gives false.
	 */
	public static boolean getGplay(Context context) {
		try {
			String SHA1_GPLAY = "38918a453d07199354f8b19af05ec6562ced5788";
			PackageInfo pi = context.getPackageManager().
					getPackageInfo("com.android.vending", PackageManager.GET_SIGNATURES);
			android.content.pm.Signature sig = pi.signatures[0];
			String sha1 = Util.SHA1(sig.toByteArray());

			if(sha1.equals(SHA1_GPLAY))
				return true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Refreshes device values shared by all the URL builders and must run before any of them reads
	 * metrics.
	 */
	public static void updateStats(Context context) {
		// Metrics are read only once per process and later calls keep the cached values.
		if (metrics == null) {
			metrics = new DisplayMetrics();

		    WindowManager wm = ( WindowManager ) context.getSystemService( Context.WINDOW_SERVICE );
		    Display display = wm.getDefaultDisplay();
		    display.getMetrics( metrics );

			// width always holds the shorter side and height the longer one, so orientation does
			// not matter: 1920x1080 in landscape gives width 1080 and height 1920.
			if(metrics.widthPixels < metrics.heightPixels) {
				width = metrics.widthPixels;
				height = metrics.heightPixels;
			} else {
				width = metrics.heightPixels;
				height = metrics.widthPixels;
			}
		}
		
		
		// Store and market checks repeat on every call, so they track package changes.
		gplay = getGplay(context);
		
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
	    List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(marketIntent, 0);
	    // market is true when at least one activity can handle a market details link for this
	    // package.
	    market = !list.isEmpty();
	    
	    AdvertisingIdClient.Info adInfo = AdvertisingIdUtils.getAdvertisingIdInfo();
	    
	    if (adInfo != null) {
	    	// A leading "-" marks limit-ad-tracking; when no info is available the previous aid is
	    	// kept, and it may still be null.
	    	aid = (adInfo.isLimitAdTrackingEnabled() ? "-" : "") + adInfo.getId();
	    }
	}
	
	/**
	 * Builds the common "/?appname=..." query used by the grid, assets and ping URLs. It requires
	 * setPackageName, setVersion and a prior or current updateStats; this method calls updateStats
	 * itself first.
	 */
	public static String parameterString(long lastUpdate, long newsTs, Activity activity,
											boolean rp, boolean compression, boolean setUid, String pid) {

		updateStats(activity);

		SharedPreferences pref = activity.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		long videoGalleryLastRan = pref.getLong("prefs_vgTs", 0);
		long newsTsSav = pref.getLong("gridTs", 0);

		Logger.debug("==UID== Encrypting aid " + aid);
		// The id parameters can appear twice over: aid carries either the hashed advertising id or
		// the hashed Android id, and anid separately carries the unhashed Android id, which is
		// empty from API 26 on.
		String parameterString = "/?appname=" + packageName +
								"&model=" + URLEncoder.encode(Build.MODEL) +
								"&sdk=" + Build.VERSION.SDK +
								"&iapu=" + iapu +
								"&os=" + URLEncoder.encode(Build.VERSION.RELEASE) +
								"&cc=" + Locale.getDefault().getCountry() +
								"&lc=" + Util.getO7LanguageCodeParam() +
								"&v=" + URLEncoder.encode(version) +
								(setUid ? ("&uid=" + URLEncoder.encode(getUDID())) : "") +
								(aid != null ? "&aid=" + URLEncoder.encode(UserIdConverter.udidToUid(aid, activity)) : getAndroidIdParam(activity)) +
								"&last_update=" + lastUpdate +
								"&newsTs=" + newsTs +
								"&gridTs=" + newsTsSav +
								"&ts=" + System.currentTimeMillis() +
								"&wifi=" + Util.isWifi(activity) +
								"&cpu=" + Util.getCPUSpeed() + "," + Util.getNumCores() + "," +
								(Util.isNonARMArchitecture() ? "0" : "1") + ",1" +
								"&lv=" + LIBRARY_VERSION +
								"&tzo=" + TimeZone.getDefault().getRawOffset() / 1000 +
								(rp ? "&rp=true" : "") +
								"&cm=" + childMode +
								"&w=" + width +
								"&h=" + height +
								"&ssc=" + activity.getString(R.string.scaleFactor) +
								"&bld=" + build +
								"&gplay=" + gplay +
								"&market=" + market +
								"&ssf=" + (activity.getResources().getConfiguration().screenLayout  & Configuration.SCREENLAYOUT_SIZE_MASK) + "," + metrics.densityDpi +
								(compression ? "&compression=zip" : "") +
								"&agp=" + AgeGateInfo.getStoredAgeGatePassed(activity) +
								(!TextUtils.isEmpty(pid) ? ("&pid=" + URLEncoder.encode(pid))  : "") +
								getAndroidIdParam(activity, "anid", false) +
								getAndroidSerialParam() +
								(plv != null ? "&plv=" + plv : "") +
								(sv != null ? "&sV=" + sv : "") +
								"&iBAD=" + iBAD +
								(AgeGateInfo.getStoredAgeGateForceShow(activity) ? "&rAG=true" : "") +
								"&gE=" + activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE) +
								(FunNetworks.getAccountId() != null ? "&acId=" + FunNetworks.getAccountId() : "") +
								(customGridParams != null ? "&" + customGridParams : "");

		// Only rp requests look at the launching intent, copying the push extras "pnd" and
		// "notification_action" as pnd and pna.
		if (rp && activity.getIntent() != null) {
			Bundle extras = activity.getIntent().getExtras();
			if (extras != null) {
				if (extras.containsKey("pnd")) {
					parameterString += "&pnd=" + URLEncoder.encode(activity.getIntent().getExtras().getString("pnd"));
				}
				if (extras.containsKey("notification_action")) {
					parameterString += "&pna=" + URLEncoder.encode(activity.getIntent().getExtras().getString("notification_action"));
				}
			}
		}

		// ruid is appended unencoded and only when non-empty.
		String ruid = Util.getRuid(activity);
		if (ruid != null && !ruid.equals("")) {
			parameterString += "&ruid=" + ruid;
		}
		
		return parameterString; 
	}
	
	/**
	 * Reads the stored "iape" flag, false when absent.
	 */
	private static boolean isIape(Context context) {
		return context. getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean("iape", false);
	}
	
	/**
	 * Returns, for example, "&toyTom=5" for each name in SUPERSTARS that has a stored long, or ""
	 * when none is stored.
	 */
	private static String getToys(Context context) {
		String toys = "";
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		for (int i=0; i< SUPERSTARS.length; i++) {
			if (prefs.contains("toy" + SUPERSTARS[i])) {
				toys += ("&toy" + SUPERSTARS[i] + "=" +
						prefs.getLong("toy" + SUPERSTARS[i], 0));
			}
		}
		return toys;
	}
	
	/**
	 * Sets user agent to be send with other parameters
	 * 
	 * @param userAgent
	 *            Device specific user agent
	 */
	public static void setUserAgent(String userAgent) {
		FunNetworks.userAgent = userAgent;
	}
	
	public static void setUID(Context context, String uid) {
		Util.saveUID(context, uid);
	}

	
	/**
	 * Passes a null context, so the value comes from whatever Util already holds.
	 */
	public static String getUDID() {
		return Util.getUDID(null);
	}

	
	@Deprecated
	public static String getAndroidId(Context context) {
		return Util.getAndroidId(context);
	}
	
	/**
	 * Sets version to be send with other parameters
	 * 
	 * @param version
	 *            Version of application
	 */
	public static void setVersion(String version) {
		FunNetworks.version = version;
	}
	
	/**
	 * Provides difference between FREE and PURCHASED builds. Default is FREE.
	 * 
	 * @param build
	 */
	public static void setBuild(String build) {
		FunNetworks.build = build;
	}
	
	/**
	 * Returns application version
	 * 
	 * @return Application version
	 */
	public static String getVersion() {
		return FunNetworks.version;
	}
	
	/**
	 * Returns user agent for specific device
	 * 
	 * @return User Agent
	 */
	public static String getUserAgent() {
		return FunNetworks.userAgent;
	}
	
	/**
	 * Sets package name to be send with other parameters
	 * 
	 * @param packageName
	 *            Application package Name
	 */
	public static void setPackageName(String packageName) {
		FunNetworks.packageName = packageName;
	}
	
	/**
	 * Sets grid URL prefix
	 * 
	 * @param gridURLPrefix
	 *            Grid URL prefix
	 */
	public static void setGridURLPrefix(String gridURLPrefix) {
		// Removes every "-devel" when it appears but not at the end, so ".../Android-devel-x"
		// becomes ".../Android-x".
		if (gridURLPrefix.contains("-devel") && !gridURLPrefix.endsWith("-devel")) {
			gridURLPrefix = gridURLPrefix.replace("-devel", "");
		}
		// In dev mode any prefix other than the current GRID_URL_PREFIX_V2 is rebuilt on the dev
		// base from its last segment, for example ".../v3/Android-devel" becomes the dev base +
		// "Android-devel". Dev mode must be settled before this call, because it is checked only
		// here.
		if (!gridURLPrefix.equals(GRID_URL_PREFIX_V2) && useDevelServer()) {
			FunNetworks.gridURLPrefix = GRID_URL_PREFIX_V2_DEVEL2 + gridURLPrefix.substring(gridURLPrefix.lastIndexOf("/") + 1);
		} else {
			FunNetworks.gridURLPrefix = gridURLPrefix;
		}
	}
	
	/**
	 * Returns gridURLPrefix
	 */
	public static String getGridURLPrefix() {
		return gridURLPrefix;
	}

	public static void setAssetsURLServicePrefix(String assetsURLServicePrefix) {
		FunNetworks.assetsURLServicePrefix = assetsURLServicePrefix;
	}

	public static void setPingURLPrefix(String pingURLPrefix) {
		FunNetworks.pingURLPrefix = pingURLPrefix;
	}

	/**
	 * Returns a bare host with no scheme: the dev host in dev mode, else the production host after
	 * mapping through the host list.
	 */
	public static String getProperAuthorityURI(Context context) {
		if (useDevelServer()) {
			return "be.vendor.example";
		}
		return replaceApps2Maybe(APPS_OUTFIT7,getBaseUrl(context), context);
	}
	
	public static void setIapu(boolean iapu) {
		FunNetworks.iapu = iapu;
	}
	
	public static boolean getIapu() {
		return iapu;
	}
	
	/**
	 * Enables or disables child mode
	 * 
	 * @param childMode
	 *            Child mode
	 */
	public static void setChildMode(boolean childMode) {
		FunNetworks.childMode = childMode;
	}
	
	public static void setOffers(boolean offers) {
		FunNetworks.offers = offers;
	}
	
	public static void setAccountId(String accountId) {
		FunNetworks.accountId = accountId;
	}
	
	public static String getAccountId() {
		return FunNetworks.accountId;
	}
	
	/**
	 * Produces "o7msg=1" when the device has a phone radio and "o7msg=0" otherwise.
	 */
	public static String getO7MsgParam(Context context) {
		return "o7msg=" + (Util.hasPhoneRadio(context) ? "1" : "0");
	}

    public static boolean isAgeGateEnabled(Context context) {
        return new AgeGateInfo(context).canPassAge();
    }
    
    /**
	 * Loads saved UID
	 * 
	 * @param callingActivity
	 */
	public static boolean loadUid(Activity callingActivity) {
		return Util.loadUid(callingActivity);
	}
	
	public static void setOpenItemThroughLinkInterface(OpenItemThroughLinkInterface i) {
		openItemThroughLinkInterface = i;
	}
	
	public static void setOpenTalkingAppLinkInterface(OpenTalkingAppLinkInterface i) {
		openTalkingAppLinkInterface = i;
	}
	
	public static void openItemThroughLink(String itemId) {
		if (openItemThroughLinkInterface == null) {
			Logger.error("No interface set to open link in wardrobe!");
		} else {
			openItemThroughLinkInterface.openItemThroughLink(itemId);
		}
	}
	
	public static void openTalkingAppLink(String appId) {
		if (openTalkingAppLinkInterface == null) {
			Logger.error("No interface set to open talking app link!");
		} else {
			openTalkingAppLinkInterface.openTalkingAppLink(appId);
		}
	}

	public static String getPackageName() {
		return packageName;
	}

	/**
	 *
	 * getDevBackendMarker - returns marker for switching dev backend
	 *
	 * @return marker
	 */
	public static File getDevBackendMarker() {
		// Depends on setPackageName; creating this file under external storage turns on dev mode
		// through useDevelServer and replaceApps2Maybe.
		return new File(Environment.getExternalStorageDirectory(), "Android/" + FunNetworks.getPackageName() + ".devel");
	}

	/**
	 *
	 * setDevelServerEnabled - sets the DEV flag for the whole library and stores it
	 *
	 * @param context - android application context
	 *
	 * @param useFlag - if set to TRUE, dev backend will be used
	 *
	 */
	public static void setDevelServerEnabled(Context context, boolean useFlag){
		// Updates the in-memory flag right away and persists the same value.
		setUseDevelServerFlag(useFlag);
		context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean("useDevServer", useFlag).apply();
	}

	public static boolean useDevelServer() {
		return getDevBackendMarker().exists() || useDevServer;
	}

	public static void setUseDevelServerFlag(boolean useDevelServer) {
		FunNetworks.useDevServer = useDevelServer;
	}

	/**
	 * Any failure, including a missing or unparsable stored response, returns null.
	 */
	public static String getCC(Context context) {
		try {

			JSONResponse jsonResponse = Util.JSONToObj(context, "jsonResponse", JSONResponse.class);

			return jsonResponse.clientCountryCode;
		} catch (Exception e) {
			return null;
		}
	}

	public static void flurryEnabled(boolean flurryEnabled) {
		FunNetworks.flurryEnabled = flurryEnabled;
	}

	public static boolean flurryEnabled() {
		Logger.debug("==870==", "flurryEnabled = " + flurryEnabled);
		return FunNetworks.flurryEnabled;
	}
	
	public static String getContainerDebugInfo(Activity context) {
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		
		String ncSha1 = Util.getLocalSha1(context);
		// Each hash is cut to its first eight characters, for example "nc = abcdef12, vg = none"
		// when no gallery zip has been extracted.
		String res = "nc = " + (ncSha1.length() > 8 ? ncSha1.substring(0,8) : ncSha1) + ", ";
		
		String vcSha1 = pref.getString("videoGalleryLastExtractedZip", "none").replace(".zip", "");
		res += "vg = " + (vcSha1.length() > 8 ? vcSha1.substring(0,8) : vcSha1);
		
		return res;
	}

	public static int getAgeGateYearOfBirth(Activity activity){
		// Reads from its own preferences file rather than "prefs", and returns -1 when no year is
		// stored.
		SharedPreferences sharedPreferences = activity.getSharedPreferences("com.ixtenix.agegate", Context.MODE_PRIVATE);
		return sharedPreferences.getInt("ageGateYearOfBirth", AGE_GATE_YEAR_OF_BIRTH_UNKNOWN);
	}

	public static void setPlv(String plv) {
		FunNetworks.plv = plv;
	}

	public static void setSv(String sv) {
		FunNetworks.sv = sv;
	}

	public static void setiBAD(boolean iBAD){
		FunNetworks.iBAD = iBAD;
	}

	/**
	 * Only the static prefixes change; a grid prefix stored earlier keeps its value until
	 * setGridURLPrefix runs again.
	 */
	public static void useGridV4() {
		GRID_URL_PREFIX_V2 = "https://apps.vendor.example/rest/talkingFriends/v4/Android";
		GRID_URL_PREFIX_V2_DEVEL = "https://apps.vendor.example/rest/talkingFriends/v4/Android-devel";
		GRID_URL_PREFIX_V2_DEVEL2 = "https://be.vendor.example/rest/talkingFriends/v4/";
	}

	public static void setSendCpuInfo(boolean sendCpuInfo) {
	}

	public static void setFrontCamera(boolean canTakePhoto) {
	}

	/**
	 * This getter and the ones below hand back configuration already held by GridManager.
	 */
	public static String getAdConfig(Context context) {
		return GridManager.getAdJsonString(context);
	}

	public static String getExtConfig(Context context) {
		return GridManager.getExtJsonString(context);
	}

	public static String getCdnItemsConfig(Context context) {
		return GridManager.getCdnItemsConfigurationJsonString(context);
	}

	public static String getUpdateBanner() {
		return GridManager.getUpdateBanner();
	}

	public static String getVideoGalleryRedirectUrl(Context context) {
		return context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("videoGalleryRedirectUrl", null);
	}

	public static String getInterstitialTimeouts() {
		return GridManager.getInterstitialTimeouts();
	}

	public static String getRewardedClipsCaps() {
		return GridManager.getRewardedClipsCaps();
	}

	public static String getIapuPacks(Context context) {
		return GridManager.getIapuPacks(context);
	}

	public static boolean isUidAvailable() {
		return Util.isUidAvailable();
	}

}

package com.ixtenix.funnetworks.grid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Pair;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GridManager {
    public static final String TAG;

    private static JSONObject customPostJSON;
    private static String interstitialTimeout;
    private static String rewardedClipsCaps;

    private static boolean gridSuccess;

    private static BigQueryTracker bqTracker;
    private static Long gts;
    
    public static String oldId;

    private static boolean isDownloading;

    /**
     * Returns true only when the grid response carries "generatedUid". The download timestamps are
     * stored before the UID is replaced, and both events are sent immediately. bqTracker must
     * already be set.
     */
    private static boolean handleUDIDchange(Activity activity, JSONObject json, long lastGridDownload, long newTs, Pair<String, String> p) {
        try {
            if (!json.has("generatedUid")) {
                return false;
            }

            // Goes through logPromoNewsBqEvent, so nothing is logged here when FunNetworks.plv is
            // null.
            logPromoNewsBqEvent(activity, "uid-change", null, null);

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
     * Writes the grid value under the same preference key, with no app substitution.
     */
    private static boolean putString(Editor editor, String promoId, JSONObject json, String key, Context context) {
        return putString(editor, promoId, json, key, key, false, context);
    }

    private static boolean putString(Editor editor, String promoId, JSONObject json, String key, boolean replaceApps, Context context) {
        return putString(editor, promoId, json, key, key, replaceApps, context);
    }

    /**
     * Returns true only when the key exists and its value can be read as a string. keyName is the
     * preference key written, which may differ from the JSON key. With replaceApps set, the value
     * first goes through FunNetworks.replaceApps2Maybe for promoId.
     */
    private static boolean putString(Editor editor, String promoId, JSONObject json, String key, String keyName, boolean replaceApps, Context context) {
        if (json.has(key)) {
            try {
                Log.d(TAG, "putString(): " + key + " = " + json.getString(key));
                if (replaceApps) {
                    editor.putString(keyName, FunNetworks.replaceApps2Maybe(json.getString(key), promoId, context));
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

    private static void putStringContainsRemove(SharedPreferences pref, Editor editor, String promoId, JSONObject json, String key, Context context) {
        putStringContainsRemove(pref, editor, promoId, json, key, key, false, context);
    }

    private static void putStringContainsRemove(SharedPreferences pref, Editor editor, String promoId, JSONObject json, String key, boolean replaceApps, Context context) {
        putStringContainsRemove(pref, editor, promoId, json, key, key, replaceApps, context);
    }

    /**
     * Mirrors the grid into preferences: a key the grid no longer sends, or one it sends
     * unreadably, is removed, so no stale value survives.
     */
    private static void putStringContainsRemove(SharedPreferences pref, Editor editor, String promoId, JSONObject json, String key, String keyName, boolean replaceApps, Context context) {
        if (putString(editor, promoId, json, key, keyName, replaceApps, context) == false) {
            if (pref.contains(keyName) == true) {
                editor.remove(keyName);
            }
        }
    }

    /**
     * Two modes. With set false it asks whether the free grid may show, true once at least 18 h
     * (64,800,000 ms) have passed since the last recorded show. A grid never shown reads as
     * timestamp 0, so it is always due. With set true it records now and always returns false.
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
     * A stored value must match SHA1(value + UDID) kept under the same key plus "H". A missing
     * value passes, but a value with a missing or different hash fails. If the add-on data can't
     * be read, both stay null and that check passes.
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

    public interface OnGridReadyCallback {
        void onGridReady();
    }

    public interface OnVideoGalleryReadyCallback {
        void onVideoGalleryReady();
    }

    public interface OnGridDownloadedCallback {
        void loadingStarted();
        void onGridDownloaded(boolean isFromCache, boolean isConnectedToInternet);
    }

    public interface OnGridErrorCallback {
        void onGridError(String error);
    }

    private OnGridReadyCallback onGridReadyCallback;
    private OnVideoGalleryReadyCallback onVideoGalleryReadyCallback;
    private OnGridDownloadedCallback onGridDownloadedCallback;
    private OnGridErrorCallback onGridErrorCallback;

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

    public interface AdProvidersCallback {
        void setupAdProviders(String adProvidersSettingsData, boolean blocked);
    }

    public interface VideoAdProvidersCallback {
        void setupVideoAdProviders(String videoAdProvidersSettingsData, boolean blocked);
    }

    public static class PeriodicAdResponse implements NonObfuscatable {
        public List<String> adProviderPriority;
        public List<String> fullPageAdProviders;

        public PeriodicAdResponse() {
            adProviderPriority = new ArrayList<>();
            fullPageAdProviders = new ArrayList<>();
        }
    }

    protected final Activity activity;
    public final GridSetup gridSetup;

    public GridSetup getGridSetup() {
        return gridSetup;
    }

    public static boolean isDownloading() {
        return isDownloading;
    }

    public String getUpdateUrl(boolean consume) {
        return getUpdateUrl(this.activity, consume);
    }

    public static String getUpdateUrl(Context context, boolean consume) {
        SharedPreferences pref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // A pending privacy update takes precedence over the per-version update URL.
        if (isPrivacyUpdate(context) == true) {
            if (consume == true) {
                //from now on it is shown
                pref.edit().putBoolean("privacyShown" + pref.getString("privacyUpdateVersion", ""), true).apply();
            }
            return pref.getString("privacyUpdateUrl", null);
        } else {
            // Keyed by the current version code, so an update URL stored for another build is
            // never returned.
            String key = "updateUrl" + Util.getVersionCode(context);
            String url = pref.getString(key, null);

            // Consuming deletes the URL, so later calls for this build return null.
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

    public static boolean isNineLivesCampaign(Context context) {
        SharedPreferences pref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return pref.getString("rB9L", "false").equals("true");
    }

    public static boolean isNewPixelFormatEnabled(Context context) {
        SharedPreferences pref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return pref.getString("nPF", "true").equals("true");
    }

    public static String getABTestingConfiguration(Context context) {
        SharedPreferences pref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return pref.getString("bP", "NORMAL");
    }

    public static String getUpdateTitle(Context context) {
        SharedPreferences pref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        if (isPrivacyUpdate(context) == false) {
            return pref.getString("updateTitle", null);
        } else {
            return pref.getString("privacyUpdateTitle", null);
        }
    }

    public static String getUpdateAction(Context context) {
        SharedPreferences pref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        if (isPrivacyUpdate(context) == false) {
            return pref.getString("updateAction", null);
        } else {
            return null;
        }
    }

    public static String getUpdateIcon(Context context) {
        SharedPreferences pref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        if (isPrivacyUpdate(context) == false) {
            return pref.getString("updateIcon", null);
        } else {
            // In privacy mode no icon is stored; this fixed name is returned instead.
            return "icon";
        }
    }

    /**
     * All three privacy keys must be present, and this version must not have been marked shown by
     * getUpdateUrl(consume = true).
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
     * Fallback order: an unknown promoId retries with the "default" promo. An unknown sharingTo is
     * remembered in the shared static oldId and retries with target "default". If "default" is
     * missing too, the default promo is tried with oldId, unless either id is already "default".
     * Any failure, including missing preferences, yields " ".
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
                // Text with no "%s" is returned as is, even when args are given.
                if (text.contains("%s") && args != null && args.length > 0) {
                    // Placeholders must match args exactly, or the text is replaced with " ". For
                    // example, "a %s b %s" splits with limit -1 into 3 pieces, which means 2
                    // placeholders and needs 2 args.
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

    public static class JSONResponse implements NonObfuscatable {
        public static class Ad implements NonObfuscatable {
            public String adListDownloadUrl;
            /**
             * Used when the stored response gives no value. A negative value turns periodic
             * fetching off.
             */
            public float adProvidersRefreshInMinutes = 60;
        }

        public Ad ad;

        public JSONResponse() {
            ad = new Ad();
        }
    }

    private static ExecutorService periodicAdListFetchPool;

    public static void periodicAdListDownloadMaybe(final Runnable callback, final Activity context, final String pid) {
        periodicAdListDownloadMaybe(callback, context, false, pid);
    }

    /**
     * Fetches the ad provider list only when the stored grid response is older than the refresh
     * interval. For example, 60 minutes means 3,600,000 ms. forceCache sets the interval to 0 on
     * the loaded copy only, so the age checks always pass. All errors are swallowed.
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

            if ((now - lastModified) < (jsonResponse.ad.adProvidersRefreshInMinutes * 60f * 1000)) {
                Logger.debug("==1010==", "grid still fresh");
                return;
            }

            // Runs on the shared pool. It checks freshness again against the stored ad response,
            // using the same now captured before scheduling.
            periodicAdListFetchPool.execute(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("==1010==", "fetching ad list");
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
                    // Reuses the grid request URL with its path swapped to the ad providers
                    // endpoint.
                    url = url.replace("/rest/talkingFriends/", "/rest/ads/providers/");

                    Logger.debug("==1010==", "- url = " + url);

                    JSONObject content;

                    try {
                        content = RESTClient.getJSONObject(url, null, RESTClient.RequestType.GET, FunNetworks.getUserAgent(), new StringBuilder(), false);
                        // The callback runs only after a non-null response has been stored.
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
     * Loaded lazily from the previous session. A stored negative or missing value (default -1)
     * leaves gts null, so preferences are read again on each call until a value is set.
     */
    public static Long getGts(Context context) {
        if (GridManager.gts == null) {
            SharedPreferences pref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            // Init with value from previously started session
            setGts(pref.getLong("gts", -1));
        }
        return GridManager.gts;
    }

    private static void setGts(Long gts) {
        GridManager.gts = gts < 0 ? null : gts;
    }

    private static void logPromoNewsBqEvent(Context context, String eventId, String p2, String p5) {
        logPromoNewsBqEvent(context, eventId, p2, p5, false, false, false);
    }

    /**
     * Skipped entirely when FunNetworks.plv is null. Otherwise it throws if setBigQueryTracker was
     * never called.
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
     * Runs only when online and when the grid has a non-empty "cT"."us" array. The URLs are
     * fetched one after another on a new thread, and the results go out as a single connectivity
     * event.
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
                            // An unreadable entry leaves url null. The request is still attempted,
                            // and the result is recorded under "u".
                            url = urls.getString(i);
                        } catch (Exception e) {
                        }

                        long rT = System.currentTimeMillis();

                        try {
                            StringBuilder error = new StringBuilder();
                            String result = RESTClient.getString(url, null, RESTClient.RequestType.GET, FunNetworks.getUserAgent(), error, false, null, true);

                            // "r" is "OK" on success. Otherwise it holds the error text from
                            // RESTClient, or the exception message.
                            if (result != null) {
                                r = "OK";
                            } else {
                                r = error.toString();
                            }
                        } catch (Exception e) {
                            r = e.getMessage();
                        }

                        // "rT" is the request duration in milliseconds, including failures.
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

    public static void setCustomPostJSON(Context context, JSONObject customPostJSON) {
        // A null argument is stored as an empty object so later toString calls cannot fail.
        if (customPostJSON != null) {
            GridManager.customPostJSON = customPostJSON;
        } else {
            GridManager.customPostJSON = new JSONObject();
        }

        // The custom JSON is persisted only after a successful grid. Otherwise an empty string is
        // saved in its place.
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
            for (int i = 0; i < stackTrace.length; i++) {
                if (stackTrace[i].toString().startsWith("com.ixtenix") == true) {
                    if (last == 0 && last < i) {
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

    public static String getInterstitialTimeouts() {
        return interstitialTimeout;
    }
    public static String getRewardedClipsCaps() {
        return rewardedClipsCaps;
    }
}

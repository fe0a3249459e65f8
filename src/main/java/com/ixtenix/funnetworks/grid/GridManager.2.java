package com.ixtenix.funnetworks.grid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.agegate.AgeGateInfo;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.consent.ConsentTool;
import com.ixtenix.funnetworks.exceptions.NonFatalReporting;
import com.ixtenix.funnetworks.util.CountryManager;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static and shared between calls. downloadGridData reads and rewrites hpl, SDLjson
 * and the cached JSON strings on every run.
 */
public class GridManager {
    public static final String TAG;
    public static int vc;
    private static boolean gridSuccess;
    private static boolean isDownloading;
    private static BigQueryTracker bqTracker;
    private static String adJsonString;
    private static String extJsonString;
    private static String cdnItemsConfigurationJsonString;
    private static String iapuPacksJsonString;
    private static String updateBanner;
    private static String interstitialTimeout;
    private static String rewardedClipsCaps;
    private static boolean china;
    private static JSONObject SDLjson;
    private static String hplList;
    /**
     * hpl is the working host list, tried in order. It is only ever replaced by copies of hplROW
     * or hplCN, so those two stay unchanged here.
     */
    private static ArrayList<String> hplROW;
    private static ArrayList<String> hpl;
    private static ArrayList<String> hplCN;

    /**
     * loadingStarted runs on the calling thread before the request. onGridDownloaded runs on the
     * UI thread after the response has been stored, and not at all when the UDID changed.
     */
    public interface OnGridDownloadedCallback {
        void loadingStarted();

        void onGridDownloaded(boolean firstInstall, boolean gotPushNotification);
    }

    /**
     * Called on the UI thread with the exception message whenever fetching or handling the
     * response throws.
     */
    public interface OnGridErrorCallback {
        void onGridError(String errorMessage);
    }

    public interface AdProvidersCallback {
        void setupAdProviders(String adProviders, boolean trackFirstRun);
    }

    public interface VideoAdProvidersCallback {
        void setupVideoAdProviders(String adProviders, boolean trackFirstRun);
    }

    /**
     * Each array must be non-null before downloadGridData runs. The names it holds are copied from
     * the response into the preferences.
     */
    protected static String[] gridPutStringParams;
    protected static String[] gridPutStringParamsApps;
    protected static String[] gridPutStringContainsRemoveParams;
    protected static String[] gridPutStringContainsRemoveParamsApps2;
    private static JSONObject customPostJSON;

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
        try {
            Logger.debug(TAG, "downloadGridData; uid exists: " + FunNetworks.isUidAvailable());

            // Without a uid the call returns before isDownloading or any callback is touched.
            if (!FunNetworks.isUidAvailable()) {
                Logger.debug(TAG, "Not fetching grid yet; uid null");
                return false;
            }

            // Set before loadingStarted is called.
            isDownloading = true;

            if (onGridDownloadedCallback != null) {
                onGridDownloadedCallback.loadingStarted();
            }
            List<String> gridImages = new LinkedList<String>();
            SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);

            JSONObject postBody = new JSONObject();
            JSONObject uD = new JSONObject();
            try {
                // The template is copied through its string form so the iAs and aMR fields added
                // here never end up in the shared static customPostJSON. A null template leaves
                // postBody as the empty object created above. A failure after the copy keeps the
                // copy with only the fields put so far.
                postBody = new JSONObject(customPostJSON.toString());
                postBody.put("iAs", Util.getIasJSONArray(activity));
                postBody.put("aMR", Util.getReferrer(activity));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // User data is only sent once the age gate has been passed. A negative year or gender
            // is left out, as are empty strings.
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

            try {
                // The country code is only sent when the override is enabled and a non-empty code
                // is stored.
                if (CountryManager.isCountryCodeOverrideEnabled(activity)) {
                    if (!TextUtils.isEmpty(CountryManager.getCountryCode(activity)))
                        uD.put("cC", CountryManager.getCountryCode(activity));
                }


                // An empty uD is left out of the body entirely.
                if (uD.length() > 0)
                    postBody.put("uD", uD);
            } catch (JSONException e) {
                e.printStackTrace();
            }


            String postBodyString = postBody.toString();
            Logger.debug("==077==", "postBody = " + postBodyString);

            Map<String, String> headers = new TreeMap<String, String>();
            headers.put("Content-Type", "application/json");

            SharedPreferences.Editor editor = prefs.edit();
            long pnTs = 0;
            // Grid URL prefixes ending in "-devel" always send a news timestamp of 0.
            if (!FunNetworks.getGridURLPrefix().endsWith("-devel")) {
                pnTs = prefs.getLong("newsTs", 0);
            }
            gridSuccess = false;
            boolean online = Util.isOnline(activity);
            JSONObject JSONResponse = null;
            StringBuilder action = new StringBuilder();
            // Both UDID variants are captured before the request and handed to handleUDIDchange
            // once the response is stored.
            Pair<String, String> strPair = new Pair<String, String>(Util.getUDID(activity, false), Util.getUDID(activity, true));

            // Read before this download overwrites it. A value of 0 together with a stored VC of 0
            // selects the first-run host list.
            final long lastGridDownload = prefs.getLong("lastGridDownload", 0);
            final String string1 = FunNetworks.getBaseUrl(activity);
            // the stored base url stays in use when no host gets selected below
            String string2 = string1;
            hplList = FunNetworks.getHplList(activity);
            // While the dev marker exists, only the dev backend is tried, and the events URL is
            // pointed at it before the request.
            if (FunNetworks.getDevBackendMarker().exists()) {
                hpl.clear();
                hpl.add("https://be.backend.example");
                Log.d("Grid", "Dev backend enabled");
                FunNetworks.setEventsUrl(activity, "https://be.backend.example/rest/data/1/events");
            } else if (lastGridDownload == 0 && FunNetworks.getVC(activity) == 0) {
                Log.d("Grid", "First run");
                if (china) {
                    hpl.clear();
                    // A copy is taken so the later clear() and add() calls on hpl never modify
                    // hplCN or hplROW themselves.
                    hpl = new ArrayList<>(hplCN);
                } else {
                    hpl.clear();
                    hpl = new ArrayList<>(hplROW);
                }
            } else if (vc == FunNetworks.getVC(activity)) {
                hplList = FunNetworks.getHplList(activity);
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
                    // Inverse of the join before setHplList below: "a,b,c" becomes [a, b, c].
                    // Stored order is kept, so the first saved host is tried first.
                    String[] split = hplList.split(",");
                    Collections.addAll(hpl, split);
                }
            } else {

                // A stored VC different from vc always starts from hplROW, whatever the china flag
                // says. The list is rebuilt from the response's sDL data once a download succeeds.
                hpl.clear();
                hpl = new ArrayList<>(hplROW);

                // Built only for the log line below; hpl is not changed.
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
                    // Two attempts per host come from i / 2 in integer arithmetic. With three
                    // hosts, i runs 0 to 5 and picks hosts 0, 0, 1, 1, 2, 2. The loop breaks at
                    // the first request that returns without throwing, so a later host is only
                    // tried after both attempts on the earlier one failed.
                    url = FunNetworks.getGridUrl(lastGridDownload, pnTs, hpl.get(((int) Math.floor(i / 2))), activity, gotPushNotification, false, gridPage);
                    if (online) {
                        logPromoNewsBqEvent(activity, "data-download-start", null, hpl.get(((int) Math.floor(i / 2))));
                    }
                    JSONResponse = RESTClient.getJSONObject(url, postBodyString, RESTClient.RequestType.POST,
                            FunNetworks.getUserAgent(), action, false, headers, true);
                    // The first host that answers is stored as the base URL and becomes string2,
                    // which every putString and putStringContainsRemove call below receives. The
                    // stored VC is set to vc right away, before the response is parsed.
                    FunNetworks.setBaseUrl(activity, hpl.get(((int) Math.floor(i / 2))));
                    string2 = hpl.get(((int) Math.floor(i / 2)));
                    FunNetworks.setVC(activity, vc);
                    Log.d("Grid", hpl.get(((int) Math.floor(i / 2))) + " is selected");
                    break;
                } catch (Exception e) {
                    // online is sampled once before the loop, so events are logged for each
                    // attempt only if the device was online at the start.
                    if (online) {
                        // A JSONException from the request is logged as a parse error, anything
                        // else as a download error.
                        logPromoNewsBqEvent(activity, e instanceof JSONException ? "data-parse-error" : "data-download-error",
                                e.toString() + getGridParseError(e), hpl.get(((int) Math.floor(i / 2))), true,
                                true, true);
                    }
                    Log.d("Grid", "Attempt to get grid with " + hpl.get(((int) Math.floor(i / 2))) + " failed");

                    HashMap<String, String> extras = new HashMap<String, String>();
                    extras.put("grid_post_debug", String.valueOf(true));

                    // url is null when getGridUrl itself threw.
                    extras.put("grid_post_url", url);
                    extras.put("grid_post_body", postBodyString);
                    extras.put("grid_post_attempt_with", hpl.get(((int) Math.floor(i / 2))));

                    NonFatalReporting.postNonFatalException(e, extras);
                    continue;
                }

            }
            boolean udidChange = false;
            try {
                if (JSONResponse != null) {
                    if (JSONResponse.has("gts")) {
                        long gts = JSONResponse.getLong("gts");
                        editor.putLong("gts", gts);
                        setGts(gts);
                    }
                    if (online) {
                        logPromoNewsBqEvent(activity, "data-download-ok", null, FunNetworks.getBaseUrl(activity), false, true, false);
                    }

                    // Set as soon as a response exists; it stays true even if a later step throws.
                    gridSuccess = true;

                    for (String param : gridPutStringParams) {
                        putString(editor, string2, JSONResponse, param, activity);
                    }


                    for (String param : gridPutStringParamsApps) {
                        putString(editor, string2, JSONResponse, param, true, activity);
                    }

                    for (String param : gridPutStringContainsRemoveParams) {
                        putStringContainsRemove(prefs, editor, string2, JSONResponse, param, activity);
                    }


                    for (String param : gridPutStringContainsRemoveParamsApps2) {
                        putStringContainsRemove(prefs, editor, string2, JSONResponse, param, true, activity);
                    }


                    // Stored under a key ending in the version code, for example "updateUrl123"
                    // for version 123.
                    putStringContainsRemove(prefs, editor, string2, JSONResponse, "updateUrl", "updateUrl" + Util.getVersionCode(activity), true, activity);


                    // Without sDL the working list goes back to the regional defaults. The events,
                    // app and messenger base URLs keep their stored values.
                    if (!JSONResponse.has("sDL")) {
                        if (china) {
                            hpl = new ArrayList<>(hplCN);
                        } else {
                            hpl = new ArrayList<>(hplROW);
                        }
                    } else {
                        // While the dev marker exists, the host list stays the single dev backend
                        // chosen before the request.
                        if (!FunNetworks.getDevBackendMarker().exists()) {
                            try {
                                Log.d("Grid", "Generating new hpl list");
                                SDLjson = JSONResponse.getJSONObject("sDL");
                                JSONArray plArray = new JSONArray();
                                // bUs may come as an array or as a single string. getJSONArray
                                // throws for a string, and the fallback wraps that string in a
                                // one-element array.
                                try {
                                    plArray = SDLjson.getJSONArray("bUs");
                                } catch (JSONException e) {
                                    plArray.put(SDLjson.getString("bUs"));
                                }
                                // An empty bUs array leaves hpl as it was when the request was
                                // sent.
                                if (plArray.length() != 0) {
                                    hpl.clear();
                                    hplList = "";
                                    // Hosts from the response come first and the regional defaults
                                    // are appended after them, skipping duplicates. For example,
                                    // bUs [x, a] with hplROW [a, b] gives [x, a, b].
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


                        String eventsUrl;
                        try {
                            // SDLjson is static and is only loaded here while still null.
                            if (SDLjson == null) {
                                SDLjson = JSONResponse.getJSONObject("sDL");
                            }
                            // Like bUs, eUs may be a plain string or an array, of which only the
                            // first entry is used.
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
                            // Same array-or-string handling as eUs. Without aBUs the app base URL
                            // follows the current base URL.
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
                            // mBUs is handled the same way and also falls back to the current base
                            // URL.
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

                    // Joined with commas so the split in the same-VC branch restores it: [a, b, c]
                    // becomes "a,b,c". An empty hpl stores an empty string.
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
                    // vc is stored again here, after the host list has been saved.
                    FunNetworks.setVC(activity, vc);

                    // sCCO is true unless pC explicitly carries a false value.
                    if (!JSONResponse.has("pC")) {
                        editor.putBoolean("sCCO", true);
                    } else {
                        JSONObject pC = JSONResponse.getJSONObject("pC");
                        if (pC.has("sCCO")) {
                            editor.putBoolean("sCCO", pC.getBoolean("sCCO"));
                        } else {
                            editor.putBoolean("sCCO", true);
                        }
                        // The consent tool receives only the part of pC under its own main tag.
                        if (pC.has(ConsentTool.getInstance(activity.getBaseContext()).getMainTag())) {
                            ConsentTool.getInstance(activity.getBaseContext()).onReceiveNewGrid(pC.getJSONObject(ConsentTool.getInstance(activity.getBaseContext()).getMainTag()));
                        }
                        if (pC.has("pPU")) {
                            editor.putString("pPU", pC.getString("pPU"));
                        }

                    }
                    if (JSONResponse.has("uD")) {
                        JSONObject responseUD = JSONResponse.getJSONObject("uD");
                        if (responseUD.has("cC")) {
                            editor.putString("cC", responseUD.getString("cC"));
                        }
                    }
                    if (JSONResponse.has("nextGridTs")) {
                        try {
                            long tsTemp = Long.parseLong(JSONResponse.getString("nextGridTs"));

                            // The server timestamp is kept only when it lies more than one hour
                            // (3600000 ms) ahead. With a clock of 1,000,000,000 ms, 1,003,600,001
                            // is stored and 1,003,600,000 is removed. A missing or unparsable
                            // value also removes the stored one.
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
                    // updateBanner and interstitialTimeout are static. Each is reset to null on
                    // every download that lacks it or carries a non-object value.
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

                    // The update prompt is stored only as a full set of three. If any key is
                    // missing, all three are removed, so readers never see a partial prompt.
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

                    // Reads the experimentId committed by the previous download. Editor changes
                    // are not visible through prefs until apply(), so the ga block below cannot
                    // affect this value.
                    editor.putString("oldExperimentId", prefs.getString("experimentId", ""));
                    // Without ga every sampling and experiment key is dropped, so no such setting
                    // from an older response survives.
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
                        putStringContainsRemove(prefs, editor, string2, gaSettings, "sampled", activity);
                        putStringContainsRemove(prefs, editor, string2, gaSettings, "trackAll", activity);
                        putStringContainsRemove(prefs, editor, string2, gaSettings, "experimentId", activity);
                        putStringContainsRemove(prefs, editor, string2, gaSettings, "splitIndex", activity);
                        putStringContainsRemove(prefs, editor, string2, gaSettings, "sRGA", activity);
                    }


                    if ((!JSONResponse.has("ad")) && (prefs.contains("o7Interstitials"))) {
                        editor.remove("o7Interstitials");
                    }

                    if ((!JSONResponse.has("ad")) && (prefs.contains("adJsonString"))) {
                        editor.remove("adJsonString");
                    }
                    if (JSONResponse.has("ad")) {

                        final JSONObject json_ad = JSONResponse.getJSONObject("ad");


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

                        // A top-level interstitialTimeout takes precedence. The ad value only
                        // fills in when none was given, stored as a decimal string of seconds; for
                        // example, 30 becomes "30".
                        if (interstitialTimeout == null && json_ad.has("adDelayFirstInterstitialCallSec")) {
                            try {
                                interstitialTimeout = json_ad.getInt("adDelayFirstInterstitialCallSec")+"";
                            } catch (Exception e) {

                                interstitialTimeout = null;
                            }
                        }
                        // Only updated while ad is present. A missing or non-object value resets
                        // it to null.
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


                    if (!JSONResponse.has("news")) {
                        Log.w(TAG, "Did not get news JSON!");
                    } else {

                        final JSONObject json_news = JSONResponse.getJSONObject("news");
                        Log.w(TAG, "Got news JSON: " + json_news.toString());

                        putStringContainsRemove(prefs, editor, string2, json_news, "fullScreenNewsHtmlUrl", true, activity);

                        putStringContainsRemove(prefs, editor, string2, json_news, "newsId", true, activity);
                        putStringContainsRemove(prefs, editor, string2, json_news, "closeUrl", true, activity);
                        putStringContainsRemove(prefs, editor, string2, json_news, "appId", activity);
                        putStringContainsRemove(prefs, editor, string2, json_news, "url", true, activity);
                        putStringContainsRemove(prefs, editor, string2, json_news, "videoUrl", true, activity);
                        putStringContainsRemove(prefs, editor, string2, json_news, "impUrl", true, activity);

                        try {
                            // A missing requiredConnectivity is stored as "none".
                            editor.putString("requiredConnectivity", json_news.getString("requiredConnectivity"));
                        } catch (Exception ex) {
                            editor.putString("requiredConnectivity", "none");
                        }

                        // getLong throws when the news object has no timestamp. The exception
                        // leaves for the outer catch, so editor.apply() is never reached and none
                        // of the editor's pending changes are saved. The host list, base URLs and
                        // consent data handled above are already stored by then.
                        editor.putLong("timestamp", json_news.getLong("timestamp"));
                        // shown is reset for every news object in a response, even one repeating
                        // the previous news.
                        editor.putBoolean("shown", false);

                        editor.putLong("newsDownloaded", System.currentTimeMillis());
                    }

                    // The stored gridPage is dropped after every successful download.
                    if (prefs.contains("gridPage")) {
                        editor.remove("gridPage");
                    }

                    if (JSONResponse.has("eAs")) {
                        JSONArray eAsIds = new JSONArray();
                        JSONArray eAsArray = RESTClient.JSONArrayOrJSONObjectToJSONArray(JSONResponse, "eAs");
                        // Only the id of each eAs entry is kept. An entry that is not an object or
                        // has no id is skipped, so the stored array can be shorter than the
                        // response's.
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

                    if (JSONResponse.has("nUB")) {
                        JSONObject nUB = JSONResponse.getJSONObject("nUB");
                        putStringContainsRemove(prefs, editor, string2, nUB, "id", "privacyUpdateVersion", true, activity);
                        putStringContainsRemove(prefs, editor, string2, nUB, "t", "privacyUpdateTitle", true, activity);
                        putStringContainsRemove(prefs, editor, string2, nUB, "u", "privacyUpdateUrl", true, activity);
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


                    if (!JSONResponse.has("grid")) {
                        Log.w(TAG, "Did not get new grid JSON!");
                        if (prefs.contains("buttons")) {
                            editor.remove("buttons");
                        }
                    } else {
                        JSONObject json_grid = JSONResponse.getJSONObject("grid");
                        Log.w(TAG, "Got new grid JSON: " + json_grid.toString());


                        putStringContainsRemove(prefs, editor, string2, json_grid, "fullScreenNewsHtmlUrl", "gridHtmlUrl", true, activity);

                        if (json_grid.has("buttons")) {
                            JSONArray json_array = RESTClient.JSONArrayOrJSONObjectToJSONArray(json_grid, "buttons");
                            editor.putString("buttons", json_array.toString());


                            for (int b = 0; b < json_array.length(); b++) {
                                // Each button image URL gets its "60.png" suffix replaced by the
                                // grid_button_size resource. With a resource value of 120,
                                // "b60.png" becomes "b120.png". The URLs are collected here and
                                // fetched only after the preferences are applied.
                                gridImages.add(FunNetworks.replaceApps2Maybe(json_array.getString(b).replace("60.png", activity.getString(R.string.grid_button_size) + ".png"), string2, activity));
                            }

                        } else if (prefs.contains("buttons")) {
                            editor.remove("buttons");
                        }


                        // As with the news timestamp, a grid object without a timestamp aborts the
                        // whole response handling before editor.apply().
                        editor.putLong("gridTs", json_grid.getLong("timestamp"));

                        // closeAfterClick defaults to true when absent.
                        editor.putBoolean("gridCloseAfterClick", json_grid.optBoolean("closeAfterClick", true));

                        if (json_grid.has("bP")) {
                            editor.putString("bP", json_grid.getString("bP"));
                        } else if (prefs.contains("bP")) {
                            editor.remove("bP");
                        }

                    }

                    // Unlike most keys, adProviderPriority and videoAdProviders are kept when the
                    // response omits them, so ad setup keeps the last known list.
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

                    if (JSONResponse.has("iapuPacks")) {
                        iapuPacksJsonString = RESTClient.JSONArrayOrJSONObjectToJSONArray(JSONResponse, "iapuPacks").toString();
                        // The hash covers the packs JSON followed by the UDID. The stored pair
                        // only matches when the hash is recomputed with the same UDID.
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

                    if (JSONResponse.has("storeInventory")) {
                        try {
                            JSONObject stockInventory = JSONResponse.getJSONObject("storeInventory");
                            // dlBaseUrl and addOnNumberLimit are required. If either is missing,
                            // the rest of the inventory is skipped, but any value already put
                            // before the failure stays in the editor.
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

                            if (stockInventory.has("addOns")) {
                                final String addonJsonString = RESTClient.JSONArrayOrJSONObjectToJSONArray(stockInventory, "addOns").toString();
                                final String addonListH = Util.SHA1(addonJsonString + Util.getUDID(activity, false));

                                // The add-on list goes to storeData rather than the editor. It is
                                // written at once, even if processing fails before editor.apply().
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


                    if (!JSONResponse.has("cIsCs")) {
                        if (prefs.contains("cdnItemsConfigurationJsonString")) {
                            editor.remove("cdnItemsConfigurationJsonString");
                        }
                    } else {
                        cdnItemsConfigurationJsonString = RESTClient.JSONArrayOrJSONObjectToJSONArray(JSONResponse, "cIsCs").toString();
                        editor.putString("cdnItemsConfigurationJsonString", cdnItemsConfigurationJsonString);
                    }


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


                        putStringContainsRemove(prefs, editor, string2, json_ext, "infoBuyUrl", true, activity);

                        putStringContainsRemove(prefs, editor, string2, json_ext, "eFN", true, activity);
                        putStringContainsRemove(prefs, editor, string2, json_ext, "sFN", true, activity);
                        putStringContainsRemove(prefs, editor, string2, json_ext, "iFN", true, activity);
                        putStringContainsRemove(prefs, editor, string2, json_ext, "dFN", true, activity);
                        putStringContainsRemove(prefs, editor, string2, json_ext, "aFN", true, activity);
                        putStringContainsRemove(prefs, editor, string2, json_ext, "cFN", true, activity);
                        putStringContainsRemove(prefs, editor, string2, json_ext, "yFN", true, activity);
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

                        putStringContainsRemove(prefs, editor, string2, json_ext, "maxRewardedAds", false, activity);

                        putStringContainsRemove(prefs, editor, string2, json_ext, "rewardedAdsTimeFrameInSec", false, activity);

                        putStringContainsRemove(prefs, editor, string2, json_ext, "bMD", false, activity);
                        putStringContainsRemove(prefs, editor, string2, json_ext, "mSFM", false, activity);

                        putStringContainsRemove(prefs, editor, string2, json_ext, "dCI", false, activity);

                        putStringContainsRemove(prefs, editor, string2, json_ext, "lRC", false, activity);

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

                        putStringContainsRemove(prefs, editor, string2, json_ext, "puzzlesDownloadBaseUrl", true, activity);

                        if (json_ext.has("fHC")) {
                            try {
                                JSONObject fHC = json_ext.getJSONObject("fHC");
                                putStringContainsRemove(prefs, editor, string2, fHC, "t", "fHC-t", true, activity);
                                putStringContainsRemove(prefs, editor, string2, fHC, "nCT", "fHC-nCT", true, activity);
                                putStringContainsRemove(prefs, editor, string2, fHC, "mS", "fHC-mS", true, activity);
                                putStringContainsRemove(prefs, editor, string2, fHC, "d", "fHC-d", true, activity);
                                putStringContainsRemove(prefs, editor, string2, fHC, "tS", "fHC-tS", true, activity);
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
                                putStringContainsRemove(prefs, editor, string2, lRR, "i", "lRR-i", true, activity);
                                putStringContainsRemove(prefs, editor, string2, lRR, "u", "lRR-u", true, activity);
                                putStringContainsRemove(prefs, editor, string2, lRR, "c", "lRR-c", true, activity);
                                putStringContainsRemove(prefs, editor, string2, lRR, "r", "lRR-r", true, activity);
                                putStringContainsRemove(prefs, editor, string2, lRR, "d", "lRR-d", true, activity);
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


                    editor.putInt("gridDataVersion", Util.getVersionCode(activity));

                    editor.putBoolean("lastConnectivityWasWifi", Util.isWifi(activity));

                    // The next call reads this value to tell a first run (0) from later ones and
                    // passes it to getGridUrl.
                    editor.putLong("lastGridDownload", System.currentTimeMillis());

                    if (JSONResponse.has("videoLists")) {
                        try {
                            // prefs_vgTs only advances when the video lists were written.
                            Util.storeData(activity, "videoLists", JSONResponse.getString("videoLists"));
                            editor.putLong("prefs_vgTs", System.currentTimeMillis());
                        } catch (IOException e) {
                            // a failed write of the video lists is ignored
                        }
                    }
                    Logger.debug("vgl: has video gallery list = " + JSONResponse.has("videoLists"));


                    SharedPreferences prefs_vg = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                    // Reads the same "prefs" file. It still shows the value committed before this
                    // download, because the editor has not been applied yet.
                    Logger.debug("vgl: vgTs = " + prefs_vg.getLong("prefs_vgTs", 0));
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

                    if (JSONResponse.has("cR")) {
                        JSONObject cR = JSONResponse.getJSONObject("cR");
                        putStringContainsRemove(prefs, editor, string2, cR, "eE", activity);
                        putStringContainsRemove(prefs, editor, string2, cR, "aNRE", activity);
                        putStringContainsRemove(prefs, editor, string2, cR, "nFTE", activity);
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


                        // Stored age gate user data is only refreshed once the age gate has been
                        // passed. This editor is applied on its own, independently of the main
                        // editor.
                        if(AgeGateInfo.getStoredAgeGatePassed(activity)) {
                            SharedPreferences fbPrefs = activity.getSharedPreferences("FB_SHARED_PREFS_01", Context.MODE_PRIVATE);
                            SharedPreferences.Editor fbPrefsEditor = fbPrefs.edit();
                            if (JSONResponse.has("uD")) {
                                JSONObject uD2 = JSONResponse.getJSONObject("uD");
                                putStringContainsRemove(fbPrefs, fbPrefsEditor, string2, uD2, "aR", activity);
                                putStringContainsRemove(fbPrefs, fbPrefsEditor, string2, uD2, "g", activity);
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

                    // The full response is kept through storeData twice, under jsonResponse and
                    // jsonResponseUnity. Any old copy under the jsonResponse preference key is
                    // dropped.
                    if (prefs.contains("jsonResponse")) {
                        editor.remove("jsonResponse");
                    }
                    Util.storeData(activity, "jsonResponse", JSONResponse.toString());
                    Util.storeData(activity, "jsonResponseUnity", JSONResponse.toString());

                    // apply() updates the in-memory preferences at once, so handleUDIDchange,
                    // afterDownload and the callbacks below read the new values.
                    editor.apply();

                    udidChange = handleUDIDchange(activity, JSONResponse, lastGridDownload, pnTs, strPair);

                    // Wheel rewards are written only when both keys are present; otherwise the
                    // stored pair is left untouched.
                    if (JSONResponse.has("wheelRewardNormal")) {
                        if (JSONResponse.has("wheelRewardPush")) {
                            SharedPreferences wheelPrefs = activity.getSharedPreferences("prefs_wheel", Context.MODE_PRIVATE);
                            SharedPreferences.Editor wheelPrefsEditor = wheelPrefs.edit();
                            wheelPrefsEditor.putString("wheelRewardNormal", JSONResponse.getString("wheelRewardNormal"));
                            wheelPrefsEditor.putString("wheelRewardPush", JSONResponse.getString("wheelRewardPush"));
                            wheelPrefsEditor.apply();
                        }
                    }

                    // Cleared before afterDownload runs. afterDownload must not be null: a null
                    // throws into the catch below and is reported as a grid error, although the
                    // data is already saved.
                    isDownloading = false;

                    afterDownload.run();

                    // A UDID change skips tracking, the downloaded callback, image prefetch and
                    // connectivity testing.
                    if (!udidChange) {


                        bqTracker.onGridLoad();

                        if (onGridDownloadedCallback != null) {
                            final boolean firstInstall = JSONResponse.optBoolean("firstInstall");

                            if (activity instanceof Activity) {
                                activity.runOnUiThread(new Runnable() {


                                    @Override
                                    public void run() {

                                        SharedPreferences prefs = activity.getSharedPreferences("prefs", Activity.MODE_PRIVATE);
                                        String timestamp = prefs.getString("videoGalleryBadgeTimestamp", "");
                                        String shownTimestamp = prefs.getString("videoGalleryBadgeShownTimestamp", "");
                                        // The badge is cleared only when a shown timestamp exists
                                        // and equals the current badge timestamp.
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


                        for (String url : gridImages) {

                            // An image is fetched only when it cannot be loaded locally. If the
                            // first download returns null it is tried once more, so each URL costs
                            // at most two downloads.
                            if (Util.loadImage(activity, new URL(url)) == null
                                    && Util.downloadToFile(activity, new URL(url)) == null) {
                                Util.downloadToFile(activity, new URL(url));
                            }


                        }

                        //Start connectivity test
                        doConnectivityTesting(activity, JSONResponse);
                    }

                } else {
                    // Reached when every host attempt threw or the host list was empty.
                    // JSONResponse is still null, so nothing from the response was stored, and the
                    // catch below reports the error and calls onGridError.
                    throw new Exception("Grid could not be downloaded from GAE" + "");
                }

            } catch (Exception e) {
                HashMap<String, String> extras = new HashMap<String, String>();
                // String.valueOf gives "null" when no response was received.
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
                // The first-run event is sent immediately whenever the response flags
                // firstInstall, even if handling the response threw above.
                if (JSONResponse != null && JSONResponse.optBoolean("firstInstall")) {
                    BigQueryEvent.Builder firstRunEventBuilder = new BigQueryEvent.Builder("session", "first-run");
                    bqTracker.addEvent(firstRunEventBuilder.build(activity), true);
                    bqTracker.sendEventsToBackend(true);

                    Logger.debug("First install!");
                }

                // This runs after every attempt, including a failed download, because udidChange
                // is only set to true by handleUDIDchange. Ad providers are then set up from
                // whatever the preferences hold. A UDID change skips both the grid button and the
                // ad setup.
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
            throw rethrow$(t);
        }
    }

}

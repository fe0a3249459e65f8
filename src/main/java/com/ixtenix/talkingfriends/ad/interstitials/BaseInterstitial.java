/*
 * Manages full-page interstitial ads as a waterfall. A shared static registry maps provider keys
 * to Ads prototypes, and each fetch walks the configured provider list, asking one provider at a
 * time to load until one succeeds. The provider list comes from a stored JSON response, which a
 * periodic list or a provider picked in debug preferences can replace, and server-to-server
 * entries are rebuilt into the registry before each fetch. fetchAd runs the synchronized fetch
 * loop on a new thread, and BaseAd.loadAd blocks that thread until adLoaded, adFailed or a timeout
 * wakes it. The first provider to call adLoaded becomes the current ad under adLock, which showAd
 * then displays and, outside debug mode, clears.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.widget.Toast;

import com.ixtenix.funnetworks.util.Connectivity;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdInterfaces;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdProviderBase;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.ad.S2SInterstitial;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.talkingfriends.exceptions.AgeGateNotPassedException;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds fetch and show state for one interstitial slot, while provider prototypes live in static
 * fields shared by every instance. Many public entry points, including fetch, show and the
 * lifecycle hooks, return at once after disable() has been called.
 */
public abstract class BaseInterstitial implements NonObfuscatable, EventListener {

    private static final String TAG = "BaseInterstitial";

    /**
     * Preference key for the provider picked by hand in debug settings. When it is unset,
     * getManuallySelectedProvider falls back to "Grid defined".
     */
    private static final String INTERSTITIAL_PROVIDERS_MANUAL_LIST = "interstitialProvidersManualList";

    /**
     * Pause between waterfall passes that end without a loaded ad. It is multiplied by 1000 for
     * Thread.sleep, so each retry waits 10 000 ms.
     */
    private static final long SLEEP_BETWEEN_CYCLES_SECONDS = 10;

    /**
     * A fetch started less than one second after the last recorded show is dropped without trying
     * any provider.
     */
    private static final long MIN_TIME_SINCE_LAST_SHOWN_MILLIS = 1000;

    /**
     * Class names of the providers tried in the current pass. The set is loaded from and saved to
     * storage under "interstitial.lastAdProviders", so it survives restarts, and it is emptied
     * after each full pass. Only the "All available" selection reads it, to skip providers already
     * tried.
     */
    private static Set<String> lastAdProviders;

    /**
     * Screen width in density-independent units, filled by measureWidth; it stays 0 when the fake
     * constructor is used.
     */
    public int adWidthLP;

    protected boolean fake;

    /**
     * Guards currAdProvider between the fetch thread, the main-thread load callbacks and
     * showInterstitial.
     */
    private Lock adLock = new ReentrantLock();

    private boolean isResumed;
    private boolean ignoreOnePerSessionRule;
    /**
     * Show counter that gates fetching. It starts at 1, becomes 0 when a fetch loads an ad, and
     * goes back up when that ad is shown or the cache expires. fetchInterstitial refuses to run
     * while it is 0, so at most one loaded ad waits to be shown.
     */
    private int nShown = 1;

    /**
     * Bumped by stopFetching. Each fetch keeps the value it saw at its start and quits once this
     * field exceeds that value.
     */
    private int nStopFetching;
    private boolean fetchInProgress;
    private long lastFetchTime;
    private long lastShownTime;
    private long shownTime;
    /**
     * Failure code of the most recent adFailed. It is written just before the "load-failed" event
     * is logged, and logWithDurationAndScene reads it to fill the p5 parameter.
     */
    private int failedType;

    @Deprecated
    public static List<String> s2sProviders;

    /**
     * Registry of provider prototypes. Keys are either a lower-case name or "s2s:" plus a name.
     * Since the map is static, every instance and setupProviders call adds to the same map.
     */
    protected static final Map<String, Ads> adProviders = new HashMap<String, Ads>();
    /**
     * Global switch, set to false only by disable(). Once it is false, constructors skip all
     * setup, so adManagerCallback stays null.
     */
    protected static boolean haveInterstitials = true;

    private Ads currAdProvider;

    public BaseAdManager.AdManagerCallback adManagerCallback;
    /**
     * Table passed to AdManager.getFingerPrint by getFingerPrint.
     */
    private static String[] fullPageFingerPrints = new String[]{
            "s2s:adsyolo",
            "s2s:applovin",
            "s2s:dmg",
            "s2s:lifestreet",
            "s2s:loopme",
            "s2s:nasmedia",
            "s2s:smaato",
            "s2s:tapsense",
            "s2s:todacell",
            "s2s:vserv",
            "s2s:wapstart",
    };

    /**
     * Built-in list of server-to-server entries in the format AdManager.dynamicSdkSetup parses. In
     * debug mode these entries are merged into the provider list, and they also feed
     * getAvailableProviders and getHardcodedProviderInfo.
     */
    private static List<String> _s2sProviders = new ArrayList<String>(Arrays.asList(new String[]{
            "s2s:inmobi:3:{ }",
            "s2s:inmobi_13plus:3:{ }",
            "s2s:ironsource_clip:10:{ }",
            "s2s:loopme:5:{ }",
            "s2s:loopme_clip:7:{ }",
            "s2s:nasmedia:3:{ }",
            "s2s:smaato:17:{ }",
            "s2s:smaato_2nd:17:{ }",
            "s2s:smaato_clip:10:{ }",
            "s2s:smaato_rectangle:17:{ }",
            "s2s:smaato_13plus:17:{ }",
            "s2s:tapsense:8:{ }",
            "s2s:taptica:8:{ }",
            "s2s:vdopia:2:{ }",
            "s2s:vdopia_clip:1:{ }",
            "s2s:vserv:4:{ }",
            "s2s:tremor_clip:4:{ }",
            "s2s:ironsource_clip:12:{ }",
            "s2s:inneractive_13plus_clip:6:{ }",
            "s2s:inneractive:4:{ }",
            "s2s:inneractive_13plus:4:{ }",
            "s2s:cheetah:1:{ }",
            "s2s:mytarget:3:{ }",
            "s2s:zplay:5:{ }",
            "s2s:mobvista:1:{ }",
            "s2s:madhouse:1:{ }",
            "s2s:openx_13plus:2:{ }",
            "s2s:machinezone_13plus:3:{ }",
            "s2s:mezzomedia:1:{ }",
            "s2s:pubnative:2:{ }",
            "s2s:pokkt:1:{ }",
            "s2s:pokkt_13plus:1:{ }",
            "s2s:mpoint:2:{ }",
            "s2s:displayio:1:{ }",
            "s2s:superawesome:1:{ }",
    }));

    public BaseAdManager.AdManagerCallback getAdManagerCallback() {
        return adManagerCallback;
    }

    /**
     * Turns interstitials off for all instances; nothing here turns them back on.
     */
    public static void disable() {
        haveInterstitials = false;
    }

    /**
     * Setup order matters: measureWidth and registration both need adManagerCallback to be
     * assigned first. Registering with the ad manager exposes this instance before the constructor
     * returns.
     */
    public BaseInterstitial(BaseAdManager.AdManagerCallback adManagerCallback) {
        if (!haveInterstitials) {
            return;
        }

        this.adManagerCallback = adManagerCallback;

        // Measured once at construction, so later rotations do not update adWidthLP.
        measureWidth();

        setupProviders();

        adManagerCallback.getAdManager().setInterstitial(this);

        // -13: activity received a new intent
        EventBus.getInstance().addListener(-13, this);
    }

    /**
     * Converts the display width from pixels to density-independent units. For example, 1080 px at
     * density 2.625 gives 411.43, which rounds to 411.
     */
    private void measureWidth() {
        Display display = adManagerCallback.getActivity().getWindowManager().getDefaultDisplay();

        DisplayMetrics displaymetrics = new DisplayMetrics();
        display.getMetrics(displaymetrics);
        adWidthLP = Math.round(displaymetrics.widthPixels / displaymetrics.density);
    }

    /**
     * Builds a stand-alone instance with no callback: it only marks itself fake and registers the
     * built-in providers. Methods that reach adManagerCallback cannot be used on such an instance.
     */
    public BaseInterstitial() {
        if (!haveInterstitials) {
            return;
        }

        fake = true;
        setupProviders();
    }

    /**
     * Forwards pause only when the current ad is a BaseAd. Clearing isResumed also makes a running
     * waterfall stop before its next provider.
     */
    public void onPause(Activity activity) {
        if (!haveInterstitials) {
            return;
        }

        isResumed = false;
        if (currAdProvider != null && currAdProvider instanceof BaseAd) {
            BaseAd baseAd = (BaseAd) currAdProvider;
            baseAd.onPause();
        }
    }

    /**
     * Setting isResumed is required for fetching: the waterfall loop quits as soon as it sees the
     * app is not resumed.
     */
    public void onResume(Activity activity) {
        if (!haveInterstitials) {
            return;
        }

        isResumed = true;
        if (currAdProvider != null && currAdProvider instanceof BaseAd) {
            BaseAd baseAd = (BaseAd) currAdProvider;
            baseAd.onResume();
        }
    }

    public void onStart(Activity activity) {
        if (!haveInterstitials) {
            return;
        }
    }

    public void onStop(Activity activity) {
        if (!haveInterstitials) {
            return;
        }
    }

    public void onDestroy(Activity activity) {
        if (!haveInterstitials) {
            return;
        }
    }

    public void onNewIntent() {
        if (!haveInterstitials) {
            return;
        }
    }

    /**
     * Only event -13 is handled; every other ID is ignored.
     */
    @Override
    public void onEvent(int eventID, Object param) {
        Logger.debug(TAG, "");

        switch (eventID) {
            case -13: {
                onNewIntent();
                break;
            }
        }
    }

    /**
     * Always reports that the returned intent was not consumed here.
     */
    public boolean hasReturned(Intent returnIntent) {
        return false;
    }

    public static Map<String, Ads> getAdProviderList() {
        return adProviders;
    }

    /**
     * Registers the "no-interstitial" entry, whose loads always succeed without showing anything.
     * Because the registry is static, calling this again replaces the earlier entry.
     */
    protected void setupProviders() {
        adProviders.put("no-interstitial", new NoInterstitialAds());
    }

    /**
     * Parses the name the same way as the fetch loop so that the registry key matches. It throws
     * IllegalArgumentException when no provider is registered under that key.
     */
    public void disableProvider(String adProviderName) {
        BaseAdManager.DynamicAdParams dapp = AdManager.dynamicSdkSetup(adProviderName);
        Logger.debug("==234==", "params = " + dapp);
        Ads ads = adProviders.get((dapp.isS2S ? "s2s:" : "") + dapp.name.toLowerCase(Locale.US));
        if (ads == null) {
            throw new IllegalArgumentException(adProviderName + " does not exist.");
        }

        ads.disable();
    }

    /**
     * Lists provider keys for a debug picker: every registry key plus every server-to-server entry
     * from the built-in list. The HashSet removes duplicates before sorting.
     */
    public static String[] getAvailableProviders() {
        Set<String> availableProviders = new HashSet<String>();

        availableProviders.addAll(adProviders.keySet());

        for (String adProvider: _s2sProviders) {
            BaseAdManager.DynamicAdParams da = AdManager.dynamicSdkSetup(adProvider);
            if (da.isS2S) {
                availableProviders.add("s2s:" + da.name);
            }
        }

        List<String> orderedAvailableProviders = new LinkedList<String>(availableProviders);
        // Sort order puts "no-interstitial" first, then non-"s2s" keys, then "s2s" keys, each
        // group ordered alphabetically without regard to case. For example, {"s2s:b", "zeta",
        // "no-interstitial", "Alpha"} becomes [no-interstitial, Alpha, zeta, s2s:b].
        Collections.sort(orderedAvailableProviders, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                if (lhs.equalsIgnoreCase("no-interstitial")) {
                    return -1;
                }
                if (rhs.equalsIgnoreCase("no-interstitial")) {
                    return 1;
                }

                if (lhs.startsWith("s2s") && !rhs.startsWith("s2s")) {
                    return 1;
                }
                if (!lhs.startsWith("s2s") && rhs.startsWith("s2s")) {
                    return -1;
                }

                return lhs.compareToIgnoreCase(rhs);
            }
        });

        // Both selection labels are inserted at index 0 in this order, so the final array starts
        // with "Grid defined" and then "All available". These two strings are the ones
        // setFullPageAdProviders checks for.
        orderedAvailableProviders.add(0, "All available");
        orderedAvailableProviders.add(0, "Grid defined");

        return orderedAvailableProviders.toArray(new String[]{});
    }

    /**
     * Applies grid parameters and runs init on each listed provider that is in the registry.
     * fetchInterstitial calls this on every fetch, so provider init may run many times.
     */
    public void init() {
        if (!haveInterstitials) {
            return;
        }

        // Reloads the stored response rather than using the caller's copy, then applies the manual
        // selection to it.
        JSONResponse jsonResponse = getJsonResponse();
        if(jsonResponse.fullPageAdProviders == null) {
            return;
        }

        String manuallySelectedProvider = getManuallySelectedProvider();
        setFullPageAdProviders(jsonResponse, manuallySelectedProvider);

        for (int i = 0; i < jsonResponse.fullPageAdProviders.size(); i++) {
            BaseAdManager.DynamicAdParams dapp = AdManager.dynamicSdkSetup(jsonResponse.fullPageAdProviders.get(i));
            Logger.debug("==234==", "params = " + dapp.params);

            // Entries with no registered provider are skipped without a warning here; the fetch
            // loop logs them later.
            Ads ads = adProviders.get((dapp.isS2S ? "s2s:" : "") + dapp.name.toLowerCase(Locale.US));
            if (ads == null) {
                continue;
            }
            ads.setGridParams(dapp.params);

            // A missing provider ID or a failed age gate disables that provider for the rest of
            // the process. The message is shown only in debug mode. Other exceptions from init
            // propagate to the caller.
            try {
                ads.init();
            } catch (MissingAdProviderIdException e) {
                ads.disable();
                showMsg(e.getMessage());
                Logger.error(TAG, "", e);
            } catch (AgeGateNotPassedException e) {
                ads.disable();
                showMsg(e.getMessage());
                Logger.error(TAG, "", e);
            }
        }
    }

    private void logWithScene(String event, String scene) {
        logWithDurationAndScene(event, null, -1, 0, scene);
    }

    /**
     * Builds alternating key/value pairs for the analytics event. p1 is the carrier (only when
     * non-empty), p2 the provider, p3 the duration (only for loaded, load-failed, clicked and
     * closed), p4 the load try, and p5 the failure kind (only for load-failed). The scene goes
     * only to the debug log. For example, a timeout on try 2 yields "interstitial-load-failed"
     * with p3 set to the elapsed ms, p4 set to "2" and p5 set to "timeout".
     */
    private void logWithDurationAndScene(String event, String provider, int loadTry, long duration, String scene) {
        event = "interstitial-" + event;

        List<String> list = new ArrayList<String>();

        String carrier = AdProviderBase.getCarrier();
        if (carrier.length() > 0) {
            list.add("p1");
            list.add(carrier);
        }

        list.add("p2");
        list.add(provider);

        // Compared against the name after the "interstitial-" prefix was added, so callers pass
        // bare names such as "loaded".
        if ("interstitial-loaded".equals(event) || "interstitial-load-failed".equals(event) || "interstitial-clicked".equals(event)
                || "interstitial-closed".equals(event)) {
            list.add("p3");
            list.add("" + duration);
        }

        list.add("p4");
        list.add("" + loadTry);

        // Any code other than no-fill or timeout, including the explicit error status, is logged
        // as "error".
        if ("interstitial-load-failed".equals(event)) {
            list.add("p5");
            switch (failedType) {
                case AdProviderBase.STATUS_NOFILL:
                    list.add("no-fill");
                    break;
                case AdProviderBase.STATUS_TIMEOUT:
                    list.add("timeout");
                    break;
                case AdProviderBase.STATUS_ERROR:
                    list.add("error");
                    break;
                default:
                    list.add("error");
                    break;
            }
        }

        adManagerCallback.getAdManager().logEvent(event, "ads", list.toArray(new String[]{}));

        // A show is logged a second time under the "ads-show" category, using the same parameters
        // plus the extra true flag.
        if ("interstitial-shown".equals(event)) {
            adManagerCallback.getAdManager().logEvent(event, "ads-show", true, list.toArray(new String[]{}));
        }

        Logger.debug("==880==", "event = " + event);
        Logger.debug("==880==", "provider = " + provider);
        Logger.debug("==880==", "index = " + loadTry);
        Logger.debug("==880==", "duration = " + duration);
        Logger.debug("==880==", "scene = " + scene);
    }

    /**
     * Logs a provider-specific event under the single name "interstitial-custom-event". The real
     * event name goes in p1, and "data" is added only when JSON is supplied.
     */
    private void logSimpleEvent(String eventName, String provider, int index, String data) {
        List<String> list = new ArrayList<String>();

        list.add("p1");
        list.add(eventName);

        list.add("p2");
        list.add(provider);

        list.add("p3");
        list.add("" + index);

        if (data != null) {
            list.add("data");
            list.add(data);
        }

        adManagerCallback.getAdManager().logEvent("interstitial-custom-event", "ads", list.toArray(new String[]{}));

        Logger.debug("==880==", "event = " + eventName);
        Logger.debug("==880==", "provider = " + provider);
        Logger.debug("==880==", "index = " + index);
        Logger.debug("==880==", "jsonData = " + data);
    }

    public Ads getCurrAdProvider() {
        return currAdProvider;
    }

    /**
     * Clears the current ad under adLock, so it cannot race with showInterstitial or adLoaded.
     */
    private void resetCurrAdProvider() {
        adLock.lock();
        try {
            currAdProvider = null;
        } finally {
            adLock.unlock();
        }
    }

    /**
     * Reads the stored response without the periodic override. If the stored response is missing
     * or unreadable it returns the default of 300 (5 * 60).
     */
    public long getAdFullScreenTimespan() {
        Activity activity = adManagerCallback.getActivity();

        JSONResponse jsonResponse = null;

        try {
            jsonResponse = Util.JSONToObj(activity, "jsonResponse", JSONResponse.class);
        } catch (IOException e) {
            //ignore
        }

        if (jsonResponse == null) {
            jsonResponse = new JSONResponse();
        }

        return jsonResponse.adFullScreenTimespan;
    }

    /**
     * Returns true only when the stored provider list contains the exact string "o7interstitial".
     * A missing response, a missing list or disabled interstitials all give false.
     */
    public static boolean shouldUseO7Interstitials(Activity activity) {
        if (!haveInterstitials) {
            return false;
        }

        JSONResponse jsonResponse = null;

        try {
            jsonResponse = Util.JSONToObj(activity, "jsonResponse", JSONResponse.class);
        } catch (IOException e) {
            //ignore
        }

        if (jsonResponse == null) {
            return false;
        }

        if (jsonResponse.fullPageAdProviders == null) {
            return false;
        }

        return jsonResponse.fullPageAdProviders.contains("o7interstitial");
    }

    /**
     * Setting the counter to 1 re-enables fetching after a loaded ad has been shown or has
     * expired.
     */
    public void resetShownFlag() {
        Logger.debug(TAG, "resetShownFlag(): current nShown: " + nShown + ", now setting nShown to 1");
        nShown = 1;
    }

    /**
     * A name ending in "_clip" selects the clip variant with the suffix removed, so "foo_clip"
     * creates a clip interstitial named "foo". The cast requires this object to be an
     * Interstitial.
     */
    private BaseAd newS2SInterstitial(String providerName, String timeoutParam, String params) {
        if (providerName.endsWith("_clip")) {
            return new S2SClipInterstitial((Interstitial) this, providerName.substring(0, providerName.length() - "_clip".length()), timeoutParam, params);
        }
        return new S2SInterstitial((Interstitial) this, providerName, timeoutParam, params);
    }

    /**
     * Rebuilds every server-to-server entry in the given list as a new registry instance. Any
     * instance already under the same key is finished first. Entries that are not server-to-server
     * are left alone.
     */
    private void setupS2S(List<String> adProviders) {
        if (adProviders == null) {
            return;
        }

        for (String adProvider : adProviders) {
            BaseAdManager.DynamicAdParams da = AdManager.dynamicSdkSetup(adProvider);

            if (!da.isS2S) {
                continue;
            }

            Ads ads = BaseInterstitial.adProviders.get("s2s:" + da.name);

            if (ads != null) {
                ads.finish();
            }

            // The key uses da.name as returned, without the lower-casing the fetch loop applies to
            // its lookup key.
            BaseInterstitial.adProviders.put("s2s:" + da.name, newS2SInterstitial(da.name, da.s2sVersion, da.params));
        }
    }

    public boolean shouldIgnoreOnePerSessionRule() {
        return ignoreOnePerSessionRule;
    }

    /**
     * Runs on the thread started by fetchAd. Because the method is synchronized, a second fetch
     * waits until the first one has returned. The method applies several gates, prepares the
     * provider list, then repeats waterfall passes until an ad loads, the app is paused, or
     * stopFetching is called. The current ad is cleared before the passes start.
     */
    private synchronized void fetchInterstitial(int nStopFetching, boolean ignoreOnePerSessionRule, String scene) {
        JSONResponse jsonResponse = getJsonResponse();

        long now = System.currentTimeMillis();
        // The cache window defaults to 120 s, which is 120 000 ms. Since lastFetchTime starts at
        // 0, the first fetch always takes this branch, and any ad fetched more than 120 s ago is
        // expired and nShown is reset to 1.
        if (now - lastFetchTime > jsonResponse.ad.maxInterstitialCachingTimeSeconds * 1000L) {
            if (currAdProvider != null) {
                currAdProvider.expire();
            }
            resetShownFlag();
        }

        // Read from shared preferences, so a show recorded by any instance counts.
        long lastAdShown = getLastAdShown();
        if (now - lastAdShown < MIN_TIME_SINCE_LAST_SHOWN_MILLIS) {
            return;
        }

        // A loaded ad is still waiting to be shown, so nothing new is fetched.
        if (nShown == 0) {
            Logger.debug(TAG, "nShown = 0, not fetching new ad");
            return;
        }

        Logger.debug("==888==", "Fetching interstitial");

        // Runs before the gates below, so even a fetch that is then refused drops the current ad.
        resetCurrAdProvider();

        try {
            // A read failure keeps whatever set was in memory, and the null check below covers the
            // case where nothing was ever saved.
            lastAdProviders = Util.JSONToObj(adManagerCallback.getActivity(), "interstitial.lastAdProviders", HashSet.class);
        } catch (IOException e) {
            //ignore
        }
        if (lastAdProviders == null) {
            lastAdProviders = new HashSet<String>();
        }

        // On a slow connection the fetch is skipped unless debug mode is on or the response sets
        // the flag to false.
        if (jsonResponse.dontShowFullPageAdsOnSlowConnection && !Connectivity.isConnectedFast(adManagerCallback.getActivity())
                && !adManagerCallback.isInDebugMode()) {
            return;
        }

        // Stored before the callback's gate is consulted, so shouldIgnoreOnePerSessionRule
        // reflects this request even when the fetch is refused here.
        this.ignoreOnePerSessionRule = ignoreOnePerSessionRule;
        if (!adManagerCallback.canShowInterstitial() && !adManagerCallback.isInDebugMode()) {
            return;
        }

        if(!adManagerCallback.getAdManager().canShowFullPageAd()) {
            return;
        }

        // Debug mode adds the built-in server-to-server entries to the list so that they can be
        // tested.
        if (adManagerCallback.isInDebugMode()) {
            if(jsonResponse.fullPageAdProviders == null) {
                jsonResponse.fullPageAdProviders = new ArrayList<String>();
            }
            AdManager.addOrReplaceProviders(_s2sProviders, jsonResponse.fullPageAdProviders);
        }

        // Must run before the waterfall, so that the "s2s:" keys it looks up map to fresh
        // instances built with this response's parameters.
        setupS2S(jsonResponse.fullPageAdProviders);

        String manuallySelectedProvider = getManuallySelectedProvider();

        setFullPageAdProviders(jsonResponse, manuallySelectedProvider);

        init();

        if (jsonResponse.fullPageAdProviders == null) {
            return;
        }

        if (jsonResponse.fullPageAdProviders.size() == 0) {
            return;
        }

        // A negative full-screen timespan in the response turns fetching off.
        if (jsonResponse.adFullScreenTimespan < 0) {
            return;
        }

        try {
            // Read without adLock by showInterstitial, which logs "failed" when a show is asked
            // for while a fetch runs and no ad is ready.
            fetchInProgress = true;

            int loadTry = 0;
            outer_loop:
            do {
                // walks the waterfall; when offline or a provider can't fetch, waits and starts over
                if (this.nStopFetching > nStopFetching) {
                    Logger.debug(TAG, "Fetch interstitial: Will stop fetching now");
                    break;
                }
                // The online check is evaluated before every provider. While offline no provider
                // is tried and the loop sleeps and repeats. In that state the loop ends only
                // through the stop count, because the resumed check is inside this loop.
                for (int i = 0; i < jsonResponse.fullPageAdProviders.size() && Util.isOnline(adManagerCallback.getActivity()); i++) {
                    if (!isResumed) {
                        Logger.debug(TAG, "Fetch interstitial: App is not resumed. Returning");
                        break outer_loop;
                    }

                    if (this.nStopFetching > nStopFetching) {
                        Logger.debug(TAG, "Fetch interstitial: Will stop fetching now");
                        break outer_loop;
                    }

                    // Counts attempts across passes, so the index given to loadAd and to the logs
                    // keeps growing on retries. The waterfall-started event fires only on the
                    // first attempt.
                    loadTry++;

                    if (loadTry == 1) {
                        Logger.debug("==877==", "start interstitial waterfall");
                        adManagerCallback.getAdManager().logEvent("interstitial-waterfall-started", "ads", new String[0]);
                    }

                    BaseAdManager.DynamicAdParams dapp = AdManager.dynamicSdkSetup(jsonResponse.fullPageAdProviders.get(i));
                    Logger.debug("==234==", "params = " + dapp);
                    // Lookup key: "s2s:" plus the lower-cased name for server-to-server entries,
                    // otherwise just the lower-cased name, matching how setupProviders and
                    // setupS2S fill the map.
                    Ads ads = adProviders.get((dapp.isS2S ? "s2s:" : "") + dapp.name.toLowerCase(Locale.US));

                    if (ads == null) {
                        Logger.error(TAG, "The adprovider by the name: " + dapp.name + ", was not found. Returning", new Exception());
                        continue;
                    }

                    if (ads.disabled()) {
                        Logger.error("==720==", "Disabled interstitital: " + dapp.name.toLowerCase(Locale.US));
                        continue;
                    }

                    // In "All available" mode each provider class is tried at most once per pass;
                    // the set is cleared before the next pass.
                    if ("All available".equalsIgnoreCase(manuallySelectedProvider)) {
                        if (lastAdProviders.contains(ads.getClass().getName())) {
                            continue;
                        }
                    }

                    if (ads.canFetchNewAd()) {
                        // Each attempt loads on a fresh instance, while the registry entry stays
                        // as a prototype. The grid name keeps the original case, unlike the lookup
                        // key.
                        ads = ads.newInstance();
                        ads.setGridName((dapp.isS2S ? "s2s:" : "") + dapp.name);

                        if (ads.disabled()) {
                            Logger.debug("==720==", "Disabled: " + ads);
                            continue;
                        }

                        Logger.debug("==010==", "Trying adProvider " + ads.getName());

                        // Saved after every attempt so that a restart in the middle of a pass does
                        // not retry the same classes.
                        lastAdProviders.add(ads.getClass().getName());

                        try {
                            Util.ObjToJSON(adManagerCallback.getActivity(), "interstitial.lastAdProviders", lastAdProviders);
                        } catch (IOException e) {
                            //ignore
                        }

                        showMsg("Try interstitial " + ads.getName());

                        long fetchStartMillis = System.currentTimeMillis();
                        ads.setScene(scene);

                        Logger.debug(TAG, "fetchInterstitial(): current nShown: " + nShown);
                        // Blocks this thread until the provider signals a load or failure, or its
                        // timeout runs out.
                        ads.loadAd(i);
                        // adLoaded sets currAdProvider while loadAd waits, so a non-null value
                        // here means this attempt filled. The cache timer starts from when the
                        // attempt began, not when it ended.
                        if (currAdProvider != null) {
                            Logger.debug(TAG, "fetchInterstitial(): nShown is now being set to 0");
                            nShown = 0;
                            lastFetchTime = fetchStartMillis;
                            break outer_loop;
                        }
                    } else {
                        // A provider that cannot fetch ends the whole pass; the providers after it
                        // wait until the next pass.
                        break;
                    }
                }

                // Reached only when a pass ends without an ad. The tried-set is emptied in memory
                // only, and the next save writes the new set.
                lastAdProviders = new HashSet<String>();
                try {
                    Thread.sleep(SLEEP_BETWEEN_CYCLES_SECONDS * 1000L);
                } catch (InterruptedException e) {
                    //ignore
                }
            } while (true);

        } finally {
            // Cleared on every exit from the loop, including a break after a successful load.
            fetchInProgress = false;
        }

        Logger.debug("==010==", "currAdProvider = " + (currAdProvider == null ? null : currAdProvider.getName()));
    }

    /**
     * Tests only the first entry of the list. init and fetchAd are posted to the main thread and
     * the method returns true at once. It skips loadAd, so there is no timeout wait, no
     * "requested" event and no update to the fetch state.
     */
    public boolean fetchInterstitialAutomaticTest() {
        JSONResponse jsonResponse = getJsonResponse();

        resetCurrAdProvider();

        if (adManagerCallback.isInDebugMode()) {
            if(jsonResponse.fullPageAdProviders == null) {
                jsonResponse.fullPageAdProviders = new ArrayList<String>();
            }
            AdManager.addOrReplaceProviders(_s2sProviders, jsonResponse.fullPageAdProviders);
        }

        setupS2S(jsonResponse.fullPageAdProviders);

        String manuallySelectedProvider = getManuallySelectedProvider();

        setFullPageAdProviders(jsonResponse, manuallySelectedProvider);

        BaseAdManager.DynamicAdParams dapp = AdManager.dynamicSdkSetup(jsonResponse.fullPageAdProviders.get(0));
        // Looks up only by the lower-cased name, without the "s2s:" prefix the fetch loop adds.
        Ads ads = adProviders.get(dapp.name.toLowerCase(Locale.US));
        if (ads == null) {
            Logger.warning("AdsTesting", "The provider " + dapp.name + ", does not exist");
            return false;
        }
        final Ads finalAdProvider = ads.newInstance();
        finalAdProvider.setGridName(dapp.name);

        showMsg("Try interstitial " + finalAdProvider.getName());

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                finalAdProvider.init();
                finalAdProvider.fetchAd();
            }
        });

        return true;
    }

    /**
     * "Grid defined" keeps the configured list. "All available" replaces it with every registry
     * key in map order. Any other value replaces it with the single entry AdManager builds for
     * that name.
     */
    private void setFullPageAdProviders(JSONResponse jsonResponse, String manuallySelectedProvider) {
        if (!"Grid defined".equalsIgnoreCase(manuallySelectedProvider)) {
            if ("All available".equalsIgnoreCase(manuallySelectedProvider)) {
                jsonResponse.fullPageAdProviders = new ArrayList<String>(adProviders.keySet());
            } else {
                jsonResponse.fullPageAdProviders = new ArrayList<String>();
                jsonResponse.fullPageAdProviders.add(AdManager.getHardcodedProviderInfo(manuallySelectedProvider, _s2sProviders));
            }
        }
    }

    /**
     * Never null: the preference defaults to "Grid defined" before the ad manager maps the name
     * onto a grid entry. Each call reloads the stored response.
     */
    @NonNull
    private String getManuallySelectedProvider() {
        String manualProvider = adManagerCallback.getPreferences().getString(INTERSTITIAL_PROVIDERS_MANUAL_LIST, "Grid defined");

        return getAdManagerCallback().getAdManager().matchDebugAdproviderNameWithGridName(getJsonResponse().fullPageAdProviders, manualProvider);
    }

    /**
     * commit writes synchronously and returns whether the write succeeded.
     */
    public boolean setManuallySelectedProvider(String key) {
        return adManagerCallback.getPreferences().edit().putString(INTERSTITIAL_PROVIDERS_MANUAL_LIST, key).commit();
    }

    /**
     * Never null: a missing or unreadable stored response becomes the defaults. When a periodic
     * response is present, its provider list replaces the stored one, and all other fields keep
     * their stored values.
     */
    @NonNull
    private JSONResponse getJsonResponse() {
        JSONResponse jsonResponse = null;

        try {
            jsonResponse = Util.JSONToObj(adManagerCallback.getActivity(), "jsonResponse", JSONResponse.class);
        } catch (IOException e) {
            //ignore
        }

        if (jsonResponse == null) {
            jsonResponse = new JSONResponse();
        }

        // *** periodic full-page ad
        JSONResponse periodicAdResponse = AdManager.usePeriodicAdsOverGridAds(adManagerCallback.getActivity(), JSONResponse.class);
        if (periodicAdResponse != null) {
            Logger.debug("==1010==", "using periodicAdResponse");
            jsonResponse.fullPageAdProviders = periodicAdResponse.fullPageAdProviders;
        }
        return jsonResponse;
    }

    /**
     * Bound to the main looper, so posted work runs on the UI thread, where toasts and provider
     * fetches run.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Created lazily and reused, so a new message replaces the text of the one on screen instead
     * of stacking toasts.
     */
    private Toast toast;

    /**
     * Debug-only status message. Toast creation and display are posted to the main thread, so this
     * can be called from the fetch thread.
     */
    public void showMsg(final String msg) {
        if (!adManagerCallback.isInDebugMode()) {
            return;
        }

        Activity activity = adManagerCallback.getActivity();

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (toast == null) {
                    toast = Toast.makeText(adManagerCallback.getActivity().getApplicationContext(), "", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                }

                toast.setText(msg);
                toast.show();
            }
        });
    }

    /**
     * Holds adLock for the whole check-and-show so that adLoaded or a reset cannot change the
     * current ad halfway through. Each gate returns false without changing any state.
     */
    private boolean showInterstitial(String scene) {
        adLock.lock();
        try {
            if (adManagerCallback.isRecording()) {
                return false;
            }

            if (!Util.isOnline(adManagerCallback.getActivity())) {
                return false;
            }

            if (!adManagerCallback.canShowInterstitial() && !adManagerCallback.isInDebugMode()) {
                return false;
            }

            if(!adManagerCallback.getAdManager().canShowFullPageAd()) {
                return false;
            }

            // A show asked for while a fetch is running is logged as "failed"; with no fetch
            // running nothing is logged.
            if (currAdProvider == null) {
                if (fetchInProgress) {
                    logWithScene("failed", scene);
                }

                return false;
            }

            // When the provider refuses to show, the ad stays current and the counter is
            // unchanged.
            if (!currAdProvider.showAd()) {
                return false;
            }

            currAdProvider.logShownEvent(scene);

            Logger.debug(TAG, "showInterstitial(): current nShown: " + nShown + ", now setting nShown to " + (nShown + 1));
            // Usually raises nShown from 0 to 1, which allows the next fetch.
            nShown++;
            setLastAdShown();

            // In debug mode the same ad stays current and can be shown again.
            if (!adManagerCallback.isInDebugMode()) {
                resetCurrAdProvider();
            }
        } finally {
            adLock.unlock();
        }

        return true;
    }

    /**
     * Stores the show time in the private "prefs" file; the key spelling must match the getter
     * below. commit writes synchronously, before the callback is told about the show.
     */
    private void setLastAdShown() {
        SharedPreferences.Editor ed = adManagerCallback.getActivity().getSharedPreferences("prefs", 0).edit();
        ed.putLong("Interstital.lastInterstitialShown", System.currentTimeMillis());
        ed.commit();
        adManagerCallback.interstitialShown();
    }

    public long getLastAdShown() {
        return getLastAdShown(adManagerCallback.getActivity());
    }

    /**
     * Static so that callers without an instance can read it. It returns 0 when no show was ever
     * recorded, so the one-second gate never blocks the first fetch.
     */
    public static long getLastAdShown(Context activity) {
        SharedPreferences prefs = activity.getSharedPreferences("prefs", 0);
        return prefs.getLong("Interstital.lastInterstitialShown", 0);
    }

    /**
     * Ignores the one-per-session rule by default; fetchAdWithScene passes false instead.
     */
    public void fetchAd() {
        fetchAd(true);
    }

    public void fetchAdWithScene(String scene) {
        fetchAd(false, scene);
    }

    public void fetchAd(final boolean ignoreOnePerSessionRule) {
        fetchAd(ignoreOnePerSessionRule, null);
    }

    /**
     * Each call starts a new thread. The stop count is read on that thread when it starts, so
     * stopFetching only ends fetches that had already read it.
     */
    public void fetchAd(final boolean ignoreOnePerSessionRule, final String scene) {
        if (!haveInterstitials) {
            return;
        }

        new Thread() {
            @Override
            public void run() {
                fetchInterstitial(nStopFetching, ignoreOnePerSessionRule, scene);
            }
        }.start();
    }

    /**
     * Not synchronized and not volatile; running fetch loops compare against it before each
     * provider and each pass.
     */
    public void stopFetching() {
        nStopFetching++;
    }

    public boolean showAd() {
        return showAdWithScene(null);
    }

    public boolean showAdWithScene(String scene) {
        if (!haveInterstitials) {
            return false;
        }
        return showInterstitial(scene);
    }

    /**
     * Calls the provider's hideAd but does not clear the current ad.
     */
    public void hideAd() {
        if (!haveInterstitials) {
            return;
        }

        if (currAdProvider == null) {
            return;
        }

        currAdProvider.hideAd();
    }

    /**
     * Reports whether the provider says it holds an ad, which for the "no-interstitial" entry is
     * always false.
     */
    public boolean haveAd() {
        if (!haveInterstitials) {
            return false;
        }

        if (currAdProvider == null) {
            return false;
        }
        return currAdProvider.haveAd();
    }

    /**
     * Runs on its own thread because it takes adLock. The new fetch runs on yet another thread and
     * waits briefly for adLock when it resets the current ad. Nothing happens when there is no
     * current ad.
     */
    public void ageGateForceLoadNewAd() {
        new Thread() {
            @Override
            public void run() {
                adLock.lock();
                try {
                    if (currAdProvider == null) {
                        return;
                    }
                    currAdProvider.invalidate();
                    fetchAd();

                } finally {
                    adLock.unlock();
                }
            }
        }.start();
    }

    public boolean isTestMode() {
        return adManagerCallback.getAdManager().runAdsInTestMode();
    }

    public static int getFingerPrint(String adProviderName) {
        return AdManager.getFingerPrint(adProviderName, fullPageFingerPrints);
    }


    /**
     * Contract between the fetch loop and a provider. Registry entries act as prototypes: the loop
     * checks disabled and canFetchNewAd, calls newInstance, sets the grid name and scene, then
     * calls loadAd. The loaded instance becomes current and receives show, hide, lifecycle and
     * logging calls.
     */
    public interface Ads {
        void loadAd(int loadTry);

        boolean canFetchNewAd();

        void fetchAd();

        boolean showAd();

        void expire();

        void hideAd();

        boolean haveAd();

        String getName();

        String getStatsName();

        Ads newInstance();

        void init();

        void finish();

        void disable();

        boolean disabled();

        void setGridParams(String gridParamsString);

        void setScene(String scene);

        void logShownEvent(String scene);

        void logClickedEvent();

        void logClosedEvent();

        void setGridName(String gridName);

        String getGridName();

        void onResume();

        void onPause();

        void invalidate();
    }

    /**
     * Default provider base with no-op hooks. As an inner class it shares the outer instance's
     * current ad, locks, handler and logging. Subclasses implement fetchAd and report the result
     * through adLoaded or adFailed.
     */
    public abstract class BaseAd<T extends BaseAdManager.GridParams> implements Ads {
        protected int adShown;

        private boolean disabled;

        /**
         * Set the first time this instance becomes the current ad; later adLoaded calls do not
         * change it.
         */
        protected boolean wasAdLoaded;

        private int index;

        private T gridParams;

        private long loadStartMillis;

        /**
         * True only while loadAd waits on the condition, so a subclass can tell whether a callback
         * belongs to a running fetch.
         */
        private boolean mIsCurrentAdProviderFetchInProgress;

        /**
         * Pairs a waiting loadAd with the callback that wakes it; it is a different lock from the
         * outer adLock.
         */
        private Lock loadLock = new ReentrantLock();
        private Condition loadCond = loadLock.newCondition();

        /**
         * Maximum wait in loadAd. copyGridParams overrides it with a positive grid timeout.
         */
        private long timeout = AdManager.INTERSTITIAL_AD_REFRESH_TIMEOUT;

        long getTimeout() {
            return timeout;
        }

        private AdProviderBase.FingerprintPayload fpPayload;

        private String gridName;

        private String scene;

        @Override
        public void init() {}

        @Override
        public void finish() {}

        /**
         * Sticky: nothing here re-enables a disabled provider, and the fetch loop skips it from
         * then on.
         */
        @Override
        public void disable() {
            Logger.warning(TAG, "Disabling " + getName());
            disabled = true;
        }

        @Override
        public boolean disabled() {
            return disabled;
        }

        @Override
        public void onPause() {}

        @Override
        public void onResume() {}

        /**
         * Stats key such as "interstitial:NoInterstitialAds:3", where the last part is the load
         * try from loadAd. It is 0 before any load.
         */
        @Override
        public String getStatsName() {
            return "interstitial:" + getName() + ":" + index;
        }

        /**
         * Stores the show time in the outer instance, where the clicked and closed durations
         * measure from it.
         */
        @Override
        public void logShownEvent(String scene) {
            shownTime = System.currentTimeMillis();

            logWithScene("shown", scene);
        }

        /**
         * Duration since the last logged show; if no show was logged, shownTime is 0 and the
         * result is the current epoch time.
         */
        @Override
        public void logClickedEvent() {
            long duration = System.currentTimeMillis() - shownTime;

            logWithDuration("clicked", duration);
        }

        @Override
        public void logClosedEvent() {
            long duration = System.currentTimeMillis() - shownTime;

            logWithDuration("closed", duration);

            // Tells the callback registered with the ad manager that the ad closed, when one is
            // registered.
            AdInterfaces.UnityAdManagerCallback unityAdManagerCallback = getAdManager().getUnityAdManagerCallback();
            if (unityAdManagerCallback != null) {
                unityAdManagerCallback.interstitialWasClosed();
            }
        }

        private void log(String event) {
            logWithDuration(event, 0);
        }

        private void logWithScene(String event, String scene) {
            logWithDurationAndScene(event, 0, scene);
        }

        private void logWithDuration(String event, long duration) {
            logWithDurationAndScene(event, duration, null);
        }

        /**
         * Routes the event to the outer logger with this provider's grid name and load index.
         */
        private void logWithDurationAndScene(String event, long duration, String scene) {
            BaseInterstitial.this.logWithDurationAndScene(event, getGridName(), index, duration, scene);
        }

        protected void logEvent(String event) {
            logEvent(event, null);
        }

        /**
         * Custom events use the outer simple-event format, tagged with the grid name and load
         * index.
         */
        protected void logEvent(String event, String jsonData) {
            BaseInterstitial.this.logSimpleEvent(event, getGridName(), index, jsonData);
        }

        @Override
        public void setScene(String scene) {
            this.scene = scene;
        }

        /**
         * Called on the fetch thread. It posts fetchAd to the main thread and then waits for
         * adLoaded or adFailed to signal, or for the timeout. While it waits the fetch loop cannot
         * move on.
         */
        @Override
        public void loadAd(int loadTry) {
            // Set before the wait so the stats key and log index used by the callbacks match this
            // attempt.
            index = loadTry;
            loadLock.lock();
            try {
                mIsCurrentAdProviderFetchInProgress = true;
                adManagerCallback.getActivity();
                logWithScene("requested", scene);
                // A non-zero start time tells the callbacks that stats for this load are still
                // unrecorded.
                loadStartMillis = System.currentTimeMillis();

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        fetchAd();
                    }
                });

                try {
                    Logger.debug("==loadCond==", "loadAd awaiting signal: " + loadCond);
                    // loadLock is held while fetchAd is posted, and await releases it atomically.
                    // A callback on the main thread therefore blocks on the lock until the wait
                    // has begun, so its signal cannot be lost. On timeout adFailed(STATUS_TIMEOUT) records the
                    // failure; the lock is reentrant.
                    if (loadCond.await(getTimeout(), TimeUnit.MILLISECONDS)) {
                        Logger.debug("==loadCond==", "loadAd condition signaled: " + loadCond);
                    } else {
                        Logger.debug("==loadCond==", "loadAd failed: " + loadCond);
                        // 2: timeout
                        adFailed(AdProviderBase.STATUS_TIMEOUT);
                    }
                } catch (InterruptedException e) {
                    //ignore
                }
            } finally {
                // Reset on every exit, whether the wait was signalled, timed out or interrupted.
                mIsCurrentAdProviderFetchInProgress = false;
                loadLock.unlock();
            }
        }

        protected boolean isCurrentAdProviderFetchInProgress() {
            return mIsCurrentAdProviderFetchInProgress;
        }

        /**
         * Records stats and the "loaded" event once per load, makes this instance current if no
         * other ad is, and then wakes loadAd. The three steps use different locks in turn, never
         * holding two at once.
         */
        public void adLoaded() {
            Logger.debug("==010==", "adLoaded, provider = " + getName());

            synchronized (this) {
                // Clearing the start time makes a later adFailed, such as the timeout path, skip
                // its stats. The reported duration is capped at the timeout, so a timeout of 5000
                // ms with 7200 ms elapsed records 5000.
                if (loadStartMillis != 0) {
                    long duration = System.currentTimeMillis() - loadStartMillis;
                    loadStartMillis = 0;

                    getAdManager().updateStats(getStatsName(), AdProviderBase.STATUS_OK, duration < getTimeout() ? duration : getTimeout());

                    logWithDuration("loaded", duration);
                }
            }

            adLock.lock();
            try {
                // The first provider to load wins. A late load from another provider is ignored,
                // but it still signals its own waiter.
                if (currAdProvider == null) {
                    currAdProvider = this;
                    showMsg("Loaded interstitial " + getName());
                    adManagerCallback.interstitialLoaded();
                    wasAdLoaded = true;
                }
            } finally {
                adLock.unlock();
            }

            // Signalling while holding loadLock means a callback that fires while fetchAd is being
            // posted blocks until loadAd is waiting. If no load is waiting, the signal does
            // nothing.
            loadLock.lock();
            try {
                Logger.debug("==loadCond==", "loadAd signal success <<< :" + loadCond);
                loadCond.signal();
            } finally {
                loadLock.unlock();
            }
        }

        /**
         * Records stats and the "load-failed" event once per load, then wakes loadAd. A failure
         * after a load, or a second failure, only shows the message and signals.
         */
        public void adFailed(int failType) {
            Logger.debug("==010==", "adFailed, provider = " + getName());

            synchronized (this) {
                if (loadStartMillis != 0) {
                    long duration = System.currentTimeMillis() - loadStartMillis;
                    loadStartMillis = 0;

                    getAdManager().updateStats(getStatsName(), failType, duration < getTimeout() ? duration : getTimeout());

                    // Stored before logging because logWithDurationAndScene reads this field to
                    // choose the p5 value.
                    BaseInterstitial.this.failedType = failType;
                    logWithDuration("load-failed", duration);
                }
            }

            showMsg("Failed interstitial " + getName());
            loadLock.lock();
            try {
                Logger.debug("==loadCond==", "loadAd signal fail: " + loadCond);
                loadCond.signal();
            } finally {
                loadLock.unlock();
            }
        }

        @Override
        public void expire() {
            Logger.debug(TAG, "Ad expired.");
        }

        /**
         * Base providers can always fetch; a false result makes the fetch loop end its current
         * pass.
         */
        @Override
        public boolean canFetchNewAd() {
            return true;
        }

        @Override
        public void hideAd() {}

        public Activity getActivity() {
            return getAdManagerCallback().getActivity();
        }

        public boolean isInTestMode() {
            return getAdManagerCallback().getAdManager().runAdsInTestMode();
        }

        /**
         * setTimestampAndPayload must run first; until then fpPayload is null and both getters
         * throw NullPointerException.
         */
        public int getPayload() {
            return fpPayload.payload;
        }

        public long getTimestamp() {
            return fpPayload.timestamp;
        }

        public void setTimestampAndPayload() {
            fpPayload = new AdProviderBase.FingerprintPayload();
        }

        public AdManager getAdManager() {
            return adManagerCallback.getAdManager();
        }

        @Override
        public String getName() {
            return getClass().getSimpleName();
        }

        @Override
        public void setGridName(String gridName) {
            this.gridName = gridName;
        }

        /**
         * Falls back to the simple class name when the fetch loop has not set a grid name.
         */
        @Override
        public String getGridName() {
            return gridName == null ? getName() : gridName;
        }

        @Override
        public void invalidate() {}

        /**
         * Starts from fresh defaults from newGridParams and replaces them with the parsed JSON. If
         * parsing fails, the defaults are kept and only a debug log is written. When the class
         * name of the defaults matches either listed name, the JSON is not parsed at all.
         */
        @Override
        public void setGridParams(String gridParamsString) {
            Logger.debug("==234==", "json = " + gridParamsString);

            gridParams = newGridParams();
            Logger.debug("==234==", "new gridParams  = " + gridParams);

            String name = gridParams.getClass().getName();

            if ((name != null) && ((name.contains("S2SInterstitial")) || (name.contains("S2SClipInterstitial")))) {
                Logger.debug("==234==", "Skipping S2S class from setting grid params with name: " + gridParams.getClass().getName());
                return;
            }
            try {
                gridParams = (T) Util.JSONStringToObj(gridParamsString, gridParams.getClass());
                Logger.debug("==234==", "grid gridParams = " + gridParams);
            } catch (Exception e) {
                Logger.debug("==234==", "" + e, e);
            }
        }

        /**
         * When nothing was set it returns new defaults without storing them, so each call creates
         * a new object.
         */
        protected T getGridParams() {
            return gridParams == null ? newGridParams() : gridParams;
        }

        protected abstract T newGridParams();

        /**
         * Shares the other instance's grid params object rather than copying it. The timeout is
         * taken from cfg only when it is positive; otherwise the current timeout is kept.
         */
        protected BaseAd copyGridParams(BaseAd baseAd) {
            gridParams = (T) baseAd.gridParams;

            if (gridParams != null && gridParams.cfg != null && gridParams.cfg.timeout > 0) {
                timeout = baseAd.gridParams.cfg.timeout;
            }

            return this;
        }
    }

    /**
     * Fields read from the stored "jsonResponse" JSON, with defaults used when a field or the
     * whole response is missing.
     */
    private static class JSONResponse implements NonObfuscatable {
        public List<String> fullPageAdProviders;
        /**
         * Default of 300. Only its sign is checked here: a negative value turns fetching off.
         */
        public long adFullScreenTimespan = 5 * 60L;
        public boolean dontShowFullPageAdsOnSlowConnection = true;
        public Ad ad = new Ad();

        public static class Ad implements NonObfuscatable {
            /**
             * Default cache window of 120 s, used by fetchInterstitial to expire a loaded ad.
             */
            public long maxInterstitialCachingTimeSeconds = 2 * 60L;
        }
    }

    /**
     * Placeholder provider that always fills: it reports a load at once and reports a show as
     * successful without displaying anything.
     */
    private class NoInterstitialAds extends BaseAd {

        @Override
        public void fetchAd() {
            // Runs on the main thread posted by loadAd; adLoaded then waits for loadLock until
            // loadAd begins its wait.
            adLoaded();
        }

        @Override
        public boolean showAd() {
            // Lets the ad manager know a show was requested, then reports success so that the show
            // counter and show time are updated.
            getAdManager().checkIfInterstitialWillBeShown(getName());

            return true;
        }

        @Override
        public boolean haveAd() {
            // Always false, so haveAd reports no ad even while this placeholder is current.
            return false;
        }

        @Override
        public Ads newInstance() {
            return new NoInterstitialAds();
        }

        @Override
        protected BaseAdManager.GridParams newGridParams() {
            return new BaseAdManager.GridParams(){};
        }
    }
}

/*
 * Runs the rotating banner slot and holds the ad settings that banners and full-page ads share.
 * setupAdProviders reads the stored grid into jsonResponse, turns its second-based values into
 * static millisecond timings, and builds the adProviders waterfall from registeredProviders. start
 * then posts an AdRoller to a handler thread: the roller waits until ads are visible, loads
 * through the waterfall until one provider succeeds, shows that provider and sleeps until the next
 * load. Visibility depends on nResumed and isHidden, guarded by sleepLock; onPause, onResume,
 * showAds and hideAds change them. The class also saves load statistics and answers age-gate,
 * tracking and full-page timing checks.
 */
package com.ixtenix.talkingfriends.ad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.ixtenix.ads.R;
import com.ixtenix.ads.barcode.AdBarcodePainter;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.o7interstitial.O7InterstitialViewHelper;
import com.ixtenix.funnetworks.tracker.EventTracker;
import com.ixtenix.funnetworks.util.Connectivity;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.funnetworks.util.agegate.AgeGateUtil;
import com.ixtenix.talkingfriends.ActivityCallbacks;
import com.ixtenix.talkingfriends.ad.interstitials.BaseInterstitial;
import com.ixtenix.talkingfriends.ad.premium.Premium;
import com.ixtenix.talkingfriends.exceptions.AgeGateNotPassedException;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;
import com.ixtenix.talkingfriends.gui.O7AdLabelImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Concrete managers extend this class. The callback, the handler threads and the timing fields are
 * static, so every instance shares them, and the callback set by the most recently constructed
 * instance is the one they all use.
 */
public abstract class BaseAdManager extends CommonAdManager {

    public static final boolean IS_FAKE = false;

    /**
     * Set when the class loads. canShowFullPageAd measures the delay before the first full-page ad
     * from this moment.
     */
    private static final long APP_START_TIME = System.currentTimeMillis();

    /**
     * Storage name that loadAdStats reads AdStats from and storeAdStats writes it to, both through
     * Util.
     */
    private static final String AD_STATS_FILE_NAME = "com.ixtenix.talkingfriends.ad.AdManager.AdStats";
    /**
     * Choices for manual provider selection. The first two entries are the selection modes that
     * setupAdProviders checks for. setupS2S appends each s2s partner from the grid and re-sorts
     * the array.
     */
    public static String[] availableProviders = {"Grid defined", "All available",
            "NoBanner", "o7offline", "outfit7"};
    private static final String TAG = "BaseAdManager";

    public static final int TYPE_BANNER = 0;
    public static final int TYPE_INTERSTITIAL = 1;
    public static final int TYPE_INTERSTITIAL_VIDEO = 2;
    public static final int TYPE_REWARDED_VIDEO = 3;
    public static final int TYPE_VPAID_INTERSTITIAL = 4;
    public static final int TYPE_VPAID_REWARDED = 5;

    /**
     * Barcode style used while no grid response is loaded.
     */
    private static boolean USE_EXTENDED_BARCODE_DEFAULT = true;

    /**
     * One parsed grid provider entry, as built by dynamicSdkSetup: a name, an optional s2s
     * version, and the rest of the entry as params.
     */
    public static class DynamicAdParams {
        public String name;
        public boolean isS2S = false;
        /**
         * Stays "-1" for non-s2s entries, because only the three-argument constructor sets a
         * version.
         */
        public String s2sVersion = "-1";
        public boolean isO7Provider = false;
        public String params;

        public DynamicAdParams(String name, String params) {
            this.name = name;
            this.params = params;
        }

        public DynamicAdParams(String name, String s2sVersion, String params) {
            isS2S = true;
            this.name = name;
            this.s2sVersion = s2sVersion;
            this.params = params;
        }

        /**
         * Used for entries with no colon, so params is null.
         */
        public DynamicAdParams(String param) {
            this(param, null);
        }

        @Override
        public String toString() {
            return "DynamicAdParams" + "(" + "name: " + name + ", "
                    + "params: " + params + ")@" + hashCode();
        }
    }

    public static final String AD_PROVIDER_NO_BANNER = "NoBanner";
    public static final String AD_PROVIDER_OUTFIT7 = "outfit7";
    public static final String AD_PROVIDER_O7OFFLINE = "o7offline";
    public static final String AD_PROVIDER_ADX = "adx";
    public static final String AD_PROVIDER_ADX_2ND = "adx-2nd";
    public static final String AD_PROVIDER_ADX_13PLUS = "adx-13plus";
    public static final String AD_PROVIDER_IQZONE = "iqzone";
    public static final String AD_PROVIDER_JINKE = "jinke";
    public static final String AD_PROVIDER_ADMOB = "adMob";
    public static final String AD_PROVIDER_INMOBI = "InMobi";
    public static final String AD_PROVIDER_MILLENIAL_MEDIA = "MillenialMedia";
    public static final String AD_PROVIDER_MILLENIAL_MEDIA_PREMIUM = "MillenialMedia-premium";
    public static final String AD_PROVIDER_MILLENNIAL_MEDIA = "MillenialMedia";
    public static final String AD_PROVIDER_MILLENNIAL_MEDIA_PREMIUM = "MillenialMedia-premium";
    public static final String AD_PROVIDER_MOPUB = "mopub";
    public static final String AD_PROVIDER_MOPUB_TWITTER = "mopub-twitter";
    public static final String AD_PROVIDER_NEXAGE = "nexage";
    public static final String AD_PROVIDER_NEXAGE_RTB = "nexage-rtb";
    public static final String AD_PROVIDER_INMOBI_13PLUS = "InMobi-13plus";
    public static final String AD_PROVIDER_FB = "facebook";
    public static final String AD_PROVIDER_SMAATO = "smaato";
    public static final String AD_PROVIDER_SMAATO_2ND = "smaato-2nd";
    public static final String AD_PROVIDER_SMAATO_13PLUS = "smaato-13plus";
    public static final String GRID_ORDER = "Grid defined";
    public static final String ALL_AVAILABLE = "All available";

    // Provider names; a provider's fingerprint is its 1-based position in this list
    public static String[] bannerFingerPrints = { "adMob", "InMobi",
            "MillenialMedia", "MillenialMedia-premium", "o7offline", "outfit7",
            "mopub", "nexage", "nexage-rtb", "facebook", "adx", "s2s:adjapon",
            "s2s:adsyolo", "s2s:dmg", "s2s:lifestreet", "s2s:nasmedia",
            "s2s:pml", "s2s:smaato", "s2s:tapsense", "s2s:todacell",
            "s2s:vserv", "s2s:wapstart" };

    /**
     * Grid configuration loaded by setup. It is null until the first setup, and many getters
     * return their built-in defaults while it is null.
     */
    JSONResponse jsonResponse;
    /**
     * Static so that the static age-gate, tracking and AdStats code can reach the activity and the
     * manager. Each constructor overwrites it.
     */
    private static AdManagerCallback adManagerCallback;

    private static boolean adTrackingDisabled;

    /**
     * Maps a lowercase provider name, or "s2s:" plus the partner name, to that provider's
     * instances. The put override in the constructor stamps each instance with the key as its
     * remote grid name.
     */
    Map<String, List<AdProvider>> registeredProviders;

    /**
     * These three are millisecond values that setup computes from the grid. Each is -1 until setup
     * runs.
     */
    private static long AD_NEXT_LOAD_INTERVAL = -1;
    private static long AD_INITIAL_LOAD_INTERVAL = -1;
    private static long AD_SLEEP_BEFORE_NEXT_CYCLE = -1;

    /**
     * How long the roller waits after a round that queued no ad, or while offline, or while the
     * offline banner is shown.
     */
    private static final long NO_WORKING_AD_PROVIDER_REFRESH_INTERVAL = 5000;

    /**
     * Looper that runs the initial offline ad and then the AdRoller loop. It is started in the
     * static block below.
     */
    private static final HandlerThread handlerThread = new HandlerThread(
            "AdManagerHandlerThread");
    private static Handler handler;

    /**
     * Milliseconds before the same provider may load again. setup overwrites it from
     * adRefreshInterval and sets 10 seconds in debug mode.
     */
    static long AD_REFRESH_INTERVAL = 30000;
    /**
     * Banner load timeout in milliseconds. setup recomputes it from bLTS, or from adLoadTimeout
     * when bLTS is -1.
     */
    public static long AD_REFRESH_TIMEOUT = 10000;
    private static long AD_MINIMAL_SHOW_DURATION_MILLIS = 10000;

    /**
     * Interstitial load timeout in milliseconds. setup makes it equal AD_REFRESH_TIMEOUT when iLTS
     * is -1.
     */
    public static long INTERSTITIAL_AD_REFRESH_TIMEOUT = 10000;
    private static final long FIXED_AD_REFRESH_TIMEOUT = 10000;

    /**
     * When true, setupAdProviders does not register providers or build the banner waterfall. It
     * still prepares the interstitial and releases the queued setup tasks.
     */
    private boolean isBannerDisabled = false;

    /**
     * Never null, because the setter turns null into an empty string.
     */
    private String marketSpecificGridString = "";

    /**
     * When true and the grid yields no providers, setupAdProviders falls back to
     * setupDefaultAdProviders. When false, start refuses to run with an empty waterfall.
     */
    private boolean mInitAdsWithoutGrid = true;

    /**
     * Returns the periodic response, parsed as gridClass, only when its stored data is strictly
     * newer than the grid's. Otherwise it returns null, and it also returns null when parsing
     * throws IOException. Example: grid modified at 1000 and periodic at 1200 gives the periodic
     * object; equal times give null, so the grid wins a tie.
     */
    public static <T> T usePeriodicAdsOverGridAds(Context ctx, Class<T> gridClass) {

        long gridLastModified = Util.lastModifiedData(ctx, "jsonResponse");
        Logger.debug("==1010==", "gridLastModified = " + gridLastModified);

        long periodicLastModified = Util.lastModifiedData(ctx, "periodicAdResponse");
        Logger.debug("==1010==", "periodicLastModified = " + periodicLastModified);

        if (periodicLastModified <= gridLastModified) {
            return null;
        }

        // Send gridClass because periodic ads response has same structure as
        // grid - no need to check it separately
        T gridResponse = null;
        // Parsing reads through the static callback's activity, not through ctx, so the callback
        // must already be set.
        try {
            gridResponse = Util.JSONToObj(adManagerCallback.getActivity(), "periodicAdResponse", gridClass);
        } catch (IOException e) {
        }

        return gridResponse;
    }

    /**
     * Base class for per-provider grid parameter objects. The "_c" key holds a shared timeout
     * block, and subclasses override getParams so their own fields appear in toString.
     */
    public abstract static class GridParams implements NonObfuscatable {

        @JsonProperty("_c") public Config cfg = new Config();
        public static class Config implements NonObfuscatable {
            @JsonProperty("t") public int timeout;
        }

        protected String getParams() {
            return "";
        }

        @Override
        public String toString() {
            return getClass().getName() + "{" + getParams() + "}@" + hashCode();
        }
    }

    /**
     * Grid response mapped by Jackson. Field defaults apply to keys the stored JSON leaves out,
     * and to the instance setup creates when nothing could be read.
     */
    public static class JSONResponse implements NonObfuscatable {

        public boolean adLabel, cmads;
        /**
         * In seconds; setup multiplies it by 1000 into AD_REFRESH_INTERVAL. The default copies the
         * static interval as it stands when this object is created.
         */
        public int adRefreshInterval = (int) (AD_REFRESH_INTERVAL / 1000);
        /**
         * In seconds. It becomes the banner timeout whenever bLTS is -1.
         */
        public int adLoadTimeout = 10;

        /**
         * Matched by index to the provider list. setupWeights pads it with zeros and divides each
         * entry by the sum of the non-zero entries.
         */
        public List<Integer> adProviderWeights = new ArrayList<>();
        /**
         * Ordered grid entries in the format dynamicSdkSetup parses. setup may replace this list
         * with the periodic response's list.
         */
        public List<String> adProviderPriority = new ArrayList<>();
        public int adParallelRequests = 1;
        /**
         * In seconds in the JSON; setup converts it to milliseconds in place.
         */
        public int adParallelWaitTime = 5;

        /**
         * Turns on AdStats.updateStats; while false, no load times are recorded.
         */
        public boolean gatherAdStats = false;
        public Ad ad = new Ad();

        /**
         * Seconds that must pass after the last full-page ad before canShowFullPageAd allows
         * another.
         */
        public long adFullScreenTimespan = 300;

        public String ip = null;

        public static class Ad implements NonObfuscatable {

            /**
             * In seconds; setup converts it into AD_MINIMAL_SHOW_DURATION_MILLIS.
             */
            public int adMinimalShowDuration = (int) (AD_MINIMAL_SHOW_DURATION_MILLIS / 1000);
            /**
             * In seconds, like adInitialLoadInterval below. A negative value, or one longer than
             * the refresh interval, falls back to the refresh interval in setup.
             */
            public int adNextLoadInterval = -1;
            public int adInitialLoadInterval = -1;
            /**
             * Provider names left out of the waterfall while the offline banner is still showing;
             * see AdRoller.getAdProviders.
             */
            public List<String> adSkipInitially = new ArrayList<>();
            public boolean adUseMoPubFailOverURL = true;
            /**
             * In seconds. Any negative value turns off the early sleep-and-restart in queueAd.
             */
            public int sleepBeforeNextCycle = -1;
            /**
             * Base URLs that getS2STemplateURLs copies. In debug mode another URL is put at the
             * front.
             */
            public List<String> s2sTemplateURLs = new ArrayList<>();
            public boolean s2sUseBuiltInBrowser = true;
            public boolean s2sDisableDownloadManager = false;
            /**
             * Shows the fingerprint barcode next to the banner. adjustAdLabel forces it on in
             * debug mode.
             */
            public boolean useBannerFingerPrinting = false;
            @JsonProperty("bFPUEB")
            public boolean bannerFingerPrintingUseExtendedBarcode = true;
            /**
             * Seconds after class load before canShowFullPageAd can first return true.
             */
            public long adDelayFirstInterstitialCallSec = 30;
            // Ad Timeout is in seconds
            @JsonProperty("bLTS")
            public int bannerLoadTimeoutSeconds = -1;
            @JsonProperty("iLTS")
            public int interstitialLoadTimeoutSeconds = -1;

            // Wrapper for all data related to UCB
            // p = personalised
            // s = secondary
            // W = Waterfall
            @JsonProperty("pWA")
            public boolean UCB_personalizedWaterfallActive = false;
            @JsonProperty("sWA")
            public boolean UCB_secondaryWaterfallActive = false;

            @JsonProperty("u")
            public U u = new U();
            // Time to show ad in seconds
            @JsonProperty("tTWFATSS")
            public int timeToWaitForAdToShowSeconds = 3;
            @JsonProperty("cETMS")
            public long connectionEstablishedTimeoutMilliseconds = 10000L;
            @JsonProperty("sTMS")
            public long socketTimeoutMilliseconds = 10000L;

            // UCB-related data
            public static class U implements NonObfuscatable {

                @JsonProperty("nRI")
                public int noResetIterations = 0;
                @JsonProperty("r")
                public int root = 2;
                @JsonProperty("z")
                public float z = 1.96f;
                @JsonProperty("aCBRF")
                public float averageConfidenceBoundResetFactor = 1.0f;
                @JsonProperty("cAP")
                public double priorCa = 1.0;
                @JsonProperty("cAPP")
                public double priorPowerCa = 0.;
            }

            /**
             * Logged once for each setupAdProviders run that builds a banner waterfall.
             */
            @Override
            public String toString() {
                return "Ad - UCB active: " + UCB_personalizedWaterfallActive
                        + " z: " + u.z + " root: " + u.root
                        + " avg reset factor: "
                        + u.averageConfidenceBoundResetFactor
                        + " min reset iterations: " + u.noResetIterations
                        + " reset prior: " + u.priorCa + " reset prior power: "  + u.priorPowerCa
                        + " secondary wf: " + UCB_secondaryWaterfallActive;
            }
        }

        /**
         * Seeds a single weight of 100. With no stored weights, setupWeights then gives the first
         * provider the whole share and every other provider zero.
         */
        public JSONResponse() {
            adProviderWeights.add(100);
        }
    }

    /**
     * Empty subinterfaces that expose the AdInterfaces types under this class's name.
     */
    public interface OnBackPressedListener extends AdInterfaces.OnBackPressedListener {
    }

    public interface OnWindowFocusChangedListener extends AdInterfaces.OnWindowFocusChangedListener {
    }

    public interface AdManagerCallback extends AdInterfaces.AdManagerCallback {
    }

    public interface FindContentIntercept extends AdInterfaces.FindContentIntercept {
    }

    public interface StartActivityIntercept extends AdInterfaces.StartActivityIntercept {
    }

    public interface Parameters extends AdParams {
    }

    static {
        // Started at class load so that handler exists before any instance does.
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Creates a provider by class name through its public constructor that takes an AdManager,
     * passing this manager. Any failure, such as a missing class or constructor, returns null.
     */
    private final class AdProviderLoader {
        AdProvider loadAdProvider(String ctorName) {
            try {
                return (AdProvider) Class.forName(ctorName)
                        .getConstructor(AdManager.class)
                        .newInstance(BaseAdManager.this);
            } catch (Exception e) {

            }

            return null;
        }
    }

    @Deprecated
    public static List<String> s2sProviders;

    /**
     * Built-in s2s entries in the form s2s:name:version:params. In debug mode setup merges them
     * into the grid priority, and setupAdProviders resolves a manually chosen s2s name against
     * them.
     */
    private static List<String> _s2sProviders;

    static {
        _s2sProviders = new ArrayList<>(Arrays.asList(
                "s2s:smaato:13:{ }",
                "s2s:smaato_2nd:13:{ }",
                "s2s:smaato_13plus:13:{ }",
                "s2s:tapsense:7:{ }",
                "s2s:taptica:8:{ }",
                "s2s:vserv:4:{ }",
                "s2s:inmobi:2:{ }",
                "s2s:inmobi_13plus:2:{ }",
                "s2s:inneractive:3:{ }",
                "s2s:inneractive_13plus:3:{ }",
                "s2s:cheetah:1:{ }",
                "s2s:mytarget:2:{ }",
                "s2s:mobvista:1:{ }",
                "s2s:zplay:4:{ }",
                "s2s:openx_13plus:3:{ }",
                "s2s:mezzomedia:1:{ }",
                "s2s:mpoint:2:{ }"
                ));
    }
    /**
     * Static set of providers whose load has been started. queueAd skips these while cycling all,
     * and the roller clears the set after a visible round that queued no ad.
     */
    private static Set<AdProvider> lastAdProviders = new HashSet<>();

    /**
     * Second looper, started at class load and exposed as bannerHandler.
     */
    private static final HandlerThread bannerHandlerThread = new HandlerThread("BannerHandlerThread");

    public static Handler bannerHandler;

    static {
        bannerHandlerThread.start();
        bannerHandler = new Handler(bannerHandlerThread.getLooper());
    }

    /**
     * Saves the callback statically, builds registeredProviders with a put that writes the
     * lowercased key into each provider's remote grid name, and loads saved stats. Example:
     * put("S2S:Foo", list) gives each provider in list the remote grid name "s2s:foo", while the
     * map key stays "S2S:Foo".
     */
    public BaseAdManager(AdManagerCallback adManagerCallback, int configId, int handlerId) {
        super(adManagerCallback, configId, handlerId);

        BaseAdManager.adManagerCallback = adManagerCallback;

        registeredProviders = new HashMap<String, List<AdProvider>>() {

            @Override
            public List<AdProvider> put(String key, List<AdProvider> value) {
                for (AdProvider adProvider : value) {
                    adProvider.setRemoteGridName(key.toLowerCase(Locale.US));
                }
                return super.put(key, value);
            }
        };
        loadAdStats();
    }

    private AdInterfaces.UnityAdManagerCallback unityAdManagerCallback;

    public void setUnityAdManagerCallback(AdInterfaces.UnityAdManagerCallback unityAdManager) {
        this.unityAdManagerCallback = unityAdManager;
    }

    public AdInterfaces.UnityAdManagerCallback getUnityAdManagerCallback() {
        return unityAdManagerCallback;
    }

    /**
     * Values stored under ageGateResponse. 0 is also what reads return when nothing has been
     * stored.
     */
    public static final int AGE_GATE_NEVER_USED = 0;

    public static final int AGE_GATE_PASSED = 1;
    public static final int AGE_GATE_FAILED = 2;
    public static final int AGE_GATE_CANCELLED = 3;

    public void setBannerDisabled(boolean b) {
        this.isBannerDisabled = b;
    }

    /**
     * Looks up the banner container in the callback's current activity each time it is called.
     */
    public RelativeLayout getAdContainer() {
        return (RelativeLayout) adManagerCallback.getActivity().findViewById(R.id.activead);
    }

    /**
     * The LP sizes are pixels divided by density. All four stay 0 until measureAdView succeeds.
     */
    private int adWidthLP, adHeightLP;
    private int adWidthPX, adHeightPX;

    /**
     * Guards the measurement and is the object the UI-thread runnable notifies.
     */
    private Object measureMonitor = new Object();
    private EventTracker eventTracker;

    /**
     * Tasks waiting for the first completed setupAdProviders. nSetupTasks counts how many setups
     * have completed.
     */
    private List<Runnable> runAfterSetupTasksQueue = new LinkedList<Runnable>();
    private int nSetupTasks;
    /**
     * Set on the first setupAdContainer so that the software layer type is applied only once per
     * instance.
     */
    private boolean hardwareAccelOff;
    /**
     * onResume calls minus onPause calls. Ads count as visible only while this is positive and
     * isHidden is false.
     */
    private int nResumed;
    /**
     * sleepLock and sleepCond guard nResumed, isHidden and forceLoadNewAd. onResume, showAds and
     * hideAds signal the condition so that a waiting roller re-checks them.
     */
    private Lock sleepLock = new ReentrantLock();
    private Condition sleepCond = sleepLock.newCondition();

    /**
     * Provider whose banner is on screen now. onAdLayout and onPause read it, and the roller and
     * showInitialOfflineAd replace it.
     */
    private AdProvider currAdProvider;
    /**
     * Set by forceLoadNewAd. It ends sleepUntilIntervalExpires early when a wake-up during that
     * wait sees it.
     */
    private boolean forceLoadNewAd;

    /**
     * Ads start hidden, so nothing loads until showAds is called.
     */
    private boolean isHidden = true;

    /**
     * Current banner waterfall, rebuilt under its own monitor by setupAdProviders. It is null
     * until the first setup with banners enabled.
     */
    private List<AdProvider> adProviders;

    private final Object showFullPageAdMonitor = new Object();

    /**
     * Measures the ad container once and caches its pixel and dp sizes. Off the UI thread, the
     * caller holds measureMonitor while posting and then waits, which releases it, so the runnable
     * can only notify after the wait has begun. Example: a measured width of 1080 px at density 3
     * gives adWidthLP 360. If measure throws IllegalStateException, the sizes stay 0 and the next
     * call tries again.
     */
    private void measureAdView() {
        synchronized (measureMonitor) {
            if (adWidthLP > 0) {
                return;
            }

            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    // Another caller may have measured in the meantime. The runnable still
                    // notifies so that this caller's wait ends.
                    if (adWidthLP > 0) {
                        synchronized (measureMonitor) {
                            measureMonitor.notify();
                        }
                        return;
                    }

                    Display display = adManagerCallback.getActivity()
                            .getWindowManager().getDefaultDisplay();
                    View adContainer = getAdContainer();

                    try {
                        // The raw screen sizes are passed as measure specs. For normal screen
                        // sizes their mode bits are zero, which Android reads as UNSPECIFIED.
                        adContainer.measure(display.getWidth(),
                                display.getHeight());
                    } catch (IllegalStateException e) {
                        synchronized (measureMonitor) {
                            measureMonitor.notify();
                        }
                        return;
                    }

                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    display.getMetrics(displayMetrics);
                    adWidthPX = adContainer.getMeasuredWidth();
                    adHeightPX = adContainer.getMeasuredHeight();

                    adWidthLP = Math.round(adContainer.getMeasuredWidth()
                            / displayMetrics.density);
                    adHeightLP = Math.round(adContainer.getMeasuredHeight()
                            / displayMetrics.density);

                    // Wakes the caller blocked in measureAdView. If measure() throws, the width
                    // stays 0.
                    synchronized (measureMonitor) {
                        measureMonitor.notify();
                    }

                }
            };

            // On the UI thread the runnable runs inline and has already notified, so waiting here
            // would never end.
            if (Util.isUiThread()) {
                runnable.run();
            } else {
                adManagerCallback.getActivity().runOnUiThread(runnable);
                try {
                    measureMonitor.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Each size getter may block until the UI thread has measured the container.
     */
    public int getAdWidthLP() {
        measureAdView();
        return adWidthLP;
    }

    public int getAdHeightLP() {
        measureAdView();
        return adHeightLP;
    }

    public int getAdWidthPX() {
        measureAdView();
        return adWidthPX;
    }

    public int getAdHeightPX() {
        measureAdView();
        return adHeightPX;
    }

    /**
     * Re-applies the label layout for the banner on screen. It does nothing before any banner has
     * been shown.
     */
    public void onAdLayout() {
        if (currAdProvider == null) {
            return;
        }

        adjustAdLabel(currAdProvider);
    }

    private AdInterfaces.AdLabelListener adLabelListener;

    public void registerAdLabelListener(AdInterfaces.AdLabelListener adLabelListener) {
        this.adLabelListener = adLabelListener;
    }

    // Status of the currently shown provider
    private int currAdLabelHeight;

    /**
     * Set from outside this class. adjustAdLabel treats 0 as "no label" and uses this value as the
     * banner's top margin when ads are at the bottom.
     */
    public int adLabelHeight;
    public boolean adsAtBottom;

    /**
     * Reports only changes: the same height passed twice in a row reaches the listener once.
     */
    private void notifyAdLabelChange(int adLabelHeight) {
        // adLabelHeight must represent current provider
        if (adLabelHeight == currAdLabelHeight) {
            return;
        }

        currAdLabelHeight = adLabelHeight;

        if (adLabelListener != null) {
            adLabelListener.adLabelHeightChanged(adLabelHeight);
        }
    }

    /**
     * Lays out the fingerprint barcode and the ad label for adProvider. It first fetches the label
     * and root containers on the UI thread, waiting for them when called from another thread. It
     * then posts the barcode setup, and either hides the label or computes its margins from the
     * provider width, the density and the barcode height. Every path ends by passing the resulting
     * height to notifyAdLabelChange. jsonResponse must already be set.
     */
    public void adjustAdLabel(final AdProvider adProvider) {
        final boolean useAdLabelMargin = adProvider.useAdLabelMargin();

        class AdLabelViews {
            View adLabelContainer;
            O7AdContainer rootAdContainer;
        }

        final AdLabelViews views = new AdLabelViews();

        // Same handshake as measureAdView: the caller holds views before posting, so notify cannot
        // come before wait. On the UI thread, runOnUiThread runs the runnable immediately, which
        // fills views directly.
        synchronized (views) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    views.adLabelContainer = adManagerCallback.getActivity()
                            .findViewById(
                                    R.id.adLabelContainer);
                    views.rootAdContainer = (O7AdContainer) adManagerCallback.getActivity()
                            .findViewById(
                                    R.id.adLayout);

                    synchronized (views) {
                        views.notify();
                    }
                }
            });

            if (!Util.isUiThread()) {
                try {
                    views.wait();
                } catch (InterruptedException e) {
                }
            }
        }

        // if in remote debug mode, enable banner finger printing
        if (isInDebugMode()) {
            jsonResponse.ad.useBannerFingerPrinting = true;
        }

        // manage finger printing barcode
        final RelativeLayout barCodeContainer = (RelativeLayout) views.rootAdContainer
                .findViewById(R.id.adBarCodeContainer);
        // The barcode height counts only when fingerprinting is on; it is added to the banner
        // height below.
        int bufHeight = jsonResponse.ad.useBannerFingerPrinting ? barCodeContainer
                .getHeight() : 0;

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (!jsonResponse.ad.useBannerFingerPrinting) {
                    barCodeContainer.setVisibility(View.GONE);
                } else {
                    barCodeContainer.setBackgroundColor(0xFF000000);

                    barCodeContainer.setVisibility(View.VISIBLE);

                    boolean useExtendedBarcode = jsonResponse == null ? USE_EXTENDED_BARCODE_DEFAULT
                            : jsonResponse.ad.bannerFingerPrintingUseExtendedBarcode;
                    Logger.debug("==800==", "BaseAdManager useExtendedBarcode = " + useExtendedBarcode);
                    // The extended barcode also receives the provider's payload and timestamp; the
                    // short barcode receives only the fingerprint.
                    LinearLayout barcodeLayout = useExtendedBarcode ? AdBarcodePainter.setupExtendedBarCode(getActivity(),
                                    adProvider.getFingerPrint(), 0, adProvider.getPayload(), adProvider.getTimestamp())
                            : AdBarcodePainter.setupShortBarCode(getActivity(),
                                    adProvider.getFingerPrint());

                    // Removes the previous barcode so that repeated calls do not stack views.
                    barCodeContainer.removeAllViews();
                    barCodeContainer.addView(barcodeLayout);
                }
            }
        });

        // The label shows only when the grid turns it on or in debug mode; otherwise the reported
        // height is 0.
        if (!(jsonResponse.adLabel || isInDebugMode())) {

            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    views.adLabelContainer.setVisibility(View.GONE);
                    views.rootAdContainer.calcLayout();
                }
            });

            notifyAdLabelChange(0);

            return;
        }

        // Takes one reading of the public field, so the margins and the listener see the same
        // value.
        final int newAdLabelHeight = adLabelHeight;
        if (newAdLabelHeight == 0) {
            notifyAdLabelChange(0);

            return;
        }

        final View adView = getAdContainer();

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) adView
                .getLayoutParams();

        // With ads at the bottom, the banner moves down by the label height; with ads at the top
        // there is no offset.
        layoutParams.topMargin = adsAtBottom ? newAdLabelHeight : 0;

        // Example at density 2 with a 320-wide provider, no barcode, and a 1080 by 100 px ad view
        // at the bottom: label width 640, bh 100, topLabelMargin 100 − 100 = 0, lrLabelMargin (640
        // − 1080) / −2 = 220. Every width except 728 uses a 50 dp banner height.
        int newAdLabelWidth = (int) (adProvider.getWidth() * displayMetrics.density);
        int bh = (int) ((adProvider.getWidth() == 728 ? 90 : 50) * displayMetrics.density);
        bh += bufHeight;

        int adWidth = layoutParams.width, adHeight = layoutParams.height;
        int topLabelMargin = adsAtBottom ? adHeight - bh : bh;
        int lrLabelMargin = (newAdLabelWidth - adWidth) / -2;

        // Providers that do not use label margins get the label placed with zero margins.
        topLabelMargin = useAdLabelMargin ? topLabelMargin : 0;
        lrLabelMargin = useAdLabelMargin ? lrLabelMargin : 0;

        RelativeLayout.LayoutParams interstitialAdLabelLayoutParams = (RelativeLayout.LayoutParams) views.adLabelContainer
                .getLayoutParams();

        interstitialAdLabelLayoutParams.topMargin = topLabelMargin;
        interstitialAdLabelLayoutParams.bottomMargin = -topLabelMargin;
        interstitialAdLabelLayoutParams.leftMargin = lrLabelMargin;
        interstitialAdLabelLayoutParams.rightMargin = lrLabelMargin;

        // The layout params were changed above on the calling thread; requestLayout on the UI
        // thread applies them.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                views.adLabelContainer.setVisibility(View.VISIBLE);
                views.adLabelContainer.requestLayout();

                adView.requestLayout();
                views.rootAdContainer.calcLayout();
            }
        });

        notifyAdLabelChange(newAdLabelHeight);
    }

    /**
     * Falls back to the static default before any grid is loaded.
     */
    public boolean getUseExtendedBarcode() {

        return jsonResponse == null ? USE_EXTENDED_BARCODE_DEFAULT
                : jsonResponse.ad.bannerFingerPrintingUseExtendedBarcode;
    }

    private void setupAdContainer() {
        setupAdContainer(0, 0);
    }

    /**
     * Sizes the banner container. The width is w, or the screen width when w is 0. The height is
     * 90 dp when that width fits 728 dp, and 50 dp otherwise. Example: 1080 px at density 3 is
     * less than 2184 px, so the height is 50 dp, 150 px; 2400 px at density 2 exceeds 1456 px, so
     * the height is 180 px.
     */
    @SuppressLint("NewApi")
    private void setupAdContainer(int w, int h) {
        final View adView = getAdContainer();

        // The software layer is set once, and only on API 11 and above.
        if (Build.VERSION.SDK_INT >= 11 && !hardwareAccelOff) {
            hardwareAccelOff = true;
            getActivity().runOnUiThread(new Runnable() {

                @SuppressLint("NewApi")
                @Override
                public void run() {
                    adView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            });
        }

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) adView.getLayoutParams();

        layoutParams.width = w == 0 ? displayMetrics.widthPixels : w;
        float height = layoutParams.width >= 728 * displayMetrics.density ? 90
                : 50;
        layoutParams.height = (int) (height * displayMetrics.density);

        final O7AdLabelImageView adLabelImageView = (O7AdLabelImageView)
                adManagerCallback.getActivity().findViewById(R.id.adLabel);

        // Keeps the label view's banner height in step with the new layout.
        adLabelImageView.adHeight = layoutParams.height;

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                adView.requestLayout();
                adLabelImageView.requestLayout();
            }
        });
    }

    /**
     * Reads the "prefs" file; returns false when the key was never written.
     */
    public boolean isAgeGateOptIn() {
        SharedPreferences sh = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);

        return sh.getBoolean("adsAgeGateOptIn", false);
    }

    private BaseInterstitial interstitial;

    public void setInterstitial(BaseInterstitial interstitial) {
        this.interstitial = interstitial;
    }

    public void setMarketSpecificGridString(String marketSpecificGridString) {
        this.marketSpecificGridString = marketSpecificGridString == null ? ""
                : marketSpecificGridString;
    }

    public String getMarketSpecificGridString() {
        return marketSpecificGridString;
    }

    public static AdManagerCallback getAdManagerCallback() {
        return adManagerCallback;
    }

    public Activity getActivity() {
        return adManagerCallback.getActivity();
    }

    /**
     * softResume and the methods after it pass straight through to the callback.
     */
    public void softResume() {
        adManagerCallback.softResume();
    }

    public void softPause() {
        adManagerCallback.softPause();
    }

    public boolean isAppSoftPaused() {
        return adManagerCallback.isAppSoftPaused();
    }

    public boolean isInDebugMode() {
        return adManagerCallback.isInDebugMode();
    }

    public void removeOtherViews() {
        adManagerCallback.removeOtherViews();
    }

    public void houseAdClicked() {
        adManagerCallback.houseAdClicked();
    }

    public void incMenuDisabled() {
        adManagerCallback.incMenuDisabled();
    }

    public void decMenuDisabled() {
        adManagerCallback.decMenuDisabled();
    }

    /**
     * Grid timeouts in milliseconds, 10000 when no grid is loaded.
     */
    public int getSocketTimeout() {
        return (int) (jsonResponse != null ? jsonResponse.ad.socketTimeoutMilliseconds
                : 10000L);
    }

    public int getConnectionEstablishedTimeout() {
        return (int) (jsonResponse != null ? jsonResponse.ad.connectionEstablishedTimeoutMilliseconds
                : 10000L);
    }

    /**
     * True when no grid is loaded.
     */
    boolean useMoPubFailOverURL() {
        return jsonResponse == null ? true : jsonResponse.ad.adUseMoPubFailOverURL;
    }

    /**
     * Returns a copy, so callers may change it freely. In debug mode, each call first inserts the
     * debug template URL at index 0 of the stored list.
     */
    List<String> getS2STemplateURLs() {

        if (adManagerCallback.isInDebugMode()) {
            if (jsonResponse != null) {
                if (jsonResponse.ad.s2sTemplateURLs == null) {
                    jsonResponse.ad.s2sTemplateURLs = new ArrayList<>();
                }

                jsonResponse.ad.s2sTemplateURLs.add(0, "http://s2s.templates.example/templates/gz/android/");
            }
        }

        return jsonResponse == null ? new ArrayList<String>()
                : new ArrayList<String>(jsonResponse.ad.s2sTemplateURLs);
    }

    /**
     * Picks whichever of the last known GPS and network fixes has the later getTime. A provider
     * that throws SecurityException or IllegalArgumentException counts as having no fix. Returns
     * null without a callback or when neither fix exists.
     */
    public Location getLocation() {
        if (adManagerCallback == null) {
            return null;
        }

        LocationManager locationManager = (LocationManager) adManagerCallback.getActivity()
                .getSystemService(Context.LOCATION_SERVICE);

        Location gpsLocation, networkLocation;

        try {
            gpsLocation = locationManager
                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            gpsLocation = null;
            Logger.debug("==910==", "Failed to retrieve GPS location: access appears to be disabled.");
        } catch (IllegalArgumentException e) {
            gpsLocation = null;
            Logger.debug("==910==",
                    "Failed to retrieve GPS location: device has no GPS provider.");
        }

        try {
            networkLocation = locationManager
                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            networkLocation = null;
            Logger.debug("==910==", "Failed to retrieve network location: access appears to be disabled.");
        } catch (IllegalArgumentException e) {
            networkLocation = null;
            Logger.debug("==910==",
                    "Failed to retrieve network location: device has no network provider.");
        }

        Logger.debug("==910==", "gpsLocation = " + gpsLocation);

        if (gpsLocation == null && networkLocation == null) {
            return null;
        }

        if (gpsLocation != null && networkLocation != null) {
            Logger.debug("==910==",
                    "networkLocation = " + networkLocation + ", tm = "
                            + new Date(networkLocation.getTime()));

            return gpsLocation.getTime() > networkLocation.getTime() ? gpsLocation
                    : networkLocation;
        }

        return gpsLocation != null ? gpsLocation : networkLocation;
    }

    /**
     * Merges entries from the first list into adProvidersUnique, matching by parsed name. An s2s
     * entry that matches an existing s2s entry with a lower version replaces it but keeps the
     * existing params. A match with an equal or higher version, or a same-named non-s2s match,
     * leaves the list unchanged. With no match, the entry is appended. Example: existing
     * "s2s:foo:2:{a}" plus incoming "s2s:foo:3:{ }" becomes "s2s:foo:3:{a}".
     */
    public static void addOrReplaceProviders(List<String> from,
            List<String> adProvidersUnique) {

        oLoop1:
        for (String addProvider : from) {
            DynamicAdParams addProviderParams = dynamicSdkSetup(addProvider);

            oLoop2:
            for (int i = 0; i < adProvidersUnique.size(); i++) {
                DynamicAdParams providerParams = dynamicSdkSetup(adProvidersUnique.get(i));

                // Names are compared case-sensitively, and both entries must have the same s2s
                // flag.
                if (!addProviderParams.name.equals(providerParams.name)
                        || addProviderParams.isS2S != providerParams.isS2S) {
                    continue oLoop2;
                }

                if (!providerParams.isS2S || !addProviderParams.isS2S) {
                    continue oLoop1;
                }

                if (Integer.parseInt(providerParams.s2sVersion) >=
                        Integer.parseInt(addProviderParams.s2sVersion)) {
                    continue oLoop1;
                }

                // replace old existing provider with a newer version
                Logger.debug("==1190==",
                        "+ adProvider = " + adProvidersUnique.get(i));
                adProvidersUnique.set(
                        i,
                        "s2s:" + providerParams.name + ":" + addProviderParams.s2sVersion +
                                ":" + providerParams.params);
                Logger.debug("==1190==",
                        "- adProvider = " + adProvidersUnique.get(i));

                continue oLoop1;
            }

            adProvidersUnique.add(addProvider);
        }
    }

    /**
     * For a name starting with "s2s", lowercases it and returns the first entry in fromProviders
     * whose partner name equals everything after "s2s:". Otherwise it returns the lowercased name;
     * non-s2s names come back unchanged. Example: "s2s:Foo" matches "s2s:foo:13:{ }", but
     * "s2s:foo:2" compares "foo:2" with "foo", finds nothing, and is returned as is. Each
     * fromProviders entry needs a colon after its name, or substring throws.
     */
    public static String getHardcodedProviderInfo(String adProvider,
            List<String> fromProviders) {
        if (adProvider.startsWith("s2s")) {
            adProvider = adProvider.toLowerCase(Locale.US);
            String partnerName = adProvider.substring(4, adProvider.length());

            for (String hardcodedProvider : fromProviders) {
                String hardcodedProviderName = hardcodedProvider.substring(4);
                hardcodedProviderName = hardcodedProviderName.substring(0,
                        hardcodedProviderName.indexOf(':'));

                if (hardcodedProviderName.equals(partnerName)) {
                    return hardcodedProvider;
                }
            }
        }

        return adProvider;
    }

    /**
     * Loads the stored grid, may take the provider priority from a newer periodic response, and
     * turns the grid's second-based values into the static millisecond fields. Example with
     * defaults: adLoadTimeout 10 with bLTS −1 gives AD_REFRESH_TIMEOUT 10000; iLTS −1 copies that
     * to INTERSTITIAL_AD_REFRESH_TIMEOUT; adRefreshInterval 30 gives 30000.
     */
    private void setup() {
        try {
            jsonResponse = Util.JSONToObj(adManagerCallback.getActivity(),
                    "jsonResponse", JSONResponse.class);

            JSONResponse jsonPeriodicResponse = usePeriodicAdsOverGridAds(adManagerCallback.getActivity(), JSONResponse.class);

            if (jsonPeriodicResponse == null) {
                Logger.debug("==1010==", "using gridAdResponse");
            } else {
                Logger.debug("==1010==", "using periodicAdResponse");
                // Only the priority list comes from the periodic response; every other grid
                // setting stays.
                jsonResponse.adProviderPriority = jsonPeriodicResponse.adProviderPriority;
            }

            Logger.debug("==1010==", "jsonResponse.adProviderPriority = " + jsonResponse.adProviderPriority);
        } catch (IOException e) {
        }

        // When nothing was read, a fresh JSONResponse supplies the defaults.
        if (jsonResponse == null) {
            jsonResponse = new JSONResponse();
        }

        // backward compatibility for Interstitial load timeout
        AD_REFRESH_TIMEOUT = 1000
                * (jsonResponse.ad.bannerLoadTimeoutSeconds == -1 ? jsonResponse.adLoadTimeout
                        : jsonResponse.ad.bannerLoadTimeoutSeconds);
        INTERSTITIAL_AD_REFRESH_TIMEOUT = jsonResponse.ad.interstitialLoadTimeoutSeconds == -1 ?
                AD_REFRESH_TIMEOUT
                        : 1000 * jsonResponse.ad.interstitialLoadTimeoutSeconds;
        AD_REFRESH_INTERVAL = jsonResponse.adRefreshInterval * 1000;
        // Converts seconds to milliseconds in place on the loaded object.
        jsonResponse.adParallelWaitTime *= 1000;
        AD_MINIMAL_SHOW_DURATION_MILLIS = jsonResponse.ad.adMinimalShowDuration * 1000;

        Logger.debug("==850==", "AD_REFRESH_TIMEOUT = " + AD_REFRESH_TIMEOUT);
        Logger.debug("==850==", "INTERSTITIAL_AD_REFRESH_TIMEOUT = " + INTERSTITIAL_AD_REFRESH_TIMEOUT);

        // Debug mode shortens the refresh to 10 seconds before the next and initial intervals are
        // clamped against it.
        if (adManagerCallback.isInDebugMode()) {
            AD_REFRESH_INTERVAL = 10 * 1000;
        }

        if (adManagerCallback.isInDebugMode()) {
            if (jsonResponse.adProviderPriority == null) {
                jsonResponse.adProviderPriority = new ArrayList<>();
            }

            // In debug mode the built-in s2s list is merged into the grid priority, adding missing
            // partners and upgrading older versions.
            addOrReplaceProviders(_s2sProviders, jsonResponse.adProviderPriority);
        }

        // Example: adNextLoadInterval 45 with a 30000 ms refresh gives 45000, which is clamped to
        // 30000. The default −1 gives −1000, which also becomes 30000.
        AD_NEXT_LOAD_INTERVAL = jsonResponse.ad.adNextLoadInterval * 1000;
        // -1 means, next ad load interval will use main ad request interval
        if (AD_NEXT_LOAD_INTERVAL < 0 || AD_NEXT_LOAD_INTERVAL > AD_REFRESH_INTERVAL) {
            AD_NEXT_LOAD_INTERVAL = AD_REFRESH_INTERVAL;
        }

        AD_INITIAL_LOAD_INTERVAL = jsonResponse.ad.adInitialLoadInterval * 1000;
        // -1 means, initial ad load interval will use main ad request interval
        if (AD_INITIAL_LOAD_INTERVAL < 0 || AD_INITIAL_LOAD_INTERVAL > AD_REFRESH_INTERVAL) {
            AD_INITIAL_LOAD_INTERVAL = AD_REFRESH_INTERVAL;
        }

        // Not clamped. The default −1 gives −1000, which turns off the sleep-and-restart step in
        // queueAd.
        AD_SLEEP_BEFORE_NEXT_CYCLE = jsonResponse.ad.sleepBeforeNextCycle * 1000;
    }

    /**
     * Does nothing until setInterstitial has been called.
     */
    private void setupInterstitial() {
        if (interstitial == null) {
            return;
        }

        interstitial.init();
    }

    /**
     * Shows the offline banner right away at start, before the roller's first round. It relies on
     * the AD_PROVIDER_O7OFFLINE entry that registerProviders creates. If requestFreshAd fails,
     * nothing is shown or replaced.
     */
    private void showInitialOfflineAd() {
        AdProvider offlineProvider =
                registeredProviders.get(AD_PROVIDER_O7OFFLINE.toLowerCase(Locale.US)).get(0);

        if (offlineProvider == null) {
            return;
        }

        offlineProvider.setup();
        offlineProvider.setTimestampAndPayload();

        if (!offlineProvider.requestFreshAd()) {
            return;
        }

        // The outgoing provider is told which provider replaces it before the new one is shown.
        if (currAdProvider != null) {
            currAdProvider.onHide(offlineProvider);
        }

        offlineProvider.onShow();

        currAdProvider = offlineProvider;

        adjustAdLabel(offlineProvider);
    }

    public static void setupO7AdProvider(String adProviderName, O7AdProvider adProvider) {
        int colon = adProviderName.indexOf(":");
        boolean playerEnabled = adProviderName.substring(0, colon).endsWith("p");

        String adURL = adProviderName.substring(colon + 1);

        adProvider.setURL(adURL, playerEnabled);
    }

    /**
     * Registers the built-in providers, sized from the measured ad width: the offline provider at
     * 728 or 320, the AD_PROVIDER_OUTFIT7 providers, and the no-banner provider. It calls
     * getAdWidthLP, so it may block until the UI thread has measured the container.
     */
    void registerProviders() {
        List<AdProvider> adProviders = new ArrayList<>();
        if (getAdWidthLP() >= 728) {
            adProviders.add(new O7OffLineAdProvider(this, 728));
        } else {
            adProviders.add(new O7OffLineAdProvider(this, 320));
        }
        registeredProviders.put(AD_PROVIDER_O7OFFLINE.toLowerCase(Locale.US), adProviders);

        adProviders = new ArrayList<>();
        // On wide layouts the same list receives the 728 provider and then the 320 provider, so
        // the AD_PROVIDER_OUTFIT7 key maps to both. Otherwise it maps to the 320 provider only.
        if (getAdWidthLP() >= 728) {
            O7AdProvider o7Provider728 = new O7AdProvider(this, 728);
            try {
                // Starts with a built-in URL that includes the device UDID. In grid order,
                // setupAdProviders reconfigures these providers from the grid entry.
                setupO7AdProvider(AD_PROVIDER_OUTFIT7 + 'p' + ':' + "http://apps.adserver.example/ad/ad.jsp?udid=" +
                        Util.getUDID(adManagerCallback.getActivity(), false) + "&devel=true", o7Provider728);
                adProviders.add(o7Provider728);
                registeredProviders.put(AD_PROVIDER_OUTFIT7.toLowerCase(Locale.US), adProviders);
            } catch (Exception e) {
            }
        }

        O7AdProvider o7Provider320 = new O7AdProvider(this, 320);
        try {
            setupO7AdProvider(AD_PROVIDER_OUTFIT7 + 'p' + ':' + "http://apps.adserver.example/ad/ad.jsp?udid=" +
                    Util.getUDID(adManagerCallback.getActivity(), false) + "&devel=true", o7Provider320);
            adProviders.add(o7Provider320);
            registeredProviders.put(AD_PROVIDER_OUTFIT7.toLowerCase(Locale.US), adProviders);
        } catch (Exception e) {
        }

        adProviders = new ArrayList<>();
        adProviders.add(new NoBannerAdProvider(this));
        registeredProviders.put(AD_PROVIDER_NO_BANNER.toLowerCase(Locale.US),
                adProviders);
    }

    /**
     * Runs the full setupAdProviders whatever the arguments are.
     */
    public synchronized void setupAdProviders(String adProviderName,
            boolean useDefaultConf) {
        setupAdProviders();
    }

    /**
     * Rebuilds the s2s providers from the grid priority. For each s2s entry it finishes any
     * providers already under "s2s:" plus the name, registers a new S2SAdProvider there, and adds
     * the name to availableProviders if it is missing. It then sorts the array and writes the two
     * selection modes back into the first two slots.
     */
    private void setupS2S() {
        S2SAdProvider.useBuiltInBrowser = jsonResponse.ad.s2sUseBuiltInBrowser;
        S2SAdProvider
                .setDownloadManagerDisabled(jsonResponse.ad.s2sDisableDownloadManager);

        // The two mode entries are blanked so that they sort first, since the comparator puts
        // empty strings lowest; they are then written back at indexes 0 and 1.
        availableProviders[0] = availableProviders[1] = "";

        // Entries are parsed as in dynamicSdkSetup; non-s2s entries are skipped here.
        for (String adProviderName : jsonResponse.adProviderPriority) {
            DynamicAdParams providerParams = dynamicSdkSetup(adProviderName);
            if (!providerParams.isS2S) {
                continue;
            }

            List<AdProvider> registeredProvider =
                    registeredProviders.get("s2s:" + providerParams.name);

            // Existing instances for this partner are finished before the map entry is replaced.
            if (registeredProvider != null) {
                for (AdProvider adProvider : registeredProvider) {
                    adProvider.finish();
                }
            }

            List<AdProvider> adProviders = new ArrayList<>();

            // Always 320 wide, whatever the measured ad width.
            S2SAdProvider s2sProvider = new S2SAdProvider(this, 320, providerParams.name,
                    providerParams.s2sVersion, providerParams.params);
            adProviders.add(s2sProvider);

            if (adProviders.size() == 0) {
                continue;
            }

            registeredProviders.put("s2s:" + providerParams.name, adProviders);

            boolean containsProvider = false;
            for (String availableProvider : availableProviders) {
                if (availableProvider.equals("s2s:" + providerParams.name)) {
                    containsProvider = true;
                    break;
                }
            }
            if (!containsProvider) {
                String[] availableProvidersCopy = new String[availableProviders.length + 1];
                System.arraycopy(availableProviders, 0, availableProvidersCopy, 0, availableProviders.length);
                availableProvidersCopy[availableProviders.length] = "s2s:" + providerParams.name;
                availableProviders = availableProvidersCopy;
            }
        }

        // Order after the two blanks: NoBanner first, then non-s2s names, then s2s names, each
        // group alphabetical ignoring case. Example: {"", "", "s2s:b", "bar", "NoBanner"} sorts to
        // {"", "", "NoBanner", "bar", "s2s:b"}.
        Arrays.sort(availableProviders, new Comparator<String>() {

            @Override
            public int compare(String lhs, String rhs) {
                if (TextUtils.isEmpty(lhs) || TextUtils.isEmpty(rhs)) {
                    return lhs.compareToIgnoreCase(rhs);
                }

                if (lhs.equalsIgnoreCase(AD_PROVIDER_NO_BANNER)) {
                    return -1;
                }
                if (rhs.equalsIgnoreCase(AD_PROVIDER_NO_BANNER)) {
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

        availableProviders[0] = GRID_ORDER;
        availableProviders[1] = ALL_AVAILABLE;
    }

    /**
     * Tries to set the debugAdProviderName provider by searching the currently
     * active
     * provider list. If the provider is not found, it is still manually set.
     *
     * @param savedNameList
     * @param debugOrManualSetProvider
     * @return
     * @post: sets the manually set ad provider to found implementation in grid
     */
    public String matchDebugAdproviderNameWithGridName(List<String> savedNameList,
            String debugOrManualSetProvider) {
        //If list not empty and the provider specified in debugOrManualProvider is not S2S
        if (savedNameList != null && !debugOrManualSetProvider.startsWith("s2s:")) {
            // We will try to find a matching available wihtout taking into
            // account the mx url in hand
            for (String provider : savedNameList) {
                // s2s providers are skipped
                if (provider.startsWith("s2s:")) {
                    continue;
                }

                // A grid entry matches when it starts with the chosen name, ignoring case, and its
                // first colon comes right after that name; it also matches when it equals the name
                // ignoring case. Example: choosing "FOO" picks the grid entry "foo:key1" but not
                // "foobar:key1".
                if (!(provider.toLowerCase(Locale.US).startsWith(debugOrManualSetProvider.toLowerCase(Locale.US)) && provider
                        .indexOf(":") == debugOrManualSetProvider.length())) {
                    if (!provider.toLowerCase(Locale.US).equals(debugOrManualSetProvider.toLowerCase(Locale.US))) {
                        continue;
                    }
                }

                debugOrManualSetProvider = provider;
                break;
            }

        }
        // With no match, an s2s choice or a null list, the input is returned unchanged.
        Logger.debug(TAG, "Setting manually selected provider to: " + debugOrManualSetProvider);
        return debugOrManualSetProvider;
    }

    /**
     * Full setup in a fixed order: register the built-in providers once, load the grid and
     * timings, rebuild the s2s providers and prepare the interstitial. It then rebuilds the banner
     * waterfall from the bannerProvidersManualList preference, weights it, may start the roller,
     * and finally releases the queued setup tasks. setup must run before setupS2S and the
     * waterfall code, because both read jsonResponse.
     */
    public synchronized void setupAdProviders() {
        // Registration happens only while the map is empty; later calls reuse the instances. It is
        // skipped while banners are disabled.
        if (registeredProviders.isEmpty() && !isBannerDisabled) {
            registerProviders();
        }

        /*
         * Loads the grid response and the ad timing settings
         */
        setup();

        /*
         * Registers S2S providers to registeredProviders
         */
        setupS2S();
        setupInterstitial();

        // With banners disabled, only the interstitial is prepared; the waterfall, the weights and
        // the roller are skipped.
        if (isBannerDisabled) {
            runAfterSetupTasks();
            return;
        }

        if (adProviders == null) {
            adProviders = new ArrayList<>();
        }

        // Held so that the roller's getAdProviders, which locks the same list, never sees a
        // half-built waterfall.
        synchronized (adProviders) {
            adProviders.clear();
            // Get the debugAdProvider and set it to it's name
            // Else just set it to the saved value
            String adProviderName = adManagerCallback.getPreferences().getString("bannerProvidersManualList", GRID_ORDER);

            // Local list of entry strings. It hides the field of the same name, which the code
            // below reaches through this.adProviders.
            List<String> adProviders = new ArrayList<>();

            // Grid order uses the grid's entries, and all available uses every registered key. Any
            // other stored value selects a single provider, matched first against the grid and
            // then against the built-in s2s list.
            if (GRID_ORDER.equalsIgnoreCase(adProviderName)) {
                adProviders.addAll(jsonResponse.adProviderPriority);

            } else if (ALL_AVAILABLE.equalsIgnoreCase(adProviderName)) {
                adProviders.addAll(registeredProviders.keySet());

            } else {
                adProviderName = matchDebugAdproviderNameWithGridName(jsonResponse.adProviderPriority, adProviderName);
                adProviders.add(getHardcodedProviderInfo(adProviderName, _s2sProviders));
            }
            try {
                for (String ap : adProviders) {
                    DynamicAdParams dynamicParams = dynamicSdkSetup(ap);

                    Logger.debug("==234==", "params = " + dynamicParams.name);

                    // In grid order, an AD_PROVIDER_OUTFIT7 entry configures every registered
                    // instance of that provider from the entry's URL and always attaches stored
                    // UCB stats and payload. Other entries get UCB data only while the
                    // personalized waterfall is on.
                    if (dynamicParams.name.toLowerCase(Locale.US).startsWith(AD_PROVIDER_OUTFIT7.toLowerCase(Locale.US))
                            && GRID_ORDER.equalsIgnoreCase(adProviderName)) {
                        List<AdProvider> oProviders = registeredProviders.get(AD_PROVIDER_OUTFIT7.toLowerCase(Locale.US));

                        if (oProviders != null) {
                            for (AdProvider oProvider : oProviders) {

                                if (oProvider != null) {
                                    try {
                                        setupO7AdProvider(ap, (O7AdProvider) oProvider);
                                        // Stats are looked up by provider name; the lookup gives
                                        // null when none were saved.
                                        if (adStats != null && adStats.ucbData != null) {
                                            oProvider.getAdProviderUCB().setAdProviderStats(adStats.ucbData.get(oProvider.getName()));
                                        } else {
                                            oProvider.getAdProviderUCB().setAdProviderStats(null);
                                        }
                                        oProvider.getAdProviderUCB().setUcbGridPayload(dynamicParams.params);
                                        this.adProviders.add(oProvider);
                                    } catch (Exception e) {
                                        Logger.error("admanager", "setupAdProviders", e);
                                    }
                                }
                            }
                        }
                    } else {
                        // s2s entries are looked up under "s2s:" plus the lowercased name, and
                        // others under the lowercased name. Names that are not registered are
                        // skipped.
                        List<AdProvider> matchingProviders = registeredProviders.get(
                                (dynamicParams.isS2S ? "s2s:" : "") + dynamicParams.name.toLowerCase(Locale.US));

                        if (matchingProviders == null) {
                            continue;
                        }

                        for (AdProvider adProvider : matchingProviders) {
                            if (adProvider == null) {
                                continue;
                            }

                            adProvider.setGridParams(dynamicParams.params);
                            if (jsonResponse.ad.UCB_personalizedWaterfallActive) {
                                if (adStats != null && adStats.ucbData != null) {
                                    adProvider.getAdProviderUCB().setAdProviderStats(adStats.ucbData.get(adProvider.getName()));
                                } else {
                                    adProvider.getAdProviderUCB().setAdProviderStats(null);
                                }
                                adProvider.getAdProviderUCB().setUcbGridPayload(dynamicParams.params);
                            }
                            this.adProviders.add(adProvider);
                        }

                    }
                }
            } catch (Exception e) {
                // The try surrounds the whole loop, so an exception stops adding entries but keeps
                // the ones already added.
                Log.w(TAG, e.getMessage(), e);
            }

            // An empty waterfall falls back to the defaults only when mInitAdsWithoutGrid is set.
            if (mInitAdsWithoutGrid && this.adProviders.isEmpty()) {
                // Fallback to default banner providers
                setupDefaultAdProviders();
            } else {
                Logger.debug("==UCB==", "Grid downloaded, starting waterfall loop.");
            }

            // Print ad related data
            Logger.debug("==UCB==", jsonResponse.ad.toString());
        }

        // Weights are recomputed after every rebuild, because the number of providers may have
        // changed.
        setupWeights();

        if (adManagerCallback.shouldStartAdsImmediately()) {
            /*
             * Once we have set the providers
             * we start immediately
             */
            start();
        }

        // Runs after every completed setup, but only the first completion runs the queued tasks.
        runAfterSetupTasks();
    }

    /**
     * Parses a grid entry. A prefix of the form "s2s:name:version:", matched ignoring case, gives
     * an s2s entry with the remainder as params. Otherwise the text before the first colon is the
     * name and the rest is params; an entry with no colon gets null params. Examples: "s2s:foo:7:{
     * }" gives foo, 7, "{ }"; "bar:xyz" gives bar, "xyz"; "s2s:foo:7" has no trailing colon and
     * becomes name "s2s" with params "foo:7".
     */
    public static DynamicAdParams dynamicSdkSetup(String adProvider) {
        Pattern patt = Pattern.compile("^s2s:([\\w]+):(\\d+):", Pattern.CASE_INSENSITIVE);
        Matcher matcher = patt.matcher(adProvider);

        // The pattern fixes groupCount at 2, so only find decides the branch. String.replace
        // removes every occurrence of the matched prefix, not just the first one.
        if (matcher.find() && matcher.groupCount() == 2) {
            return new DynamicAdParams(matcher.group(1), matcher.group(2), adProvider.replace(matcher.group(0), ""));
        }

        int colon = adProvider.indexOf(':');
        if (colon == -1) {
            return new DynamicAdParams(adProvider);
        }

        String name = adProvider.substring(0, colon);
        // Same as substring(colon + 1).
        String params = adProvider.substring((name + ":").length());

        return new DynamicAdParams(name, params);
    }

    /**
     * Before the first setup completes, the task is queued. After that, it runs at once on the
     * caller's thread while the queue's monitor is held.
     */
    public void addRunAfterSetupTask(Runnable runnable) {
        synchronized (runAfterSetupTasksQueue) {
            if (nSetupTasks > 0) {
                runnable.run();

                return;
            }

            runAfterSetupTasksQueue.add(runnable);
        }
    }

    private void runAfterSetupTasks() {
        synchronized (runAfterSetupTasksQueue) {
            // Post-increment: only the call that finds 0 runs the queue; later calls just add to
            // the count.
            if (nSetupTasks++ > 0) {
                return;
            }

            for (Runnable r : runAfterSetupTasksQueue) {
                r.run();
            }

            runAfterSetupTasksQueue.clear();
        }
    }

    /**
     * Pads the weights with zeros so that every provider has an entry. Weights beyond the provider
     * count stay in the list and still count toward the total.
     */
    private void ensureWeightsSize() {
        while (jsonResponse.adProviderWeights.size() < adProviders.size()) {
            jsonResponse.adProviderWeights.add(0);
        }
    }

    /**
     * Gives each provider its share of the sum of the non-zero weights, plus a common delta equal
     * to the smallest non-zero weight's share. Example: weights 30, 10, 0, 60 sum to 100, so the
     * providers get 0.3, 0.1, 0 and 0.6, and each gets a delta of 0.1. With the default single
     * weight of 100 and three providers, the shares are 1, 0, 0.
     */
    private void setupWeights() {
        ensureWeightsSize();

        int nTotalWeight = 0, nWeightDelta = 0;

        for (int weight : jsonResponse.adProviderWeights) {
            if (weight == 0) {
                continue;
            }

            nTotalWeight += weight;
            if (nWeightDelta == 0 || weight < nWeightDelta) {
                nWeightDelta = weight;
            }
        }

        for (int i = 0; i < adProviders.size(); i++) {
            adProviders.get(i).setWeight(
                    jsonResponse.adProviderWeights.get(i) /
                            (float) nTotalWeight);
            adProviders.get(i).setWeightDelta(nWeightDelta / (float) nTotalWeight);
        }
    }

    /**
     * Fills the waterfall from a fixed list chosen by the default locale's country; CN and KR each
     * have their own list. Each name is looked up in registeredProviders, and names without
     * registered instances add nothing.
     */
    private void setupDefaultAdProviders() {
        String defAdProviders[];

        Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();

        if (country.equalsIgnoreCase("CN")) {
            defAdProviders = new String[] {
                    AD_PROVIDER_MOPUB,
                    AD_PROVIDER_INMOBI,
                    AD_PROVIDER_ADMOB
            };
        } else if (country.equalsIgnoreCase("KR")) {
            defAdProviders = new String[] {
                    AD_PROVIDER_MOPUB,
                    AD_PROVIDER_INMOBI,
                    AD_PROVIDER_ADMOB,
                    AD_PROVIDER_MILLENIAL_MEDIA
            };
        } else {
            defAdProviders = new String[] {
                    AD_PROVIDER_MOPUB,
                    AD_PROVIDER_INMOBI,
                    AD_PROVIDER_MILLENIAL_MEDIA,
                    AD_PROVIDER_ADMOB
            };
        }

        for (String defaultProvider : defAdProviders) {
            List<AdProvider> matchingProviders =
                    registeredProviders.get(defaultProvider.toLowerCase(Locale.US));

            if (matchingProviders == null) {
                continue;
            }

            for (AdProvider adProvider : matchingProviders) {
                if (adProvider == null) {
                    continue;
                }

                try {
                    // Only names starting with AD_PROVIDER_OUTFIT7 are split into a URL and a
                    // player flag before being added.
                    if (defaultProvider.toLowerCase(Locale.US).startsWith(
                            AD_PROVIDER_OUTFIT7.toLowerCase(Locale.US))) {
                        setupO7AdProvider(defaultProvider, (O7AdProvider) adProvider);
                    }

                    adProviders.add(adProvider);
                } catch (Exception e) {
                    continue;
                }
            }
        }
    }

    /**
     * Resets every show quota once all providers have spent theirs, then sorts the list by
     * AdProvider's own ordering. The caller holds the adProviders monitor. An empty list counts as
     * all spent but has nothing to reset.
     */
    private void adProviderCycle() {
        int nExhausted = 0;

        for (AdProvider adProvider : adProviders) {
            if (adProvider.isShowQuotaSpent()) {
                nExhausted++;
            }
        }

        if (nExhausted == adProviders.size()) {
            for (AdProvider adProvider : adProviders) {
                adProvider.resetShowQuota();
            }
        }

        Collections.sort(adProviders);
    }

    /**
     * Debug preference. When true, each provider is tried once per pass through lastAdProviders
     * before any provider is tried again.
     */
    private boolean isCyclingAll() {
        return adManagerCallback.getPreferences().getBoolean("cycleAds", false);
    }

    /**
     * Number of roller rounds since the last newSession.
     */
    private int nCycle;

    public int getNCycle() {
        return nCycle;
    }

    public void newSession() {
        nCycle = 0;
    }

    /**
     * Static count of start calls. Only the first call sets up the container and shows the offline
     * ad.
     */
    private static int nRunning;

    /**
     * True only while nResumed is positive and ads are not hidden.
     */
    boolean adsVisible() {
        sleepLock.lock();
        try {
            return !(nResumed <= 0 || isHidden);
        } finally {
            sleepLock.unlock();
        }
    }

    /**
     * Returns early when the waterfall does not exist yet, or when it is empty and grid-less start
     * is off. The first call posts showInitialOfflineAd to the handler thread. The roller is
     * created once, on the UI thread, and posted after that ad; its run loop never returns, so it
     * keeps the handler thread from then on.
     */
    private void start() {
        if (adProviders == null) {
            return;
        }

        if (!mInitAdsWithoutGrid && adProviders.isEmpty()) {
            return;
        }

        if (nRunning++ == 0) {
            setupAdContainer();

            handler.post(new Runnable() {

                @Override
                public void run() {
                    showInitialOfflineAd();
                }
            });
        }

        adManagerCallback.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (adRefresher == null) {
                    handler.post(adRefresher = new AdRoller());
                }
            }
        });
    }

    private Toast toast;

    /**
     * Toast shown only in debug mode. It is created once and placed just below the banner, and
     * later messages replace its text.
     */
    private void showMsg(final String msg) {
        if (!adManagerCallback.isInDebugMode()) {
            return;
        }

        adManagerCallback.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (toast == null) {
                    toast = Toast.makeText(
                            adManagerCallback.getActivity().getApplicationContext(),
                            "", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                            0, getAdHeightPX());
                }

                toast.setText(msg);
                toast.show();
            }
        });
    }

    private AdRoller adRefresher;

    /**
     * On the UI thread, hides the container and then marks ads hidden. It signals sleepCond so
     * that a waiting roller re-checks visibility and stops loading.
     */
    public void hideAds() {
        adManagerCallback.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Logger.debug("==800==", "Hide ads");

                getAdContainer().setVisibility(View.INVISIBLE);

                // Only the else branch does anything: the label container is hidden unless a grid
                // with labels turned off is loaded outside debug mode.
                if (!(jsonResponse == null || jsonResponse.adLabel || isInDebugMode())) {

                } else {
                    adManagerCallback.getActivity().findViewById(R.id.adLabelContainer)
                            .setVisibility(View.INVISIBLE);
                }

                sleepLock.lock();
                try {
                    isHidden = true;

                    sleepCond.signal();
                } finally {
                    sleepLock.unlock();
                }
            }
        });
    }

    /**
     * Marks ads visible and wakes the roller, then shows the container. The label is first made
     * invisible, and onAdLayout decides again whether to show it for the current provider. If any
     * step throws, the container is emptied and shown anyway.
     */
    public void showAds() {
        adManagerCallback.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Logger.debug("==800==", "Show ads");

                sleepLock.lock();
                try {
                    isHidden = false;

                    sleepCond.signal();

                    ViewGroup adContainer = getAdContainer();

                    try {
                        if ((jsonResponse != null && jsonResponse.adLabel) || isInDebugMode()) {
                            adManagerCallback.getActivity().findViewById(R.id.adLabelContainer)
                                    .setVisibility(View.INVISIBLE);

                            onAdLayout();
                        }

                        adContainer.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        adContainer.removeAllViews();
                        adContainer.setVisibility(View.VISIBLE);
                    }
                } finally {
                    sleepLock.unlock();
                }
            }
        });
    }

    /**
     * Balances onResume. If the current provider is invalidated on pause, a new load is requested
     * for the roller's next wait.
     */
    public void onPause() {
        Logger.debug("==800==", "onPause");

        sleepLock.lock();
        try {
            nResumed--;

            if (currAdProvider != null && currAdProvider.invalidateOnPause()) {
                forceLoadNewAd();
            }
        } finally {
            sleepLock.unlock();
        }
    }

    /**
     * Also starts the roller if it was never started, for example when setup did not start ads
     * immediately. loadAdStats only reads the file if no stats are loaded yet.
     */
    public void onResume() {
        Logger.debug("==800==", "onResume");

        sleepLock.lock();
        try {
            nResumed++;

            sleepCond.signal();
        } finally {
            sleepLock.unlock();
        }

        adManagerCallback.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (adRefresher != null) {
                    return;
                }

                start();
            }
        });

        loadAdStats();
    }

    public boolean runAdsInTestMode() {
        return adManagerCallback.getPreferences().getBoolean("adsInTestMode", false);
    }

    /**
     * Only sets the flag, without signalling. It takes effect when a later wake-up inside
     * sleepUntilIntervalExpires sees it.
     */
    public void forceLoadNewAd() {
        sleepLock.lock();
        try {
            forceLoadNewAd = true;
        } finally {
            sleepLock.unlock();
        }
    }

    /**
     * A click asks for a new banner, which the roller picks up during its current wait.
     */
    public void adClicked() {
        forceLoadNewAd();
    }

    public boolean useCMAds() {
        return jsonResponse == null ? false : jsonResponse.cmads;
    }

    // While the banner is expanded no new banners are loaded
    private boolean bannerExpanded;

    void bannerExpanded() {
        bannerExpanded = true;
    }

    void bannerCollapsed() {
        bannerExpanded = false;
    }

    public void setEventTracker(EventTracker eventTracker) {
        this.eventTracker = eventTracker;
    }

    /**
     * Drops the event when no tracker has been set.
     */
    public void logEvent(String category, String action, String... eventValues) {
        if (eventTracker == null) {
            return;
        }

        eventTracker.logEvent(category, action, eventValues);
    }

    public void logEvent(String category, String action, boolean isNewSession,
            String... eventValues) {
        if (eventTracker == null) {
            return;
        }

        eventTracker.logEvent(category, action, isNewSession, eventValues);
    }

    // Must not be called from UI thread, because of GoogleAdvertisingIdClient
    public static synchronized O7AdInfo getAdInfo(final Context ctx) {
        Util.ensureNotUiThread();

        final O7AdInfo o7AdInfo = new O7AdInfo();
        final Lock lock = new ReentrantLock();
        final Condition cond = lock.newCondition();

        lock.lock();
        try {
            new Thread() {

                @Override
                public void run() {
                    lock.lock();

                    try {
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx);

                        if (adInfo != null) {
                            o7AdInfo.ID = adInfo.getId();
                            o7AdInfo.isLAT = adInfo.isLimitAdTrackingEnabled();
                            Logger.debug("==500==", "o7AdInfo = " + o7AdInfo);
                        }

                    } catch (IOException e) {

                    } catch (GooglePlayServicesRepairableException e) {
                        o7AdInfo.canUse = false;
                    } catch (GooglePlayServicesNotAvailableException e) {
                    } finally {
                        cond.signal();

                        lock.unlock();
                    }
                }
            }.start();

            try {
                cond.await();
            } catch (InterruptedException e) {
            }
        } finally {
            lock.unlock();
        }

        return o7AdInfo;
    }

    /**
     * Layout callback that resizes the container to width w, where 0 means the screen width.
     */
    public void onLayout(int w, int h) {
        setupAdContainer(w, h);
    }

    public static void setAgeGateState(Activity activity, int age) {
        setAgeGateState(activity, age, AgeGateUtil.getYearOfBirth(activity));
    }

    /**
     * Stores a new age-gate response along with the year of birth. Storing the value already held
     * does nothing, and CANCELLED is ignored once any response has been stored. Example: stored
     * PASSED followed by CANCELLED keeps PASSED; stored NEVER_USED followed by CANCELLED stores
     * CANCELLED. A FAILED response also forces new banner and interstitial loads when a manager
     * exists.
     */
    public static void setAgeGateState(Activity activity, int age, int yearOfBirth) {
        SharedPreferences sh = activity.getSharedPreferences("com.ixtenix.agegate",
                Context.MODE_PRIVATE);

        Logger.debug("==740==", "setAgeGateState 010 = " + age);
        // This check comes first, so a new year of birth sent with an unchanged response is not
        // saved.
        if (age == sh.getInt("ageGateResponse", AGE_GATE_NEVER_USED)) {
            return;
        }

        Logger.debug("==740==", "setAgeGateState 020");
        if (age == AGE_GATE_CANCELLED
                && sh.getInt("ageGateResponse", AGE_GATE_NEVER_USED) != AGE_GATE_NEVER_USED) {
            // It is ok for user to cancel the age gate as long as no valid response was
            // given earlier.
            return;
        }

        Logger.debug("==740==", "setAgeGateState 030");

        SharedPreferences.Editor sharedPreferencesEditor = sh.edit();
        sharedPreferencesEditor.putInt("ageGateResponse", age);
        sharedPreferencesEditor.putInt("ageGateYearOfBirth", yearOfBirth);

        // commit writes to disk before returning.
        sharedPreferencesEditor.commit();

        if (adManagerCallback == null) {
            return;
        }

        if (adManagerCallback.getAdManager() == null) {
            return;
        }

        if (age == AGE_GATE_FAILED) {
            adManagerCallback.getAdManager().forceLoadNewAd();

            if (adManagerCallback.getInterstitial() != null) {
                adManagerCallback.getInterstitial().ageGateForceLoadNewAd();
            }
        }
    }

    public void setAgeGateState(int state) {
        setAgeGateState(adManagerCallback.getActivity(), state);
    }

    /**
     * Returns AGE_GATE_NEVER_USED when no response has been stored.
     */
    public static int getAgeGateState(Activity activity) {
        SharedPreferences sh = activity.getSharedPreferences("com.ixtenix.agegate", Context.MODE_PRIVATE);

        return sh.getInt("ageGateResponse", AGE_GATE_NEVER_USED);
    }

    /**
     * This static variant requires the static callback to be set.
     */
    public static int getAgeGateState() {
        return getAgeGateState(adManagerCallback.getActivity());
    }

    public static int getAgeGateYearOfBirth(Activity activity) {
        SharedPreferences sh = activity.getSharedPreferences("com.ixtenix.agegate", Context.MODE_PRIVATE);

        return FunNetworks.getAgeGateYearOfBirth(activity);
    }

    public int getAgeGateYearOfBirth() {
        return getAgeGateYearOfBirth(adManagerCallback.getActivity());
    }

    /**
     * Saves gender id provided to age gate.
     *
     * @param activity
     * @param genderId
     */
    public static void setAgeGateUserGender(Activity activity, int genderId) {
        SharedPreferences sh = activity.getSharedPreferences("com.ixtenix.agegate", Context.MODE_PRIVATE);

        sh.edit().putInt("ageGateGender", genderId).commit();
    }

    /**
     * Returns saved gender id, as checked in age gate.
     *
     * @param activity
     * @return saved gender id, or 0 if none was saved
     */
    public static int getAgeGateUserGender(Activity activity) {
        SharedPreferences sh = activity.getSharedPreferences("com.ixtenix.agegate", Context.MODE_PRIVATE);

        return sh.getInt("ageGateGender", 0);
    }

    /**
     * Checks for Android/ads.devel on external storage. Any exception counts as the file not
     * existing.
     */
    public static boolean checkAdsDevelFileExist() {
        try {
            return new File(Environment.getExternalStorageDirectory(), "Android/ads.devel").exists();
        } catch (Exception e) {
            return false;
        }
    }

    public static void setAdTrackingDisabled(boolean adTrackingDisabled) {
        BaseAdManager.adTrackingDisabled = adTrackingDisabled;
    }

    /**
     * @return value set with setAdTrackingDisabled
     */
    public static boolean getAdTrackingDisabled() {
        return adTrackingDisabled;
    }

    /**
     * Checks if ad tracking is disabled in preferences or by setAdTrackingDisabled
     *
     * @return
     */
    public static boolean isAdTrackingDisabled() {
        // Tracking counts as disabled when either the preference or the static flag is set.
        // Requires the static callback.
        boolean isDisabledInPrefs = adManagerCallback.getPreferences().getBoolean("adTrackingDisabled", false);
        boolean callback = getAdTrackingDisabled();

        return isDisabledInPrefs || callback;
    }

    /**
     * Guards replacing adStats and every read or write that goes through it.
     */
    private Object adStatsMonitor = new Object();

    /**
     * Saved per-provider statistics: load durations grouped by outcome and connection speed, plus
     * UCB stats keyed by provider name. Both update methods read the current grid flags through
     * the static callback's manager.
     */
    static class AdStats implements NonObfuscatable {

        /**
         * Index order for updateStats' status argument: 0 Loaded, 1 NoFill, 2 TimeOut, 3 Error.
         */
        static final String[] statusName = {"Loaded", "NoFill", "TimeOut", "Error"};
        /**
         * Maximum number of data points kept per status and connection type.
         */
        private static final int MAX_DATA_POINTS = 500;
        // (ad stats data) Provider name to status (4) per connection type (2)
        public Map<String, long[][][]> data = new HashMap<>();

        /**
         * UCB data structure
         * Provider name to UCB stats
         */
        public Map<String, AdProviderBase.AdProviderStats> ucbData = new HashMap<>();

        /**
         * Stores UCB stats of a provider when the personalized waterfall is active
         * @param name
         * @param ucbStats
         */
        synchronized void updateUcbStats(String name, AdProviderBase.AdProviderStats ucbStats) {
            // Update data structure only if the personalized waterfall is active
            if (adManagerCallback.getAdManager().jsonResponse == null ||
                    !adManagerCallback.getAdManager().jsonResponse.ad.UCB_personalizedWaterfallActive) {
                return;
            }

            if (ucbStats == null) {
                return;
            }

            ucbData.put(name, ucbStats);
        }

        /**
         * Appends timeSpent to the list for this name, status and connection (0 fast, 1 slow). It
         * does so only while gatherAdStats is on and the device is online, and stops once a list
         * holds MAX_DATA_POINTS values. Example: a Loaded result on a slow link, for a provider
         * that already has two such values, grows data.get(name)[0][1] to length 3 and writes
         * timeSpent at index 2.
         */
        synchronized void updateStats(String name, int status, long timeSpent) {
            if (adManagerCallback.getAdManager().jsonResponse == null ||
                    !adManagerCallback.getAdManager().jsonResponse.gatherAdStats) {
                return;
            }

            if (!Util.isOnline(adManagerCallback.getActivity())) {
                return;
            }

            long[][][] adStats = data.get(name);

            if (adStats == null) {
                // A new provider starts with an empty array for each of the four statuses and both
                // connection types.
                adStats = new long[statusName.length][2][0];

                data.put(name, adStats);
            }

            boolean isConnectedFast = Connectivity.isConnectedFast(
                    adManagerCallback.getActivity());
            int conn = isConnectedFast ? 0 : 1;

            if (adStats[status][conn].length >= MAX_DATA_POINTS) {
                return;
            }

            long[] newStats = new long[adStats[status][conn].length + 1];

            System.arraycopy(adStats[status][conn], 0, newStats, 0, adStats[status][conn].length);

            adStats[status][conn] = newStats;

            adStats[status][conn][adStats[status][conn].length - 1] = timeSpent;

            Logger.debug("==820==", "updateStats = " + name + ", status = " + statusName[status] + ", dt = " + timeSpent);
            Logger.debug("==820==", "data = " + this);
        }

        /**
         * Prints one line per provider, with each status's fast and slow value lists.
         */
        @Override
        public synchronized String toString() {
            StringBuilder sb = new StringBuilder();

            sb.append("\n[");
            for (String partner : data.keySet()) {
                sb.append("\n");
                sb.append("\t");
                sb.append(partner);
                sb.append(" [");

                long[][][] partnerAdStats = data.get(partner);

                if (partnerAdStats == null) {
                    continue;
                }

                for (int i = 0; i < partnerAdStats.length; i++) {
                    long[][] adStats = partnerAdStats[i];

                    sb.append("[");
                    sb.append(statusName[i]);
                    sb.append("=[");

                    sb.append("fastNet:(");
                    for (long s : adStats[0]) {
                        sb.append(s);
                        sb.append(",");
                    }
                    sb.append("),");

                    sb.append("slowNet:(");
                    for (long s : adStats[1]) {
                        sb.append(s);
                        sb.append(",");
                    }
                    sb.append(")");

                    sb.append("]");
                    sb.append("]");
                }

                sb.append("]");
            }
            sb.append("\n]");

            return sb.toString();
        }
    }

    private AdStats adStats;

    /**
     * Loads only once: an existing adStats is kept, so repeated onResume calls do not read the
     * file again. A read failure is logged and leaves an empty AdStats.
     */
    private void loadAdStats() {
        synchronized (adStatsMonitor) {
            if (adStats == null) {
                adStats = new AdStats();
                try {

                    adStats = Util.JSONToObj(adManagerCallback.getActivity(), AD_STATS_FILE_NAME, AdStats.class);

                } catch (IOException e) {
                    Logger.error("==UCB==", "Ad Stats failed to load: ", e);
                }

                try {
                    Logger.debug("==UCB==", "Loaded ucb data: " + Util.ObjToJSONString(adStats.ucbData));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * queueAd calls this after every load attempt. Write failures are ignored.
     */
    private void storeAdStats() {
        synchronized (adStatsMonitor) {
            try {
                Util.ObjToJSON(adManagerCallback.getActivity(), AD_STATS_FILE_NAME, adStats);
            } catch (IOException e) {
            }
            try {
                Logger.debug("==UCB==", "Stored ucb data: " + Util.ObjToJSONString(adStats.ucbData));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both update entry points lock adStatsMonitor and then the AdStats instance, so they never
     * overlap with loading or storing.
     */
    public void updateStats(String name, int status, long timeSpent) {
        synchronized (adStatsMonitor) {
            adStats.updateStats(name, status, timeSpent);
        }
    }

    public void updateUcbStats(String name, AdProviderBase.AdProviderStats adProviderStats) {
        synchronized (adStatsMonitor) {
            adStats.updateUcbStats(name, adProviderStats);
        }
    }

    /**
     * Each screen getter reads fresh metrics, so its values follow the current orientation.
     */
    public float getDPI() {
        Display display = adManagerCallback.getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        return displayMetrics.density;
    }

    public int getScreenWidth() {
        Display display = adManagerCallback.getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        return displayMetrics.widthPixels;
    }

    /**
     * LP values are pixels divided by density, truncated: 1080 px at density 2.75 gives 392.
     */
    public int getScreenWidthLP() {
        Display display = adManagerCallback.getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        return (int) (displayMetrics.widthPixels / displayMetrics.density);
    }

    public int getScreenHeight() {
        Display display = adManagerCallback.getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        return displayMetrics.heightPixels;
    }

    public int getScreenHeightLP() {
        Display display = adManagerCallback.getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        return (int) (displayMetrics.heightPixels / displayMetrics.density);
    }

    /**
     * Uses the built-in bannerFingerPrints list.
     */
    static int getFingerPrint(String name) {
        return getFingerPrint(name, bannerFingerPrints);
    }

    // Fingerprint is the 1-based position of the name in fingerPrints
    public static int getFingerPrint(String name, String[] fingerPrints) {
        Logger.debug("==1030==", "name = " + name);

        // null gives 0, a name is matched ignoring case, and a name not in the list throws
        // RuntimeException.
        if (name == null) {
            return 0;
        }

        for (int i = 0; i < fingerPrints.length; i++) {
            if (fingerPrints[i].toLowerCase(Locale.US).equals(name.toLowerCase(Locale.US))) {
                int fingerPrint = i + 1;
                Logger.debug("==1030==", "fp = " + fingerPrint);
                return fingerPrint;
            }
        }

        throw new RuntimeException("No fingerprint for " + name);
    }

    /**
     * Banner loop that runs forever on the handler thread. Each round it waits until ads are
     * visible, loads through the waterfall until a provider succeeds, shows that provider, then
     * waits for the reload interval. Each load runs on a short-lived thread, handed off through
     * adLoadLock and adLoadCond, and loaded providers pass through adProviderQ.
     */
    private class AdRoller implements Runnable {

        Lock adLoadLock = new ReentrantLock();
        Condition adLoadCond = adLoadLock.newCondition();

        /**
         * Wrapper so that queue entries print their name and width.
         */
        class AdProviderEntry {

            AdProvider adProvider;

            AdProviderEntry(AdProvider adProvider) {
                this.adProvider = adProvider;
            }

            @Override
            public String toString() {
                return adProvider.getName() + ", w = " + adProvider.getWidth();
            }
        }

        Queue<AdProviderEntry> adProviderQ = new LinkedList<>();

        boolean isOnLine() {
            return Util.isOnline(adManagerCallback.getActivity());
        }

        /**
         * Set when this round dropped adSkipInitially providers. After the ad is shown, it selects
         * the initial load interval instead of the next one.
         */
        private boolean initialCall;

        /**
         * @return process list of providers with UCB and waterfall data
         */
        List<AdProvider> getAdProviders() {
            List<AdProvider> providers;

            synchronized (adProviders) {
                initialCall = false;

                // Online: resets the quotas if all are spent, sorts, copies, may drop the skipped
                // providers, then lets UCB reorder the list. Offline: returns only the first
                // registered offline provider.
                if (isOnLine()) {
                    adProviderCycle();
                    providers = new ArrayList<>(adProviders);

                    // If current provider is offline o7 and there is at least
                    // one skip initial provider, the initial ad load interval is used
                    // and the skipInitially providers are removed from the list
                    if (currAdProvider != null && currAdProvider.isOffLine() &&
                            jsonResponse != null && !jsonResponse.ad.adSkipInitially.isEmpty()) {
                        initialCall = true;

                        Logger.debug("==800==", "+ initial call, providers = " + providers);
                        for (String adProvider : jsonResponse.ad.adSkipInitially) {
                            Logger.debug("==800==", "skipping " + adProvider);
                            List<AdProvider> skippedProvider = registeredProviders.get(adProvider.toLowerCase(Locale.US));

                            if (skippedProvider == null) {
                                continue;
                            }

                            for (AdProvider skipProvider : skippedProvider) {
                                //Remove all instances of the provider
                                while (providers.remove(skipProvider));
                            }
                        }
                        Logger.debug("==800==", "- initial call, providers = " + providers);
                    }

                    // Reorder ad providers with UCB
                    return UCB.reorderAdProvidersList(providers, jsonResponse);
                } else {
                    // we are here because we are OFFLINE
                    providers = new ArrayList<>();
                    // Offline rounds always use the offline banner, whatever the grid says.
                    AdProvider offlineProvider = registeredProviders
                            .get(AD_PROVIDER_O7OFFLINE.toLowerCase(Locale.US))
                            .get(0);
                    if (offlineProvider != null) {
                        providers.add(offlineProvider);
                    }

                    return providers;
                }
            }
        }

        /**
         * The roller and the loader threads share adProviderQ, so every access locks it.
         */
        void addToQ(AdProvider adProvider) {
            synchronized (adProviderQ) {
                adProviderQ.offer(new AdProviderEntry(adProvider));
            }
        }

        /**
         * Returns null instead of throwing when the queue is empty.
         */
        AdProvider retrieveFromQ() {
            synchronized (adProviderQ) {
                if (adProviderQ.isEmpty()) {
                    return null;
                }

                AdProviderEntry adProviderEntry = adProviderQ.poll();
                return adProviderEntry.adProvider;
            }
        }

        boolean queueEmpty() {
            synchronized (adProviderQ) {
                return adProviderQ.isEmpty();
            }
        }

        /**
         * Loads ads from the providers in order until one of them is queued.
         */
        void queueAd() {
            // Mutable 1-based position in the waterfall, held in an object so the loader thread
            // can read it. Skipped and disabled providers still advance it.
            class ProviderCursor {
                int currProviderIndex = 0;
            }

            final ProviderCursor cursor = new ProviderCursor();

            // Each iteration may block twice: until this provider's refresh interval has passed,
            // then until its loader thread signals. The loop ends as soon as ads become invisible,
            // the banner expands, or a load puts a provider in the queue.
            oLoop:
            for (final AdProvider adProvider : getAdProviders()) {
                // Checked for each provider, so hiding or expanding stops the waterfall partway
                // through a round.
                if (bannerExpanded || !adsVisible()) {
                    break oLoop;
                }
                cursor.currProviderIndex++;

                // When cycling all, skip providers already tried in this cycle
                if (isCyclingAll() && lastAdProviders.contains(adProvider)) {
                    continue oLoop;
                }

                if (!adProvider.isEnabled()) {
                    Logger.debug("==720==", "Disabled: " + adProvider);

                    continue oLoop;
                }

                Logger.debug("==800==", "Loading " + adProvider.getName(cursor.currProviderIndex) +
                        ", w = " + adProvider.getWidth());
                // Milliseconds since the provider's recorded last load time.
                final long dt = System.currentTimeMillis() - adProvider.getLastLoadTime();

                // When a provider past the first, not the offline one, is still inside its refresh
                // interval and the remaining wait exceeds AD_SLEEP_BEFORE_NEXT_CYCLE, the roller
                // sleeps that fixed time and restarts the waterfall from the top. Example: refresh
                // 30000, dt 5000, sleep setting 10000: 25000 > 10000, so it sleeps 10 seconds and
                // calls queueAd again.
                if (!adProvider.isOffLine() && dt < AD_REFRESH_INTERVAL && cursor.currProviderIndex > 1
                        && AD_SLEEP_BEFORE_NEXT_CYCLE >= 0) {
                    final long millisToSleep =
                            AD_REFRESH_INTERVAL - dt;
                    if (millisToSleep > AD_SLEEP_BEFORE_NEXT_CYCLE) {
                        Logger.debug("==800==", "Recursing, millisToSleep = " + millisToSleep);
                        try {
                            Thread.sleep(AD_SLEEP_BEFORE_NEXT_CYCLE);
                        } catch (InterruptedException e) {
                        }
                        // The recursive call starts with a fresh provider list and cursor, and
                        // each level returns right after its inner call.
                        queueAd();
                        return;
                    }
                }

                // The roller holds adLoadLock from here until await, so the loader thread cannot
                // signal before the roller is waiting.
                adLoadLock.lock();
                try {
                    /* dt  - difference between current system time and
                    the last time the load time was required.
                    AD_REFRESH_INTERVAL - time difference we can wait */
                    if (adProvider.isOffLine() || dt >= AD_REFRESH_INTERVAL) {
                        // We go directly to thread creation
                    } else {
                        sleepLock.lock();

                        try {
                            // wait until the refresh interval of this provider has passed
                            Logger.debug("==800==", "Sleeping on " + adProvider.getName(cursor.currProviderIndex) +
                                    " for " + (AD_REFRESH_INTERVAL - dt));
                            // showAds, hideAds or onResume can end this wait early, which is why
                            // visibility is checked again afterwards.
                            sleepCond.await(AD_REFRESH_INTERVAL - dt, TimeUnit.MILLISECONDS);
                        } catch (InterruptedException e) {
                        } finally {
                            sleepLock.unlock();
                        }
                        if (!adsVisible()) {
                            break oLoop;
                        }
                    }

                    // Loader thread: adds the provider to lastAdProviders, runs setup and
                    // requestFreshAd, and queues the provider on success. It signals adLoadCond
                    // after success, after failure and in each catch, so the roller's await ends.
                    new Thread() {

                        @Override
                        public void run() {
                            lastAdProviders.add(adProvider);
                            adProvider.setIndex(cursor.currProviderIndex);

                            adLoadLock.lock();
                            try {
                                adProvider.setup();

                                showMsg("Try ad " + adProvider.getName() + ", w = " + adProvider.getWidth());

                                adProvider.markStartLoading();

                                adProvider.setTimestampAndPayload();

                                if (adProvider.requestFreshAd()) {
                                    Logger.debug("==800==", "Loaded " + adProvider.getName() + ", w = " + adProvider.getWidth());

                                    showMsg("Loaded ad " + adProvider.getName() + ", w = " + adProvider.getWidth());

                                    adProvider.markLoadedOK();
                                    // A successful load is only queued here; the roller's run loop
                                    // is what shows it.
                                    addToQ(adProvider);
                                } else {
                                    Logger.debug("==800==", "Failed " + adProvider.getName() + ", w = " + adProvider.getWidth());

                                    showMsg("Failed ad " + adProvider.getName() + ", w = " + adProvider.getWidth());

                                    adProvider.markLoadFailed();
                                    adProvider.adFailed();
                                }

                                adLoadCond.signal();
                            } catch (MissingAdProviderIdException e) {
                                String msg = "Missing ID for provider: " + adProvider.getName();
                                Logger.error("==800==", "queueAd(): " + msg, e);
                                showMsg(msg);
                                adLoadCond.signal();
                            } catch (AgeGateNotPassedException e) {
                                Logger.debug("==800==", "queueAd()", e);
                                adLoadCond.signal();
                            } catch (Exception e) {
                                Logger.error("==800==", "queueAd(): ", e);
                                adLoadCond.signal();
                            } finally {
                                adLoadLock.unlock();
                            }
                        }
                    }.start();

                    try {
                        // The lock is released while waiting, which lets the loader take
                        // adLoadLock.
                        adLoadCond.await();
                    } catch (InterruptedException e) {
                    }

                    // Store data after each load
                    storeAdStats();

                    if (!queueEmpty()) {
                        // an ad is queued, stop loading
                        break oLoop;
                    }
                } finally {
                    adLoadLock.unlock();
                }
            }
        }

        /**
         * Blocks on sleepCond until adsVisible is true. It resets the waterfall count while
         * waiting, so the next visible round logs a new start. adsVisible takes the reentrant
         * sleepLock again, which this thread already holds.
         */
        void sleepUntilVisible() {
            sleepLock.lock();
            try {
                while (!adsVisible()) {
                    resetWaterfallCycleCount();

                    Logger.debug("==800==", "++ nResumed = " + nResumed);
                    Logger.debug("==800==", "++ isHidden = " + isHidden);

                    sleepCond.await();

                    Logger.debug("==800==", "-- nResumed = " + nResumed);
                    Logger.debug("==800==", "-- isHidden = " + isHidden);
                }
            } catch (InterruptedException e) {
            } finally {
                sleepLock.unlock();
            }
        }

        /**
         * Waits up to adSpecificLoadInterval ms on sleepCond, looping over wake-ups and
         * recomputing the time left from begin. A forceLoadNewAd set before entry is discarded;
         * one set during the wait ends it at the next wake-up, and the flag is cleared on exit.
         * Example: interval 30000 and a showAds signal after 12000 ms lead to a further wait of
         * 18000 ms. An interval of zero or less returns at once.
         */
        void sleepUntilIntervalExpires(long adSpecificLoadInterval) {
            sleepLock.lock();
            try {
                final long begin = System.currentTimeMillis();

                if (forceLoadNewAd) {
                    forceLoadNewAd = false;
                }

                while (!forceLoadNewAd) {
                    long dt = System.currentTimeMillis() - begin;

                    if (dt >= adSpecificLoadInterval) {
                        return;
                    }

                    sleepCond.await(adSpecificLoadInterval - dt, TimeUnit.MILLISECONDS);
                }

                forceLoadNewAd = false;
            } catch (InterruptedException e) {
            } finally {
                sleepLock.unlock();
            }
        }

        /**
         * Counts rounds while visible since the last shown ad. It is reset when an ad is shown or
         * when the roller waits for visibility.
         */
        private int nWaterfallCycleCount;

        private void resetWaterfallCycleCount() {
            Logger.debug("==876==", "resetWaterfallCycleCount");
            nWaterfallCycleCount = 0;
        }

        /**
         * Logs "waterfall-started" only when the count goes from 0 to 1, which is once after each
         * reset.
         */
        private void incWaterfallCycleCountAndLogIfFirst() {
            nWaterfallCycleCount++;
            Logger.debug("==876==", "incWaterfallCycleCountAndLogIfFirst = " + nWaterfallCycleCount);

            if (nWaterfallCycleCount != 1) {
                return;
            }

            logEvent("banner", "ads", "p1", "waterfall-started");
        }

        @Override
        public void run() {
            for (; ; ) {
                sleepUntilVisible();

                ++nCycle;

                incWaterfallCycleCountAndLogIfFirst();

                // Loads only when nothing is queued; a provider already in the queue is shown
                // without a new load.
                if (queueEmpty()) {
                    queueAd();
                }

                Logger.debug("==800==", "Q = " + adProviderQ);

                // Gets the first element inside the queue if it is not empty
                final AdProvider viewAdProvider = retrieveFromQ();

                // no ad was loaded in this round
                if (viewAdProvider == null) {
                    // After an empty visible round, clears the tried providers so that cycling all
                    // starts over. The set is kept when the round stopped because ads were hidden
                    // or the banner expanded.
                    if (adsVisible() && !bannerExpanded) {
                        lastAdProviders.clear();
                    }

                    // In cycle-all mode with the banner not expanded, the roller retries at once;
                    // otherwise it waits the 5-second no-provider interval.
                    if (!(isCyclingAll() && !bannerExpanded)) {
                        sleepUntilIntervalExpires(NO_WORKING_AD_PROVIDER_REFRESH_INTERVAL);
                    }

                    continue;
                }

                resetWaterfallCycleCount();

                // The outgoing provider learns its successor before the new one is shown, and one
                // unit of quota is spent per show.
                if (currAdProvider != null) {
                    currAdProvider.onHide(viewAdProvider);
                }

                viewAdProvider.onShow();
                viewAdProvider.spendShowQuota();

                currAdProvider = viewAdProvider;

                adjustAdLabel(viewAdProvider);

                // While offline, or while showing the offline banner, the roller checks again
                // after 5 seconds. Otherwise it waits the initial interval after a round that
                // skipped providers, and the next-load interval after any other round.
                if (!isOnLine() || currAdProvider.isOffLine()) {
                    sleepUntilIntervalExpires(NO_WORKING_AD_PROVIDER_REFRESH_INTERVAL);
                } else {
                    Logger.debug("==800==", "initialCall = " + initialCall);

                    sleepUntilIntervalExpires(initialCall ?
                            AD_INITIAL_LOAD_INTERVAL : AD_NEXT_LOAD_INTERVAL);
                }
            }
        }
    }

    /**
     * Returns whether enough time has passed since app start and since the
     * last full page ad to show another one.
     */
    public boolean canShowFullPageAd() {
        boolean pass = false;

        // Requires a loaded grid. The callback's ignore flag or debug mode bypasses all timing
        // checks. Otherwise the app must be past adDelayFirstInterstitialCallSec since class load,
        // and past adFullScreenTimespan since the latest of the three last-shown times. Example:
        // timespan 300 and a last show 200 seconds ago give false and log an ETA of 100 s.
        synchronized (showFullPageAdMonitor) {
            // do not show ad until done downloading ad grid
            if (jsonResponse == null) {
                return false;
            }

            if (adManagerCallback.ignoreInterstitialLoadInterval() || adManagerCallback.isInDebugMode()) {
                return true;
            }

            Activity activity = adManagerCallback.getActivity();

            // Takes the most recent full-page show from the three sources, so a show from any of
            // them restarts the interval.
            long lastFullPageViewAdShownMS = Math.max(
                    Premium.getLastAdShown(activity),
                    Math.max(Interstitial.getLastAdShown(activity),
                            O7InterstitialViewHelper.getLastAdShown(activity)));

            long nowMS = System.currentTimeMillis();
            long intervalMS = jsonResponse.adFullScreenTimespan * 1000;

            if (nowMS > APP_START_TIME + jsonResponse.ad.adDelayFirstInterstitialCallSec * 1000) {
                pass = nowMS > lastFullPageViewAdShownMS + intervalMS;
            } else {
                Logger.debug(TAG, "not enough time has passed since app start to show interstitial");
            }

            Logger.debug(TAG, "" + pass);
            if (!pass) {
                Logger.debug(TAG, "ETA: " + ((lastFullPageViewAdShownMS + intervalMS) - nowMS) / 1000 + " s");
            }
        }

        return pass;
    }

    /**
     * @return time in seconds to wait for a full screen ad to show,
     * 0 if there is no unity callback
     */
    public int timeToWaitForAdToShowSeconds() {

        if (unityAdManagerCallback == null) {
            return 0;
        }

        // Before the grid loads, the grid default of 3 seconds applies.
        if (jsonResponse == null) {
            return 3;
        }

        return jsonResponse.ad.timeToWaitForAdToShowSeconds;
    }

    /**
     * Check if the ad will be shown, otherwise
     * send callback to unity.
     */
    public void checkIfInterstitialWillBeShown(String placementId) {
        if (unityAdManagerCallback == null ) {
            return;
        }
        // After the wait, calls interstitialWasNotShown on the UI thread unless a new activity was
        // started during the wait.
        final int seconds = timeToWaitForAdToShowSeconds();
        final ActivityCallbacks cb = ActivityCallbacks.create();

        Logger.debug("ActivityCallbacks", "Checking if interstitial: "
                                            + placementId + ", was shown in " + seconds + " seconds.");

        ActivityCallbacks.register(getActivity(), cb);

        // new Handler() uses the calling thread's looper, so this method must be called from a
        // thread that has one, such as the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The callbacks are unregistered before the result is read, so they stop observing
                // activity starts.
                ActivityCallbacks.unregister(getActivity(), cb);

                boolean showed = cb.isNewActivityStarted();

                Logger.debug("ActivityCallbacks", "Interstitial was shown: " + showed);
                // Notify unity if no new activity was started
                if (!showed && unityAdManagerCallback != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            unityAdManagerCallback.interstitialWasNotShown();
                        }
                    });
                }
            }
        }, seconds * 1000);
    }

    /**
     * Same as canUseOver13AdPositions.
     */
    @Deprecated
    public boolean canUseTwitter() {
        return canUseOver13AdPositions();
    }

    /**
     * Check Over13Position
     * @return true if the user passed the age gate and ad tracking is not disabled
     */
    public static boolean canUseOver13AdPositions() {
        return getAgeGateState() == AGE_GATE_PASSED && !isAdTrackingDisabled();
    }

    /**
     * Read by setupAdProviders and start; a change takes effect at the next setup.
     */
    public void setInitAdsWithoutGrid(boolean initAdsWithoutGrid) {
        this.mInitAdsWithoutGrid = initAdsWithoutGrid;
    }

    // Does nothing
    public static void fitHeight(boolean fitHeight) {
    }
}

package com.ixtenix.o7sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.ixtenix.funnetworks.Analytics;
import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.tracker.EventTrackerProvider;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.o7vessel.R;
import com.ixtenix.talkingfriends.W3iSessionManager;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.clips.ClipManager;
import com.ixtenix.talkingfriends.clips.ClipProvider;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.talkingfriends.offers.OfferProvider;
import com.ixtenix.talkingfriends.offers.Offers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Host of the older ad managers (com.ixtenix.talkingfriends): it answers their AdManagerCallback
 * from the program's state ("prefs" preferences, paying user, debug build) and runs their setup
 * chain. O7SDK starts it with the launcher activity; there is one set of managers per process
 * (their threads are process-wide) and it follows the activity it is last given.
 * <p>
 * Setup (banner providers and interstitials, offers) runs at start when a grid is stored and again
 * on every grid ready (EventBus -1100). The program shows its ads through O7Ads, so the host shows
 * and loads nothing: banners are off unless the first activity holds the banner strip (layout
 * old_ad_banner) that a caller put there, and a caller shows them, fetches and shows interstitials
 * and offers, and sets up, loads and shows clips (whose SDKs would take the ad SDKs' one delegate
 * from O7Ads' adapters). Points earned with clips and offers are kept as a balance in
 * "prefs".
 */
public class O7AdManagerHost implements BaseAdManager.AdManagerCallback, EventListener {

    private static final String TAG = "O7AdManagerHost";
    private static final String PREFS = "prefs";
    private static final String PREF_POINTS = "oldAds.points";

    private static O7AdManagerHost instance;

    private volatile Activity activity;
    private final AdManager adManager;
    private final Interstitial interstitial;
    private final ClipManager clipManager;
    private final List<BaseAdManager.OnBackPressedListener> backListeners = new CopyOnWriteArrayList<>();
    private volatile boolean softPaused;
    private int menuDisabled;

    /** Starts the old ad managers once per process (later calls only hand over the activity). */
    public static synchronized void start(Activity activity) {
        if (instance == null) {
            instance = new O7AdManagerHost(activity);
        } else {
            instance.activity = activity;
        }
    }

    public static void onResume(Activity activity) {
        O7AdManagerHost host = instance;
        if (host == null) {
            return;
        }
        host.activity = activity;
        BaseAdManager.setAdTrackingDisabled(host.isAdTrackingOff());
        host.adManager.onResume();
        host.interstitial.onStart(activity);
        host.interstitial.onResume(activity);
        host.clipManager.onResume();
        Offers.onResume();
    }

    public static void onPause(Activity activity) {
        O7AdManagerHost host = instance;
        if (host == null) {
            return;
        }
        host.adManager.onPause();
        host.interstitial.onPause(activity);
        host.clipManager.onPause();
    }

    /** The running host, null before start. */
    public static O7AdManagerHost get() {
        return instance;
    }

    private O7AdManagerHost(Activity activity) {
        this.activity = activity;
        AdParams.O7Offline.bgndRes = new int[] {R.drawable.old_ad_offline};
        BaseAdManager.setAdTrackingDisabled(isAdTrackingOff());

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The callback must be in place before anything else of the old system runs.
        adManager = new AdManager(this, Math.round(metrics.widthPixels / metrics.density),
                Math.round(metrics.heightPixels / metrics.density));
        adManager.adsAtBottom = true;
        // Banners run only where the game placed their strip (layout old_ad_banner); the program has none.
        adManager.setBannerDisabled(activity.findViewById(com.ixtenix.ads.R.id.adLayout) == null);
        if (activity instanceof EventTrackerProvider) {
            adManager.setEventTracker(((EventTrackerProvider) activity).getEventTracker());
        }
        interstitial = new Interstitial(this);
        clipManager = new ClipManager();

        EventBus.getInstance().addListener(-1100, this);
        if (activity.getFileStreamPath("jsonResponse").exists()) {
            setup();
        }
    }

    @Override
    public void onEvent(int eventId, Object data) {
        if (eventId == -1100) {
            setup();
        }
    }

    /**
     * The stored grid's chain: banner providers (and interstitials), offers. Runs on the
     * calling thread (the UI thread at start and on grid ready); the managers' loading runs on
     * their own threads.
     */
    private synchronized void setup() {
        try {
            adManager.setupAdProviders();
            Offers.init(activity);
        } catch (RuntimeException e) {
            Logger.error(TAG, "setup of the old ad managers failed", e);
        }
    }

    private boolean isPayingUser() {
        return getPreferences().getBoolean("vessel_is_paying_user", false);
    }

    /** The user's ad tracking choice (O7SDK's "adTrackingEnabled"; off until given). */
    private boolean isAdTrackingOff() {
        return !getPreferences().getBoolean("adTrackingEnabled", false);
    }

    public ClipManager getClipManager() {
        return clipManager;
    }

    /** Points earned with clips and offers. */
    public int getPoints() {
        return getPreferences().getInt(PREF_POINTS, 0);
    }

    private synchronized void addPoints(String source, int points) {
        Logger.debug(TAG, points + " points from " + source);
        getPreferences().edit().putInt(PREF_POINTS, getPoints() + points).commit();
        logEvent("PointsEarned", "source", source, "points", points);
    }

    // ==== AdManagerCallback ==== //

    @Override
    public boolean isInDebugMode() {
        return !AppConfig.RC;
    }

    /** The app records no video. */
    @Override
    public boolean isRecording() {
        return false;
    }

    @Override
    public void softPause() {
        softPaused = true;
    }

    @Override
    public void softResume() {
        softPaused = false;
    }

    @Override
    public boolean isAppSoftPaused() {
        return softPaused;
    }

    @Override
    public String getAppName() {
        return activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
    }

    @Override
    public boolean canShowPremium() {
        return !isPayingUser();
    }

    /** The app has no premium or floater ads. */
    @Override
    public int getPremiumID() {
        return 0;
    }

    @Override
    public int getFloaterID() {
        return 0;
    }

    @Override
    public String getPreferencesName() {
        return PREFS;
    }

    @Override
    public SharedPreferences getPreferences() {
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public String getSharedPreferencesName() {
        return PREFS;
    }

    /** The host adds no ad views. */
    @Override
    public void removeOtherViews() {
    }

    /** The engine draws by itself. */
    @Override
    public void startDrawing() {
    }

    @Override
    public void stopDrawing() {
    }

    /** O7SDK checks the grid on every resume. */
    @Override
    public void forceGridCheck() {
    }

    /** The launcher activity does not route starts, content lookups or focus through the host. */
    @Override
    public void addStartActivityIntercept(BaseAdManager.StartActivityIntercept sai) {
    }

    @Override
    public void removeStartActivityIntercept(BaseAdManager.StartActivityIntercept sai) {
    }

    @Override
    public void addFindContentIntercept(BaseAdManager.FindContentIntercept fci) {
    }

    @Override
    public void removeFindContentIntercept(BaseAdManager.FindContentIntercept fci) {
    }

    @Override
    public void addOnWindowFocusChangedListener(BaseAdManager.OnWindowFocusChangedListener wfcl) {
    }

    @Override
    public void removeOnWindowFocusChangedListener(BaseAdManager.OnWindowFocusChangedListener wfcl) {
    }

    @Override
    public void addOnBackPressedListener(BaseAdManager.OnBackPressedListener bpl) {
        backListeners.add(bpl);
    }

    /** Replaces all back listeners with this one. */
    @Override
    public void setOnBackPressedListener(BaseAdManager.OnBackPressedListener bpl) {
        backListeners.clear();
        backListeners.add(bpl);
    }

    @Override
    public void removeOnBackPressedListener(BaseAdManager.OnBackPressedListener bpl) {
        backListeners.remove(bpl);
    }

    /** Offers the back key to the ads' listeners; true if one took it. */
    public boolean onBackPressed() {
        for (BaseAdManager.OnBackPressedListener listener : new ArrayList<>(backListeners)) {
            if (listener.onBackPressed()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void interstitialShown() {
        logEvent("OldInterstitialShown");
    }

    @Override
    public synchronized void decMenuDisabled() {
        menuDisabled--;
    }

    @Override
    public synchronized void incMenuDisabled() {
        menuDisabled++;
    }

    /** Whether a full-page ad has the menu disabled. */
    public synchronized boolean isMenuDisabled() {
        return menuDisabled > 0;
    }

    /** No premium ads are shown in this app. */
    @Override
    public void premiumShown() {
    }

    @Override
    public void interstitialLoaded() {
        Logger.debug(TAG, "interstitial loaded");
    }

    @Override
    public void clipLoaded(String url) {
        Logger.debug(TAG, "clip loaded: " + url);
    }

    @Override
    public void houseAdClicked() {
        logEvent("HouseAdClicked");
    }

    @Override
    public void logEvent(String event, Object... vars) {
        Analytics.logEvent(event, vars);
    }

    @Override
    public void logFirebaseEvent(String event, Bundle vars) {
        List<Object> keyValues = new ArrayList<>();
        for (String key : vars.keySet()) {
            keyValues.add(key);
            keyValues.add(vars.get(key));
        }
        Analytics.logEvent(event, keyValues.toArray());
    }

    @Override
    public void gotPoints(OfferProvider p, int points) {
        addPoints(p.getProviderID(), points);
    }

    @Override
    public void gotMiscPoints(String source, int points) {
        addPoints(source, points);
    }

    @Override
    public void gotClipPoints(ClipProvider p, int points) {
        addPoints(p.getProviderID(), points);
    }

    /** The app has no floater ads. */
    @Override
    public boolean isFloater(Set<String> instructions) {
        return false;
    }

    @Override
    public boolean canShowInterstitial() {
        return !isPayingUser();
    }

    @Override
    public boolean ignoreInterstitialLoadInterval() {
        return false;
    }

    /** Clips and offer walls are open to every user. */
    @Override
    public boolean useOffers() {
        return true;
    }

    /** The app has no wardrobe. */
    @Override
    public boolean wardrobeItemExists(String itemID) {
        return false;
    }

    @Override
    public boolean shouldStartAdsImmediately() {
        return true;
    }

    @Override
    public AdManager getAdManager() {
        return adManager;
    }

    @Override
    public String getUserAgent() {
        return FunNetworks.getUserAgent();
    }

    @Override
    public Interstitial getInterstitial() {
        return interstitial;
    }

    /** The engine draws its own background. */
    @Override
    public void setupBackground(boolean landscape) {
    }

    /** Offer points are game points one to one. */
    @Override
    public int getExchangeRate(String currency) {
        return 1;
    }

    @Override
    public boolean positionInKeywords(String asset, Set<String> keywords) {
        return keywords != null && keywords.contains(asset);
    }

    /** The app bundles no W3i offers. */
    @Override
    public W3iSessionManager getW3iSessionManager() {
        return null;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }
}

/*
 * Loads rewarded video clips from a configurable waterfall of providers and shows them on request.
 * A grid configuration read from stored JSON picks which providers from the static registry are
 * used and in what order, and sets per-provider impression caps. All provider setup, loading,
 * showing and lifecycle forwarding run one after another on a single background handler thread.
 * Each waterfall run loads until one non-volatile clip succeeds and then publishes the result into
 * the queue that showing draws from. A snapshot of that queue and a pending-load counter let
 * callers ask about clip availability without waiting on the handler thread. `setup()` must run
 * before loading, because `loadClipDelayed` and the selector read the loaded configuration.
 */
package com.ixtenix.talkingfriends.clips;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Gravity;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ixtenix.funnetworks.ui.dialog.ImmersiveDialog;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdProviderBase;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.EventLogger;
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Subscribes to event -13 in its constructor, and passes itself as the `EventLogger` to every S2S
 * clip it creates, so their events reach `logSimpleEvent`.
 */
abstract class BaseClipManager implements EventListener, EventLogger {

    private static final String TAG = "BaseClipManager";

    /**
     * Sentinel values for the "clipProvidersManualList" preference; `getAvailableProviders` always
     * lists them first.
     */
    static final String GRID_ORDER = "Grid defined";
    static final String ALL_AVAILABLE = "All available";
    /**
     * Static registry of provider instances, shared by every manager instance; `setupS2S` adds or
     * replaces entries under keys of the form "s2s:" plus the parsed name.
     */
    static Map<String, ClipProvider> availableProviders = new HashMap<String, ClipProvider>();

    /**
     * Set in `setup()` from the grid's load timeout; with the default of 10 seconds this becomes
     * 10000.
     */
    public static long S2S_CLIP_LOAD_TIMEOUT_MILLISECONDS;

    /**
     * Static, so `setDefaultClipPoints` on any instance changes the value seen by all of them.
     */
    protected static int defaultClipPoints;

    /**
     * Hardcoded provider hashes: listed as choices by `getAvailableProviders`, merged into the
     * grid list in debug mode, and used as the lookup table for `getHardcodedProviderInfo`.
     */
    private static List<String> s2sProviders = new ArrayList<String>(Arrays.asList(
            "s2s:ironsource:12:{ }",
            "s2s:o7:4:{ }",
            "s2s:smaato:10:{ }",
            "s2s:smaato_13plus:10:{ }",
            "s2s:spotx:2:{ }",
            "s2s:inmobi:2:{ }",
            "s2s:pokkt:5:{ }",
            "s2s:pokkt_2nd:4:{ }",
            "s2s:superawesome:4:{ }",
            "s2s:smartstream_13plus:4:{ }",
            "s2s:aerserv:2:{ }",
            "s2s:zplay:4:{ }",
            "s2s:mytarget:3:{ }",
            "s2s:fyber:2:{ }",
            "s2s:machinezone_13plus:2:{ }",
            "s2s:loopme:4:{ }",
            "s2s:aerserv_13plus:2:{ }",
            "s2s:pokkt_13plus:4:{ }",
            "s2s:mpoint:2:{ }"
    ));

    protected boolean checkForZeroPoints = true;

    static {
        // Two instances of the same class with different flags need explicit keys here; the rest
        // are keyed by their own `getProviderID()`.
        availableProviders.put("NoClips", new NoClips());
        availableProviders.put("Bee7Clips", new Bee7Clips(false));
        availableProviders.put("Bee7Clips-2nd", new Bee7Clips(true));
        for (ClipProvider provider : new ClipProvider[] {new ChartboostClips(), new LeadboltClips(),
                new ApplovinClips(false), new ApplovinClips(true), new ApplifierClips(), new FBClips()}) {
            availableProviders.put(provider.getProviderID(), provider);
        }

    }

    public BaseClipManager() {
        // Event -13 is handled in `onEvent`, which forwards it to the last shown provider on the
        // handler thread.
        EventBus.getInstance().addListener(-13, this);
    }

    /**
     * Builds the choice list for the manual provider preference. Resulting order: GRID_ORDER,
     * ALL_AVAILABLE, NoClips, then registry names, then S2S names, each group sorted
     * case-insensitively; for example ["Grid defined", "All available", "NoClips", "Bee7Clips",
     * "s2s:a", "s2s:b"].
     */
    public static String [] getAvailableProviders() {
        // Copied so the static registry's key set is never modified by the additions below.
        Set<String> providerSet = new HashSet<String>(availableProviders.keySet());

        for (String providerHash : s2sProviders) {
            // Only hashes that parse as S2S add a name; the set removes duplicates of S2S keys
            // already put into the registry by `setupS2S`.
            BaseAdManager.DynamicAdParams dynamicAdParams = AdManager.dynamicSdkSetup(providerHash);
            if (dynamicAdParams.isS2S) {
                providerSet.add("s2s:" + dynamicAdParams.name);
            }
        }

        List<String> providerKeysList = new LinkedList<>(providerSet);
        Collections.sort(providerKeysList, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                // NoClips wins against anything, so "NoClips" vs "s2s:x" returns -1 and NoClips
                // sorts first.
                if (lhs.equalsIgnoreCase("NoClips")) {
                    return -1;
                } else if (rhs.equalsIgnoreCase("NoClips")) {
                    return 1;
                } else if (lhs.startsWith("s2s") && !rhs.startsWith("s2s")) {
                    // put regular adapters (bee7, etc.) first
                    return 1;
                } else if (!lhs.startsWith("s2s") && rhs.startsWith("s2s")) {
                    // put regular adapters (bee7, etc.) first
                    return -1;
                } else {
                    // Within the same group names compare case-insensitively, so "bee" sorts
                    // before "Chart".
                    return lhs.compareToIgnoreCase(rhs);
                }
            }
        });

        // Inserting at index 0 twice leaves GRID_ORDER, inserted last, at the head and
        // ALL_AVAILABLE second.
        providerKeysList.add(0, ALL_AVAILABLE);
        providerKeysList.add(0, GRID_ORDER);

        // Removed after sorting; if the name is absent this call has no effect.
        providerKeysList.remove("FBClips");
        return providerKeysList.toArray(new String[0]);
    }
    /**
     * Static, so every manager instance shares this one thread and all their posted tasks run
     * strictly in posting order.
     */
    private static final HandlerThread handlerThread = new HandlerThread("ClipManagerHandlerThread");
    static{
        // Must start before the handler below is built, because `getLooper()` on a thread that has
        // not started returns null; static initializers run in textual order.
        handlerThread.start();
    }
    private static final Handler handler = new Handler(handlerThread.getLooper());
    /**
     * Null until the setup task has run; `loadClipDelayed`, `canUseVideoClipPreloading` and
     * `s2sInLandscape` check for that.
     */
    private JSONResponse jsonResponse;

    public void checkPoints() {}

    ///////////////////////////////////////////////////
    ////////////// Clips handling /////////////////////
    ///////////////////////////////////////////////////

    private boolean checkPointsOnLoadClip = false;

    /**
     * The value is copied into each provider only during its one-time setup in `addProvider`, so
     * changing it later does not reach providers that are already set up.
     */
    @Deprecated
    private void setCheckPointsOnLoadClip(boolean checkPointsOnLoadClip) {
        this.checkPointsOnLoadClip = checkPointsOnLoadClip;
    }

    /**
     * Written on the calling thread at once, while provider callbacks are deferred to the handler
     * thread.
     */
    private volatile boolean isResumed = false;
    /**
     * Ordered waterfall list, replaced in `setup()` and cleared and refilled by `setupProviders`,
     * both on the handler thread.
     */
    private List<ClipProvider> providers = new LinkedList<ClipProvider>();

    /**
     * Providers holding loaded clips, in show order; the selector swaps in a whole new queue and
     * `showClip` polls from it, and both writes hold `availableClipsMonitor`.
     */
    private Queue<ClipProvider> availableClips = new LinkedList<ClipProvider>();
    /**
     * Copy of `availableClips`, refreshed by `updateAvailableClipsAsync`, so `haveClipASync` can
     * answer without posting to the handler thread.
     */
    private Queue<ClipProvider> availableClipsAsync = new LinkedList<>();

    private Object availableClipsMonitor = new Object();

    /**
     * Creates or refreshes one `S2SClips` per S2S hash in the registry. An existing entry is kept
     * only when both version and params are equal; otherwise the old one is cleaned up and
     * replaced. A null list does nothing.
     */
    private void setupS2S(List<String> adRewardsProviders) {
        if (adRewardsProviders == null) {
            return;
        }

        for (String provider : adRewardsProviders) {
            BaseAdManager.DynamicAdParams dynamicAdParams = AdManager.dynamicSdkSetup(provider);
            // Non-S2S providers are already registered statically and need no per-grid instance.
            if (!dynamicAdParams.isS2S) {
                continue;
            }

            S2SClips oldClips = (S2SClips) availableProviders.get("s2s:" + dynamicAdParams.name);
            if (oldClips != null) {
                if (dynamicAdParams.s2sVersion.equals(oldClips.getVersion()) &&
                        dynamicAdParams.params.equals(oldClips.getParams())) {
                    Logger.debug("==1600==", "Same params, not resetting " + provider);
                    continue;
                } else {
                    Logger.debug("==1600==", "Cleaning up " + provider);
                    // The old instance is cleaned up before the new one takes its registry key.
                    oldClips.cleanUp();
                }
            }

            S2SClips clips = new S2SClips(dynamicAdParams.name, dynamicAdParams.s2sVersion, dynamicAdParams.params);
            // Reads the `jsonResponse` field even when `setupProviders` was given a periodic
            // response, so the field must already be loaded.
            clips.setVolatileWaitSeconds(jsonResponse.ad.rewardedClipVolatileWaitSeconds);

            clips.setEventLogger(this);
            availableProviders.put("s2s:" + dynamicAdParams.name, clips);
        }
    }

    /**
     * Resolves a provider hash to its registry entry, performs its one-time setup if needed, and
     * appends it to `providers`. Setup is guarded by `setupDone`, so a shared registry instance
     * reached again on a later call is only appended. A duplicate id therefore appears twice in
     * the list.
     */
    private void addProvider(String id) {

        if (id == null) {
            return;
        }

        BaseAdManager.DynamicAdParams dynamicAdParams = AdManager.dynamicSdkSetup(id);
        String strProvider = dynamicAdParams.name;
        Logger.debug("==234==", "params = " + dynamicAdParams);

        // Registry key: S2S providers are stored under "s2s:" plus the name, and others under the
        // bare name.
        ClipProvider clipProvider = availableProviders.get((dynamicAdParams.isS2S ? "s2s:" : "") + strProvider);
        if (clipProvider == null) {
            Logger.error(TAG, "addProvider(): clipProvider is null. Name: " + strProvider);
            return;
        }

        try {
            if (!clipProvider.setupDone()) {
                // Seconds converted to milliseconds, so the default of 10 gives 10000 ms; this is
                // set before `setup()` so the provider has it from the start.
                clipProvider.setTimeout(jsonResponse.ad.rewardedClipLoadTimeoutSeconds * 1000L);
                clipProvider.setClipManager(this);
                clipProvider.setGridParams(dynamicAdParams.params);
                clipProvider.setup();
                clipProvider.setCheckPointsOnLoadClip(checkPointsOnLoadClip);
                // The same key used for the registry lookup, later sent as the provider field in
                // the "video-*" events.
                clipProvider.setGridName((dynamicAdParams.isS2S ? "s2s:" : "") + strProvider);
                clipProvider.markSetupDone();
            }
            // Reached only when setup did not throw, so a provider that failed with a missing id
            // or an unpassed age gate is left out of the waterfall and only a debug toast reports
            // it.
            providers.add(clipProvider);
        } catch (MissingAdProviderIdException e) {
            showMsg(e.getMessage());
            Logger.error(TAG, "", e);
        } catch (AgeGateNotPassedException e) {
            showMsg(e.getMessage());
            Logger.error(TAG, "", e);
        }
    }

    /**
     * Rebuilds `providers` from a response's provider list. In debug mode the hardcoded S2S hashes
     * are merged in first. The manual preference can replace the list with all registry keys or
     * with one chosen provider. Any exception is logged, and `providers` keeps whatever was added
     * before the failure.
     */
    private void setupProviders(JSONResponse jsonResponse) {
        try{
            BaseAdManager.AdManagerCallback callback = AdManager.getAdManagerCallback();
            if (callback.isInDebugMode()) {
                // Makes sure the list exists before the hardcoded entries are merged into it.
                if (jsonResponse.adRewardsProviders == null) {
                    jsonResponse.adRewardsProviders = new ArrayList<>();
                }
                AdManager.addOrReplaceProviders(s2sProviders, jsonResponse.adRewardsProviders);
            }

            setupS2S(jsonResponse.adRewardsProviders);

            final SharedPreferences preferences = AdManager.getAdManagerCallback().getPreferences();
            // The default GRID_ORDER keeps the grid's list as received.
            final String selectedProvider = preferences.getString("clipProvidersManualList", GRID_ORDER);
            Logger.debug(TAG, "Selected clip provider:" + selectedProvider);
            if (!GRID_ORDER.equalsIgnoreCase(selectedProvider)) {
                if (ALL_AVAILABLE.equalsIgnoreCase(selectedProvider)) {
                    // Every registry key, including S2S entries just added by `setupS2S`; the
                    // order is the HashMap's key order.
                    jsonResponse.adRewardsProviders = new ArrayList<>(BaseClipManager.availableProviders.keySet());
                } else {
                    // Maps the chosen display name back to a hash from the grid list, then
                    // replaces the whole list with that provider's hardcoded info.
                    String selectedProviderHash = callback.getAdManager().matchDebugAdproviderNameWithGridName(jsonResponse.adRewardsProviders, selectedProvider);
                    jsonResponse.adRewardsProviders = new ArrayList<>();

                    jsonResponse.adRewardsProviders.add(AdManager.getHardcodedProviderInfo(selectedProviderHash, s2sProviders));

                    if (preferences.getBoolean("useClipFallback", false)) {
                        // The optional fallback is appended second, so the waterfall tries it only
                        // after the chosen provider fails.
                        jsonResponse.adRewardsProviders.add(AdManager.getHardcodedProviderInfo("s2s:smaato", s2sProviders));
                    }
                }
            }

            // A null list leaves the current `providers` untouched.
            if (jsonResponse.adRewardsProviders != null) {
                // Cleared so that repeated calls, from `setup` and from each waterfall with a
                // periodic response, do not accumulate entries.
                providers.clear();
                Logger.debug(TAG, "Clip providers to be used:" + jsonResponse.adRewardsProviders);
                Logger.debug("==090==", "Clip providers to be used:" + jsonResponse.adRewardsProviders);
                for (String providerName : jsonResponse.adRewardsProviders) {
                    addProvider(providerName);
                }
                Logger.debug("==090==", "Final clip providers to be used:" + providers);
            }
        } catch (Exception e) {
            Logger.error(TAG, "setupProviders()", e);
        }
    }

    /**
     * Posted to the handler thread, so it runs after earlier tasks and before any `loadClip`
     * posted later, which then sees the new providers and configuration. A periodic response, when
     * present, overrides only the provider list, and the cap and timing settings still come from
     * the stored response.
     */
    public void setup() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    loseBadProviders();

                    providers = new LinkedList<ClipProvider>();
                    // If reading the stored JSON throws, the catch below logs it, and the field
                    // keeps its previous value with `providers` left empty.
                    jsonResponse = Util.JSONToObj(AdManager.getAdManagerCallback().getActivity(), "jsonResponse", JSONResponse.class);

                    JSONResponse periodicAdResponse = AdManager.usePeriodicAdsOverGridAds(AdManager.getAdManagerCallback().getActivity(), JSONResponse.class);
                    if (periodicAdResponse != null) {
                        jsonResponse.adRewardsProviders = periodicAdResponse.adRewardsProviders;
                    }

                    // Seconds times 1000 on a long; the default of 10 gives 10000.
                    S2S_CLIP_LOAD_TIMEOUT_MILLISECONDS = jsonResponse.ad.rewardedClipLoadTimeoutSeconds * 1000;
                    Logger.debug("==1010==", "setupProviders from jsonResponse");
                    setupProviders(jsonResponse);
                    Logger.debug("==000==", "setup():: we are using VideoClip preloading: " + canUseVideoClipPreloading());
                } catch (Exception e) {
                    Logger.error(TAG, "[setup()]", e);
                }
            }
        });
    }

    /**
     * The flag changes at once, while provider `onResume` calls run on the handler thread after
     * any pending setup.
     */
    public void onResume() {
        isResumed = true;
        handler.post(new Runnable() {

            @Override
            public void run() {
                for (ClipProvider provider : providers) {
                    provider.onResume();
                }
            }
        });
    }

    /**
     * Mirrors `onResume`: the flag is cleared at once, and providers are paused in list order on
     * the handler thread.
     */
    public void onPause() {
        isResumed = false;
        handler.post(new Runnable() {

            @Override
            public void run() {
                for (ClipProvider provider : providers) {
                    provider.onPause();
                }
            }
        });
    }

    public void shouldCheckForZeroPoints(boolean value) {
        checkForZeroPoints = value;
    }

    public void setDefaultClipPoints(int points) {
        defaultClipPoints = points;
    }

    public int getDefaultClipPoints() {
        return defaultClipPoints;
    }

    /**
     * Returns the first queued provider that has a clip and is not volatile; a queue holding only
     * a volatile clip yields null.
     */
    public ClipProvider getCurrentProvider() {
        synchronized (availableClipsMonitor) {
            for (ClipProvider provider : availableClips) {
                if (provider.haveClip() && !provider.isVolatile()) {
                    return provider;
                }
            }
            return null;
        }
    }

    /**
     * Takes no lock; it is called from the selector on the handler thread, the same thread that
     * replaces `availableClips`.
     */
    private boolean clipAvailable() {
        for (ClipProvider provider : availableClips) {
            if (provider.haveClip() && !provider.isVolatile()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Blocks the caller until a task on the handler thread checks the queue, so the answer
     * reflects every task posted before it, such as a pending waterfall. It must not be called on
     * the handler thread, since the posted task could not run while that thread waits.
     */
    public boolean haveClip() {
        if (!Util.isOnline(AdManager.getAdManagerCallback().getActivity()) || !AdManager.getAdManagerCallback().useOffers()) {
            return false;
        }

        // Local holder that also serves as the monitor for the hand-off between the two threads.
        class Result {

            boolean haveClip;
        }

        final Result result = new Result();
        // The lock is taken before posting, so the handler task cannot reach `notify` before the
        // caller is in `wait`, which releases the lock.
        synchronized (result) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    synchronized (result) {
                        for (ClipProvider provider : availableClips) {
                            // Stops at the first provider with a non-volatile clip; otherwise the
                            // value left is that of the last provider checked.
                            result.haveClip = provider.haveClip() && !provider.isVolatile();
                            if (result.haveClip) {
                                break;
                            }
                        }
                        result.notify();
                    }
                }
            });

            try {
                result.wait();
            } catch (InterruptedException e) {
            }
            return result.haveClip;
        }
    }

    /**
     * Number of `loadClip` tasks posted but not finished: raised on the calling thread before
     * posting and lowered in the task's `finally`.
     */
    private volatile int loadCount;
    /**
     * One toast reused for every debug message, so a new message replaces the text of the current
     * one.
     */
    private Toast toast;

    /**
     * Non-blocking variant: reports no clip while any load is pending, because the snapshot may be
     * replaced when that load finishes.
     */
    public boolean haveClipASync() {
        if (!Util.isOnline(AdManager.getAdManagerCallback().getActivity()) || !AdManager.getAdManagerCallback().useOffers()) {
            return false;
        }

        if (loadCount > 0) {
            return false;
        }

        synchronized (availableClipsAsync) {
            for (ClipProvider provider : availableClipsAsync) {
                if (provider.haveClip() && !provider.isVolatile()) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Lock order is `availableClipsMonitor` then `availableClipsAsync`; `haveClipASync` takes only
     * the inner lock.
     */
    private void updateAvailableClipsAsync() {
        synchronized (availableClipsMonitor) {
            synchronized (availableClipsAsync) {
                availableClipsAsync.clear();
                availableClipsAsync.addAll(availableClips);
                Logger.debug("==1430==", "availableClipsAsync = " + availableClipsAsync);
            }
        }
    }

    /**
     * Persisted history of show times per provider id, used to enforce caps. `applied` collects
     * the ids a cap was checked for in the current selector run, and together with
     * `ignoreSoftCaps` decides whether the next recorded show wipes the earlier ones.
     */
    private static class CapData implements NonObfuscatable {

        private boolean ignoreSoftCaps;
        private Set<String> applied = new HashSet<>();
        public Map<String, List<Long>> capData = new HashMap<>();

        public CapData() {

        }

        @Override
        public String toString() {
            return "" + capData;
        }

        /**
         * True when no cap was checked for this id and soft caps are not being ignored; a recorded
         * show then keeps only itself, so an uncapped provider's history never grows past one
         * entry.
         */
        private boolean shouldClearTms(String id) {
            return !applied.contains(id) && !ignoreSoftCaps;
        }

        private void update(String id, long tm) {
            update(id, tm, shouldClearTms(id));
        }

        /**
         * Creates the id's list when missing, optionally empties it, appends the time, and saves
         * the whole object under the class name key. A failed save is ignored and the update stays
         * in memory only.
         */
        private void update(String id, long tm, boolean shouldClearTms) {
            List<Long> tms = capData.get(id);
            if (tms == null) {
                tms = new LinkedList<>();
                capData.put(id, tms);
            }

            if (shouldClearTms) {
                tms.clear();
            }
            tms.add(tm);

            try {
                Util.ObjToJSON(AdManager.getAdManagerCallback().getActivity(), getClass().getName(), this);
                Logger.debug("==1430==", "Updating caps = " + this);
            } catch (IOException e) {

            }
        }

        /**
         * Checks at softness 0, meaning the cap's limit is used unchanged.
         */
        private boolean apply(String id, JSONResponse.Ad.Cap cap, long tm) {
            return apply(id, cap, tm, 0);
        }

        /**
         * Returns true when the provider has reached its cap. It marks the id as applied even when
         * it has no history, and prunes expired times from the list in place. Example: 3 shows per
         * 1.5 h gives 5,400,000 ms; at tm 10,000,000 the cutoff is 4,600,000, so [4,000,000,
         * 5,000,000, 9,000,000] becomes two entries, and 2 >= 3 is false, so the provider is not
         * capped.
         */
        private boolean apply(String id, JSONResponse.Ad.Cap cap, long tm, int capSoftnessLevel) {
            Logger.debug("==1430==", "id = " + id);
            // A missing cap never limits and does not mark the id as applied.
            if (cap == null) {
                return false;
            }

            applied.add(id);

            boolean result = false;
            List<Long> tms = capData.get(id);
            Logger.debug("==1430==", "tms = " + tms);
            if (tms == null) {
                return result;
            }

            if (tms.isEmpty()) {
                return result;
            }

            // Only times strictly older than this cutoff are dropped; a time equal to it still
            // counts.
            long aLongTimeAgo = tm - cap.intervalAsMillis();

            Logger.debug("==1430==", "+ tms = " + tms);
            for (Iterator<Long> it = tms.iterator(); it.hasNext();) {
                if (it.next() < aLongTimeAgo) {
                    it.remove();
                }
            }
            Logger.debug("==1430==", "- tms = " + tms);
            Logger.debug("==1430==", "tms.size()     = " + tms.size());
            Logger.debug("==1430==", "maxImpressions = " + cap.maxImpressions);
            Logger.debug("==1430==", "boost          = " + capSoftnessLevel);

            // Each softness level raises the limit by one, so at level 1 the example above would
            // need four shows in the window.
            return tms.size() >= cap.maxImpressions + capSoftnessLevel;
        }
    }

    /**
     * Loads a fresh copy on every call. In debug mode, or when reading fails, an empty history is
     * returned, so no cap ever applies.
     */
    private CapData getCapData() {
        CapData capData = new CapData();
        if (!AdManager.getAdManagerCallback().isInDebugMode()) {
            try {
                capData = Util.JSONToObj(AdManager.getAdManagerCallback().getActivity(), CapData.class.getName(), CapData.class);
                Logger.debug("==1430==", "capData = " + capData);
            } catch (IOException e) {

            }
        }
        return capData;
    }

    public void loadClip() {
        loadClip(false);
    }

    /**
     * Returns without posting, and without counting a pending load, when offline or offers are
     * disabled. The count rises before posting so that `haveClipASync` and `showClip` see the
     * pending load at once.
     */
    void loadClip(final boolean forceVolatiles) {
        Logger.debug("==000==", "loadClip() <<<");
        Logger.debug(TAG, "loadClip()");

        if (!Util.isOnline(AdManager.getAdManagerCallback().getActivity())) {
            Logger.warning(TAG, "[clipManager] returning, as we are not online");
            return;
        }

        if (!AdManager.getAdManagerCallback().useOffers()) {
            Logger.warning(TAG, "[clipManager] returning, as offers are disabled");
            return;
        }

        synchronized (availableClipsMonitor) {
            ++loadCount;
        }
        Logger.debug("==1430==", "+ loadCount = " + loadCount);

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The minimum gap in milliseconds between the last shown clip and a new load.
                    long timeToWait = AdManager.getAdManagerCallback().getAdManager().timeToWaitForAdToShowSeconds() * 1000;
                    // `tmShown` starts at 0, so the first load is never held back by this check.
                    if (System.currentTimeMillis() - tmShown < timeToWait) {
                        Logger.debug("==966==", "Load - show < " + timeToWait);
                        return;
                    }

                    new AdProviderSelector(forceVolatiles).run();
                } finally {
                    synchronized (availableClipsMonitor) {
                        --loadCount;
                    }
                    Logger.debug("==1430==", "- loadCount = " + loadCount);
                }
            }
        });
    }

    public void loadClipDelayed() {
        loadClipDelayed(false);
    }

    /**
     * Does nothing before setup has loaded the configuration. The load counts as pending only once
     * the delay has passed and `loadClip` runs; the default of 3 seconds gives a 3000 ms delay.
     */
    public void loadClipDelayed(final boolean forceVolatiles) {
        if (jsonResponse == null) {
            return;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadClip(forceVolatiles);
            }
        }, jsonResponse.ad.rewardedClipPreloadDelaySeconds * 1000);
    }

    /**
     * One waterfall run. Its fields survive the recursive retry at the end of `run`: `tm` is fixed
     * at construction, and `capData`, `initialProviders`, `nProvidersInTheLastRun` and
     * `ignoreSoftCaps` carry the first pass's state into the relaxed pass.
     */
    private class AdProviderSelector implements Runnable {

        private CapData capData;
        private List<ClipProvider> initialProviders;
        long tm = System.currentTimeMillis();
        int nProvidersInTheLastRun;
        boolean ignoreSoftCaps;
        boolean forceVolatiles;

        AdProviderSelector(boolean forceVolatiles) {
            // Forcing takes effect only when both grid flags allow it; reading `jsonResponse` here
            // requires `setup()` to have run.
            this.forceVolatiles = forceVolatiles && jsonResponse.ad.rewardedClipRestartWaterfallAfterVolatileClip && jsonResponse.ad.rewardedClipUseVolatileClips;
        }

        /**
         * Loads cap history, copies the current provider list, and drops every provider whose hard
         * cap is reached. The hard cap key is "!" plus the provider's id, falling back to "!*".
         */
        private void setup() {
            capData = getCapData();

            initialProviders = new LinkedList<>(providers);

            for (Iterator<ClipProvider> it = initialProviders.iterator(); it.hasNext();) {
                ClipProvider provider = it.next();
                String o7CallProviderID = provider.getO7CallProviderID();
                Logger.debug("==1430==", "hard caps check, id = " + o7CallProviderID);
                JSONResponse.Ad.Cap hardCap = jsonResponse.ad.rewardedClipsCaps.get("!" + o7CallProviderID);
                if (hardCap != null) {
                    Logger.debug("==1430==", "hard cap = " + hardCap);
                } else {
                    hardCap = jsonResponse.ad.rewardedClipsCaps.get("!*");
                    Logger.debug("==1430==", "def hard cap = " + hardCap);
                }
                if (hardCap != null) {
                    // Also marks the id as applied, which makes its later shows add to the history
                    // instead of replacing it.
                    if (capData.apply(o7CallProviderID, hardCap, tm)) {
                        Logger.debug("==1430==", "hard cap applies");
                        it.remove();
                    }
                }
            }
        }

        @Override
        public void run() {
            Logger.debug("==000==", "loadClip() +++ 000");
            Logger.debug("==1430==", "forceVolatiles = " + forceVolatiles);

            // An already queued non-volatile clip ends the run, unless forcing volatiles restarts
            // the waterfall anyway.
            if (clipAvailable() && !forceVolatiles) {
                final String msg = "Clip already available: " + getCurrentProvider().getProviderID();
                showMsg(msg);

                Logger.debug(TAG, msg);

                AdManager.getAdManagerCallback().clipLoaded(getCurrentProvider().getProviderID());
                Logger.debug("==000==", "loadClip(): Clip already available >>>");
                return;
            }

            // On the relaxed retry this block is skipped, so the start event is not logged again
            // and the first pass's `initialProviders` and `capData` are reused.
            if (!ignoreSoftCaps) {
                if (providers.isEmpty()) {
                    Logger.warning("==000==", "loadClip() :: Provider list is empty, returning. >>>");
                    return;
                }

                Logger.debug("==881==", "start clip waterfall");
                AdManager.getAdManagerCallback().getAdManager().logEvent("video-waterfall-started", "ads", new String[]{});

                JSONResponse periodicAdResponse = AdManager.usePeriodicAdsOverGridAds(AdManager.getAdManagerCallback().getActivity(), JSONResponse.class);
                if (periodicAdResponse != null) {
                    Logger.debug("==1010==", "setupProviders from periodicAdResponse");
                    // A periodic response may rebuild `providers` before `setup()` copies it.
                    setupProviders(periodicAdResponse);
                }
                setup();

                if (initialProviders.isEmpty()) {
                    Logger.warning("==000==", "loadClip() :: Hard capped provider list is empty, returning. >>>");
                    return;
                }
            }

            // Once soft caps are ignored, `shouldClearTms` is false for every id, so shows after a
            // relaxed load add to the history.
            capData.ignoreSoftCaps = ignoreSoftCaps;
            List<ClipProvider> providers;
            // Raises softness until a level is found. The first pass stops at the first level
            // leaving any provider, since `nProvidersInTheLastRun` starts at 0. The retry stops
            // when more providers survive than last time. Example: 4 initial, 2 left at level 0 on
            // the first pass; the retry finds 2 at level 0, then 3 at level 1, and uses those 3.
            for (int capSoftnessLevel = 0; ; ++capSoftnessLevel) {
                providers = new LinkedList<>(initialProviders);
                for (Iterator<ClipProvider> it = providers.iterator(); it.hasNext();) {
                    ClipProvider provider = it.next();
                    String o7CallProviderID = provider.getO7CallProviderID();
                    Logger.debug("==1430==", "soft caps check, id = " + o7CallProviderID);
                    JSONResponse.Ad.Cap softCap = jsonResponse.ad.rewardedClipsCaps.get(o7CallProviderID);
                    if (softCap != null) {
                        Logger.debug("==1430==", "soft cap = " + softCap);
                    } else {
                        softCap = jsonResponse.ad.rewardedClipsCaps.get("*");
                        Logger.debug("==1430==", "def soft cap = " + softCap);
                    }
                    if (softCap != null) {
                        if (capData.apply(o7CallProviderID, softCap, tm, capSoftnessLevel)) {
                            Logger.debug("==1430==", "soft cap applies");
                            it.remove();
                        }
                    }
                }

                // Stops when no soft cap removed anything, or when more providers survive than in
                // the previous pass; as the level grows every provider eventually survives, so the
                // loop ends.
                if (providers.size() == initialProviders.size() || providers.size() > nProvidersInTheLastRun) {
                    break;
                }
            }

            Logger.debug("==000==", "loadClip() +++ 010");

            // The submit time is stamped on providers in order until the first one that already
            // holds a clip.
            for (ClipProvider provider : providers) {
                if (provider.haveClip()) {
                    break;
                }

                provider.setSubmitTime(tm);
            }

            Queue<ClipProvider> clipProviders = new LinkedList<ClipProvider>();
            int position = 0;
            for (ClipProvider provider : providers) {
                // A provider with a clip that is already queued is neither loaded again nor
                // appended again; one with a clip but not queued is still passed to
                // `loadClipAndCheckIfDisabled`.
                final boolean alreadyAvailable = provider.haveClip() && availableClips.contains(provider);
                // state before loading, reused after the load attempt
                final boolean haveClip = provider.haveClip();
                // Only providers without a clip get a position and a "requested" event; `position`
                // counts every provider in the list, so positions match waterfall order.
                if (!haveClip) {
                    provider.setPosition(position);
                    log("requested", provider.getGridName(), provider.getPosition());

                    final String msg = "Try clip: " + provider.getProviderID();
                    showMsg(msg);
                    Logger.debug("==1430==", msg);
                } else {
                    Logger.debug("==1430==", "Clip = " + provider + " alreadyAvailable 010");
                }
                ++position;
                long tmBeforeLoad = System.currentTimeMillis();
                // A failed load logs its duration and moves on to the next provider.
                if (!alreadyAvailable && !provider.loadClipAndCheckIfDisabled()) {
                    final String msg = "Failed clip: " + provider.getProviderID();
                    Logger.debug("==1430==", msg);
                    log("load-failed", provider.getGridName(), provider.getPosition(), System.currentTimeMillis() - tmBeforeLoad);
                    showMsg(msg);
                    Logger.warning(TAG, msg);
                    Logger.debug("==000==", "loadClip() +++ 040 failed to load: " + provider.getProviderID() + " " + provider.getPosition());
                    continue;
                } else if (!haveClip) {
                    Logger.debug("==1430==", "loadClip() Loaded clip: " + provider.getProviderID());

                    // Stored on the provider and read back by `showClip`, so the decision about
                    // the cap history made at load time is applied to the matching show.
                    provider.setShouldClearTms(capData.shouldClearTms(provider.getO7CallProviderID()));

                    log("loaded", provider.getGridName(), provider.getPosition(), System.currentTimeMillis() - tmBeforeLoad);
                    final String msg = "loadClip() Loaded clip: " + provider.getProviderID();
                    showMsg(msg);
                    Logger.debug(TAG, msg);
                } else {
                    Logger.debug("==1430==", "Clip = " + provider + " alreadyAvailable 020");
                }

                // At most one volatile clip is kept, and only as the queue's head; volatile clips
                // do not end the waterfall, which goes on looking for a non-volatile one.
                if (provider.isVolatile()) {
                    if (jsonResponse.ad.rewardedClipUseVolatileClips) {
                        if (clipProviders.isEmpty()) {
                            clipProviders.offer(provider);
                            Logger.debug("==1430==", "Appending a volatile clip = " + provider);
                        } else {
                            Logger.debug("==1430==", "Not appending a volatile clip = " + provider + ", already have one");
                        }
                    } else {
                        Logger.debug("==1430==", "Not appending a volatile clip = " + provider + ", feature not enabled via grid");
                    }
                } else {
                    // A non-volatile success ends the run. Earlier queued providers are appended
                    // after the new ones in their old order, so with old queue [A] and this run
                    // loading volatile V and then B, the result is [V, B, A].
                    if (!alreadyAvailable) {
                        clipProviders.offer(provider);
                        Logger.debug("==1430==", "Appending a non-volatile clip = " + provider);
                        Logger.debug("==000==", "loadClip() +++ 030 loaded " + provider.getProviderID());
                    } else {
                        Logger.debug("==1430==", "Clip = " + provider + " alreadyAvailable 030");
                    }

                    AdManager.getAdManagerCallback().clipLoaded(provider.getProviderID());

                    for (ClipProvider queued : availableClips) {
                        if (!clipProviders.contains(queued)) {
                            clipProviders.offer(queued);
                        }
                    }

                    synchronized (availableClipsMonitor) {
                        // The whole queue reference is swapped under the monitor, so locked
                        // readers see either the old queue or the new one.
                        availableClips = clipProviders;
                        updateAvailableClipsAsync();
                    }

                    Logger.debug("==1430==", "Final clip list = " + availableClips);
                    return;
                }
            }

            Logger.debug("==1430==", "No ad");
            // No non-volatile clip was loaded, and any volatile one collected here is not
            // published. If soft caps removed nothing there is nothing left to relax; otherwise
            // the same instance runs again with soft caps relaxed.
            nProvidersInTheLastRun = providers.size();
            if (nProvidersInTheLastRun == initialProviders.size()) {
                Logger.debug("==1430==", "No ad even without soft caps");
                return;
            }
            ignoreSoftCaps = true;
            Logger.debug("==1430==", "Retry with relaxed soft caps");
            run();
        }

    }

    ////////////////////////////////////////////////////
    /////////////// Showing clips //////////////////////
    ////////////////////////////////////////////////////
    private long tmShown;

    /**
     * Returns the time recorded by `stopLoadingClip`, 0 until it has been called.
     */
    public long getTmStopLoading() {
        return tmStopLoading;
    }

    private long tmStopLoading;

    public void stopLoadingClip() {
        tmStopLoading = System.currentTimeMillis();
    }

    /**
     * Must be called off the UI thread, and blocks until the handler thread has tried queued
     * providers in order. Each one tried is removed from the queue whether or not its show
     * succeeds. The call refuses while a load is pending and logs a "video-failed" event with
     * index -1.
     */
    public boolean showClip() {
        Util.ensureNotUiThread();
        if (!Util.isOnline(AdManager.getAdManagerCallback().getActivity()) || !AdManager.getAdManagerCallback().useOffers()) {
            return false;
        }

        if (loadCount > 0) {
            Logger.debug("==1430==", "Load in progress, won't queue show request");
            log("failed", null, -1);
            return false;
        }

        class Result {

            boolean haveClip;
        }

        final Result result = new Result();
        synchronized (result) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (result) {
                        try {
                            // An empty queue returns at once; the `finally` still wakes the caller
                            // with false, and no failure event is logged.
                            if (availableClips.isEmpty()) {
                                return;
                            }
                            ClipProvider provider = null;
                            // Volatile providers are not skipped here, so a queued volatile clip
                            // at the head is tried first.
                            while (!availableClips.isEmpty() && !result.haveClip) {
                                synchronized (availableClipsMonitor) {
                                    provider = availableClips.poll();
                                    updateAvailableClipsAsync();
                                }
                                result.haveClip = provider.showClip();
                                Logger.debug("==090==", "showClip() name: " + provider.getProviderID() + " was shown: " + result.haveClip);
                            }

                            if (result.haveClip) {
                                // Starts the gap that `loadClip` waits out before loading again.
                                tmShown = System.currentTimeMillis();
                                log("shown", provider.getGridName(), provider.getPosition());
                                lastShown = provider;
                                // Records the show in a freshly loaded cap history, clearing or
                                // keeping earlier times according to the flag stored when the clip
                                // was loaded.
                                getCapData().update(provider.getO7CallProviderID(), System.currentTimeMillis(), provider.shouldClearTms());

                                // Analytics bundle describing the rewarded video play, passed to
                                // the callback's `logFirebaseEvent`.
                                Bundle firebaseLogData = new Bundle();
                                firebaseLogData.putString("item_id", "rew_v_play");
                                firebaseLogData.putString("item_name", "play");
                                firebaseLogData.putString("item_category", "rewarded_video");
                                AdManager.getAdManagerCallback().logFirebaseEvent("present_offer_video", firebaseLogData);
                            } else {
                                log("failed", null, -1);
                            }
                        } finally {
                            // Wakes the waiting caller even when a provider's `showClip` throws.
                            result.notify();
                        }
                    }
                }
            });

            try {
                result.wait();
            } catch (InterruptedException e) {
            }
            return result.haveClip;
        }
    }

    /**
     * Set only after a successful show; receives `onNewIntent` when event -13 arrives.
     */
    private ClipProvider lastShown;

    private void loseBadProviders() {}

    protected void showMsg(final String msg) {
        showMsg(msg, Toast.LENGTH_SHORT);
    }

    /**
     * Shows nothing outside debug mode. The toast is created once, on the UI thread, with the
     * length of the first call, and later calls only change its text.
     */
    protected void showMsg(final String msg, final int length) {
        final BaseAdManager.AdManagerCallback adManagerCallback = AdManager.getAdManagerCallback();
        if (!adManagerCallback.isInDebugMode()) {
            return;
        }

        adManagerCallback.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toast == null) {
                    toast = Toast.makeText(adManagerCallback.getActivity().getApplicationContext(), "", length);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                }
                toast.setText(msg);
                toast.show();
            }
        });
    }

    /**
     * Handles only event -13; the forwarding is posted so it runs after any show already queued on
     * the handler thread.
     */
    @Override
    public void onEvent(int id, Object data) {
        Logger.debug(TAG, "");

        switch (id) {
            case -13:
                if (providers == null) {
                    return;
                }
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (lastShown != null) {
                            lastShown.onNewIntent();
                        }
                    }
                });
                break;
        }
    }

    /**
     * The dialog created by the latest `showProgressDialog`; it is set on the UI thread when that
     * posted task runs.
     */
    private Dialog mDialog;

    /**
     * Shows a non-cancelable, transparent-backed dialog holding a large spinner, on the UI thread;
     * any failure is only logged.
     */
    void showProgressDialog() {
        final Activity activity = AdManager.getAdManagerCallback().getActivity();
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    final Dialog dialog = new ImmersiveDialog(activity);
                    mDialog = dialog;
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                    ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleLarge);
                    // Window features must be requested before content is set, so this comes
                    // before `setContentView`.
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(progressBar);
                    dialog.setCancelable(false);
                    dialog.setOwnerActivity(activity);
                    dialog.show();
                } catch (Exception e) {
                    Logger.error("==090==", "clips show progress dialog", e);
                }
            }
        });
    }

    void dismissProgressDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            // Cleared so that a second call does nothing.
            mDialog = null;
        }
    }

    /**
     * A duration of 0 means the "p3" pair is left out.
     */
    void log(String event, String provider, int index) {
        log(event, provider, index, 0);
    }

    /**
     * Sends a "video-" event with key/value pairs: "p1" carrier if non-empty, "p2" provider if
     * non-null, "p3" duration if positive, and "p4" index always. Example: ("loaded", "s2s:x", 2,
     * 850) with an empty carrier sends "video-loaded" with [p2, s2s:x, p3, 850, p4, 2].
     */
    void log(String event, String provider, int index, long duration) {
        event = "video-" + event;

        List<String> list = new ArrayList<String>();

        String carrier = AdProviderBase.getCarrier();
        if (carrier.length() > 0) {
            list.add("p1");
            list.add(carrier);
        }

        if (provider != null) {
            list.add("p2");
            list.add(provider);
        }

        if (duration > 0) {
            list.add("p3");
            list.add(duration + "");
        }
        list.add("p4");
        list.add(index + "");

        AdManager.getAdManagerCallback().getAdManager().logEvent(event, "ads", list.toArray(new String[0]));
        Logger.debug("==880==", "event = " + event);
        Logger.debug("==880==", "provider = " + provider);
        Logger.debug("==880==", "index = " + index);
        Logger.debug("==880==", "duration = " + duration);
    }

    /**
     * Uses the same selection as `getCurrentProvider`; returns 0 when no non-volatile clip is
     * queued.
     */
    public int getClipAmount() {
        synchronized (availableClipsMonitor) {
            for (ClipProvider provider : availableClips) {
                if (provider.haveClip() && !provider.isVolatile()) {
                    return provider.getAmount();
                }
            }
            return 0;
        }
    }

    /**
     * Uses the same selection as `getCurrentProvider`; returns false when no non-volatile clip is
     * queued.
     */
    public boolean canOnlyGiveGC() {
        synchronized (availableClipsMonitor) {
            for (ClipProvider provider : availableClips) {
                if (provider.haveClip() && !provider.isVolatile()) {
                    return provider.canOnlyGiveGC();
                }
            }
            return false;
        }
    }

    /**
     * Debug mode always allows preloading; otherwise it follows the grid flag, and is false before
     * setup.
     */
    boolean canUseVideoClipPreloading() {
        if (AdManager.getAdManagerCallback().isInDebugMode()) {
            return true;
        }

        if (jsonResponse == null) {
            return false;
        }
        return jsonResponse.ad.useVideoClipPreloading;

    }


    /**
     * True before setup, matching the field's default.
     */
    boolean s2sInLandscape() {
        if (jsonResponse == null) {
            return true;
        }
        return jsonResponse.ad.s2sRewardedClipsInLandscape;
    }

    @Override
    public void logClickedEvent() {
        Logger.debug("==827==", "logClickedEvent");
    }

    @Override
    public void logClosedEvent() {
        Logger.debug("==827==", "logClosedEvent");
    }

    /**
     * Forwards with no JSON data, so the "data" pair is left out.
     */
    @Override
    public void logEvent(String event, String provider, int index) {
        logEvent(event, provider, index, null);
    }

    @Override
    public void logEvent(String event, String provider, int index, String jsonData) {
        logSimpleEvent(event, provider, index, jsonData);
    }

    /**
     * Grid configuration stored under "jsonResponse"; fields absent from the JSON keep the
     * defaults below, and several fields map to the short keys given in the annotations.
     */
    private static class JSONResponse implements NonObfuscatable {

        public List<String> adRewardsProviders;
        public Ad ad = new Ad();

        public static class Ad implements NonObfuscatable {

            public boolean useVideoClipPreloading = false;
            /**
             * Keyed by provider id for soft caps, with "*" as the default; hard caps use "!" plus
             * the id, with "!*" as the default.
             */
            public Map<String, Cap> rewardedClipsCaps = new HashMap<>();
            public boolean s2sRewardedClipsInLandscape = true; // Run in landscape by default
            /**
             * Seconds; multiplied by 1000 both in `setup()` and in `addProvider`.
             */
            @JsonProperty("rCLTS")
            public long rewardedClipLoadTimeoutSeconds = 10;
            /**
             * Seconds that `loadClipDelayed` waits before loading.
             */
            @JsonProperty("rCPDS")
            public long rewardedClipPreloadDelaySeconds = 3;
            /**
             * Together with the flag below, allows `loadClip(true)` to restart the waterfall even
             * when a clip is already queued.
             */
            @JsonProperty("rCRWAVC")
            public boolean rewardedClipRestartWaterfallAfterVolatileClip = true;
            /**
             * When false, volatile clips are never queued for showing.
             */
            @JsonProperty("rCUVC")
            public boolean rewardedClipUseVolatileClips = true;
            /**
             * Passed to every S2S clip instance created in `setupS2S`.
             */
            @JsonProperty("rCVWS")
            public long rewardedClipVolatileWaitSeconds = 5;

            /**
             * At most `maxImpressions` shows within a sliding window of `intervalHours`.
             */
            public static class Cap implements NonObfuscatable {

                public int maxImpressions;
                public float intervalHours;

                @Override
                public String toString() {
                    return maxImpressions + "/" + intervalHours + "h(" + intervalAsMillis() + "ms)";
                }

                /**
                 * Computed in float and truncated, so 1.5 hours gives 5,400,000 ms.
                 */
                long intervalAsMillis() {
                    return (long) (intervalHours * 60 * 60 * 1000);
                }
            }
        }

        /**
         * Returns null when serialization fails.
         */
        String toJson() {
            try {
                return Util.ObjToJSONString(this);
            } catch (IOException e) {
                return null;
            }
        }
    }

    /**
     * Always logged under the "interstitial-custom-event" name, with "p1" event, "p2" provider and
     * "p3" index, plus a "data" pair only when JSON is given.
     */
    private void logSimpleEvent(String event, String provider, int index, String json) {
        Logger.debug("==827==", "logEvent = " + event + ", provider = " + provider + ", index = " + index + ", jsonData = " + json);
        List<String> list = new ArrayList<String>();
        list.add("p1");
        list.add(event);
        list.add("p2");
        list.add(provider);
        list.add("p3");
        list.add(index + "");
        if (json != null) {
            list.add("data");
            list.add(json);
        }
        AdManager.getAdManagerCallback().getAdManager().logEvent("interstitial-custom-event", "ads", list.toArray(new String[0]));
    }
}

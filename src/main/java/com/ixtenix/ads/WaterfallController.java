/*
 * Runs the load sequence for one ad type on the main thread. startWaterfall reloads the stored
 * config, builds the ordered adapter list and calls tryNext, which sets up and fetches one adapter
 * at a time and posts a timeout. Answers come back through the BaseAdapter.Listener methods, and
 * only the adapter held in loading counts, so answers from a cancelled or timed-out adapter are
 * ignored. A success goes to the subclass's onLoaded, and an exhausted list goes to
 * onWaterfallFailed. Show events are left to the subclasses.
 */
package com.ixtenix.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.adproviders.AdProvidersRegistry;
import com.ixtenix.ads.configuration.BaseConfig;
import com.ixtenix.ads.interfaces.O7AdCallbacks;
import com.ixtenix.ads.interfaces.O7AdInfo;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.utils.preferences.AdsPreferenceUtil;
import com.ixtenix.funnetworks.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The load waterfall of one ad type: the adapters named by the grid (or the debug menu's manual
 * list) are fetched one after another, each set up once, until one loads; a no-fill, an error or
 * a fetch that does not answer within the grid's adLoadTimeout moves on to the next. Runs on the
 * main thread.
 */
public abstract class WaterfallController implements BaseAdapter.Listener {

    /**
     * A single static handler shared by every controller; removeCallbacks matches by Runnable
     * instance, so each controller removes only its own runnables.
     */
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    final String tag;
    final O7AdType adType;
    O7AdCallbacks callback;
    /**
     * Replaced only by a non-null activity, so callers may pass null to keep the current one.
     */
    WeakReference<Activity> activityRef = new WeakReference<>(null);
    /**
     * Defaults apply until the first startWaterfall, which replaces the config on each run.
     */
    BaseConfig config = new BaseConfig();
    private List<BaseAdapter> waterfall = new ArrayList<>();
    /**
     * The index of the next adapter in waterfall to try; it advances before each fetch, so a
     * failure or a retry moves on to the next adapter.
     */
    private int next;
    /**
     * The adapter whose answer is awaited, or null when idle.
     */
    BaseAdapter loading;

    private final Runnable loadTimeout = new Runnable() {
        @Override
        public void run() {
            if (loading != null) {
                Logger.debug(tag, loading + " did not answer in time");
                // A timeout takes the same path as a failure reported by the adapter; once tryNext
                // clears loading, that adapter's late answer is ignored.
                onAdLoadFailed(loading, O7LoadStatus.OTHER);
            }
        }
    };

    WaterfallController(O7AdType adType) {
        this.adType = adType;
        this.tag = "O7Ads/" + adType;
    }

    public void setCallback(O7AdCallbacks callback) {
        this.callback = callback;
    }

    void setActivity(Activity activity) {
        if (activity != null) {
            activityRef = new WeakReference<>(activity);
        }
    }

    boolean isLoading() {
        return loading != null;
    }

    /** Answers still to come from the adapter being fetched are ignored. */
    void cancelLoading() {
        loading = null;
        MAIN.removeCallbacks(loadTimeout);
    }

    void reset() {
        cancelLoading();
    }

    /** Runs the waterfall from the top, with the grid as stored now. */
    void startWaterfall() {
        Activity activity = activityRef.get();
        if (activity == null) {
            Logger.warning(tag, "no activity to load ads with");
            // With no activity, the subclass gets the failure at once; for banners this arms
            // another refresh.
            onWaterfallFailed();
            return;
        }
        // Reloaded on every run, so a newly stored grid takes effect on the next waterfall.
        config = BaseConfig.load(activity);
        waterfall = buildWaterfall(activity);
        next = 0;
        Logger.debug(tag, "waterfall " + waterfall);
        tryNext();
    }

    /**
     * The registered adapters for the grid entries "id" / "id:{params}" in grid order, with their
     * params set; the manual list of the debug menu replaces the order by all registered adapters
     * or a single one (with its grid params when the grid names it).
     */
    private List<BaseAdapter> buildWaterfall(Context context) {
        List<BaseAdapter> result = new ArrayList<>();
        AdProvidersRegistry registry = O7Ads.getRegistry();
        Map<String, BaseAdapter> adapters = registry == null ? null : registry.getAdProvidersMap(adType);
        if (adapters == null) {
            return result;
        }
        List<String> ids = new ArrayList<>();
        // Keys are case-insensitive, so a manual id in any case finds the grid params. If the grid
        // repeats an id, the params of its last entry win.
        Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String entry : config.getProviders(adType)) {
            int colon = entry.indexOf(':');
            // For example, " AdMob:{p}" gives the id "AdMob" and the params "{p}"; the params are
            // not trimmed.
            String id = colon < 0 ? entry.trim() : entry.substring(0, colon).trim();
            ids.add(id);
            params.put(id, colon < 0 ? null : entry.substring(colon + 1));
        }
        String manual = AdsPreferenceUtil.getManualProvider(context, adType);
        // All-available uses the registry's key order, grid-defined keeps the grid order, and any
        // other value is taken as a single adapter id.
        if (AdsPreferenceUtil.ALL_AVAILABLE.equalsIgnoreCase(manual)) {
            ids = new ArrayList<>(adapters.keySet());
        } else if (!AdsPreferenceUtil.GRID_DEFINED.equalsIgnoreCase(manual)) {
            ids = new ArrayList<>();
            ids.add(manual);
        }
        for (String id : ids) {
            BaseAdapter adapter = adapters.get(id);
            if (adapter == null) {
                Logger.debug(tag, "no adapter registered for " + id);
                continue;
            }
            // An adapter that the grid does not name, chosen through the manual list, gets null
            // params here.
            adapter.setGridParams(params.get(id), config);
            if (!adapter.checkGridParams()) {
                Logger.debug(tag, adapter + " lacks grid params, skipped");
            } else if (!result.contains(adapter)) {
                result.add(adapter);
            }
        }
        return result;
    }

    private void tryNext() {
        // Clears the previous adapter and its timeout, so answers from that adapter are no longer
        // accepted.
        cancelLoading();
        Activity activity = activityRef.get();
        while (activity != null && next < waterfall.size()) {
            BaseAdapter adapter = waterfall.get(next++);
            try {
                adapter.setListener(this);
                // Setup runs only once per adapter, across all waterfalls.
                if (!adapter.isSetupDone()) {
                    adapter.setup(activity);
                }
                // loading and the timeout are set before fetch, because an adapter may answer
                // synchronously inside fetch. For example, adLoadTimeout 10 gives 10000 ms, and 0
                // gives 1000 ms.
                loading = adapter;
                MAIN.postDelayed(loadTimeout, Math.max(1, config.adLoadTimeout) * 1000L);
                adapter.fetch(activity);
                return;
            } catch (RuntimeException e) {
                // An exception from setup or fetch moves on to the next adapter without waiting
                // for the timeout.
                Logger.error(tag, adapter + " failed to fetch", e);
                cancelLoading();
            }
        }
        Logger.debug(tag, "waterfall ended without an ad");
        // Reached when the list is empty or used up, or when the activity has been collected.
        onWaterfallFailed();
    }

    @Override
    public void onAdLoadSuccess(BaseAdapter adapter) {
        if (adapter != loading) {
            return;
        }
        // Cleared before onLoaded, so the timeout cannot fire and the subclass already sees
        // isLoading() as false.
        cancelLoading();
        Logger.debug(tag, adapter + " loaded");
        onLoaded(adapter);
    }

    @Override
    public void onAdLoadFailed(BaseAdapter adapter, O7LoadStatus status) {
        if (adapter != loading) {
            return;
        }
        Logger.debug(tag, adapter + " failed to load: " + status);
        tryNext();
    }

    @Override
    public void onAdShowSuccess(BaseAdapter adapter) {
    }

    @Override
    public void onAdShowFail(BaseAdapter adapter) {
    }

    @Override
    public void onAdClosed(BaseAdapter adapter, boolean rewarded) {
    }

    @Override
    public void onAdClicked(BaseAdapter adapter) {
        if (callback != null) {
            callback.onAdClicked(info(adapter));
        }
    }

    abstract void onLoaded(BaseAdapter adapter);

    abstract void onWaterfallFailed();

    O7AdInfo info(BaseAdapter adapter) {
        return new O7AdInfo(adType, adapter.getAdapterId());
    }
}

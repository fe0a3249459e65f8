package com.ixtenix.ads;

import android.app.Activity;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.adproviders.AdProvidersRegistry;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

import java.util.Map;

/**
 * Facade of the ad adapter system: banners, interstitials and rewarded videos, each a waterfall
 * over the adapters of one registry. Call on the main thread: {@link #init} once from the SDK's
 * onCreate, then {@link #onResume} / {@link #onPause} with the activity. Interstitials are loaded
 * by the facade itself (at init, on grid ready, after each show and on resume); rewarded videos
 * load when asked to fetch.
 */
public final class O7Ads {

    /** EventBus id of "grid downloaded and stored". */
    static final int EVENT_GRID_READY = -1100;

    private static final BannerController BANNERS = new BannerController();
    private static final FullpageController INTERSTITIALS = new FullpageController(O7AdType.INTERSTITIAL, true);
    private static final FullpageController REWARDED = new FullpageController(O7AdType.REWARDED, false);
    private static AdProvidersRegistry registry;

    private static final EventListener GRID_READY = new EventListener() {
        @Override
        public void onEvent(int eventId, Object data) {
            WaterfallController.MAIN.post(new Runnable() {
                @Override
                public void run() {
                    BANNERS.onGridReady();
                    INTERSTITIALS.fetch(null);
                }
            });
        }
    };

    private O7Ads() {
    }

    /** A registry holding each adapter under its id in the map of its type. */
    public static AdProvidersRegistry createRegistry(Iterable<? extends BaseAdapter> adapters) {
        AdProvidersRegistry adProvidersRegistry = new AdProvidersRegistry();
        for (BaseAdapter adapter : adapters) {
            Map<String, BaseAdapter> map = adProvidersRegistry.getAdProvidersMap(adapter.getAdType());
            if (map != null) {
                map.put(adapter.getAdapterId(), adapter);
            }
        }
        return adProvidersRegistry;
    }

    /** Starts the ads on this registry, dropping any state of an earlier one. */
    public static void init(Activity activity, AdProvidersRegistry adProvidersRegistry) {
        registry = adProvidersRegistry;
        BANNERS.reset();
        INTERSTITIALS.reset();
        REWARDED.reset();
        BANNERS.setActivity(activity);
        REWARDED.setActivity(activity);
        EventBus.getInstance().addListener(EVENT_GRID_READY, GRID_READY);
        INTERSTITIALS.fetch(activity);
    }

    public static void onResume(Activity activity) {
        if (registry != null) {
            registry.onResume(activity);
        }
        BANNERS.onResume(activity);
        REWARDED.setActivity(activity);
        INTERSTITIALS.onResume(activity);
    }

    public static void onPause(Activity activity) {
        if (registry != null) {
            registry.onPause(activity);
        }
        BANNERS.onPause();
    }

    /** Null before {@link #init}. */
    public static AdProvidersRegistry getRegistry() {
        return registry;
    }

    public static BannerController getBanners() {
        return BANNERS;
    }

    public static FullpageController getInterstitials() {
        return INTERSTITIALS;
    }

    public static FullpageController getRewardedVideos() {
        return REWARDED;
    }
}

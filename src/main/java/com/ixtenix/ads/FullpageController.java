package com.ixtenix.ads;

import android.app.Activity;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.adapters.FullpageAdapter;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.interfaces.O7SoftCallbacks;
import com.ixtenix.funnetworks.util.Logger;

/**
 * Interstitials or rewarded videos: one ad is loaded ahead and shown on request, with the game
 * soft-paused while it is on screen. A preloading controller (interstitials) loads the next ad
 * by itself after each show and on resume.
 */
public class FullpageController extends WaterfallController {

    private final boolean preload;
    private O7SoftCallbacks softCallback;
    private BaseAdapter loaded;
    private BaseAdapter showing;

    FullpageController(O7AdType adType, boolean preload) {
        super(adType);
        this.preload = preload;
    }

    public void setSoftCallback(O7SoftCallbacks softCallback) {
        this.softCallback = softCallback;
    }

    /** Runs the waterfall unless an ad is already loaded or loading. */
    public void fetch(Activity activity) {
        setActivity(activity);
        if (loaded != null || isLoading()) {
            return;
        }
        startWaterfall();
    }

    /** Shows the loaded ad; without one the show fails at once. */
    public void show(Activity activity) {
        setActivity(activity);
        BaseAdapter adapter = loaded;
        if (adapter == null || activity == null) {
            Logger.debug(tag, "show(): nothing loaded");
            if (callback != null) {
                callback.onAdShowFail(adType);
            }
            return;
        }
        loaded = null;
        showing = adapter;
        if (softCallback != null) {
            softCallback.softPause(info(adapter));
        }
        ((FullpageAdapter) adapter).show(activity);
    }

    public boolean isLoaded() {
        return loaded != null;
    }

    /** Grid id of the provider whose ad is loaded, null when none is. */
    public String getProviderBEIdentifier() {
        return loaded == null ? null : loaded.getAdapterId();
    }

    void onResume(Activity activity) {
        setActivity(activity);
        if (preload) {
            fetch(activity);
        }
    }

    @Override
    void reset() {
        super.reset();
        loaded = null;
        showing = null;
    }

    @Override
    void onLoaded(BaseAdapter adapter) {
        loaded = adapter;
        if (callback != null) {
            callback.onAdLoadSuccess(info(adapter));
        }
    }

    @Override
    void onWaterfallFailed() {
        if (callback != null) {
            callback.onAdLoadFail(adType);
        }
    }

    /** A load failure reported by the adapter being shown means its ad could not be shown. */
    @Override
    public void onAdLoadFailed(BaseAdapter adapter, O7LoadStatus status) {
        if (adapter == showing && adapter != loading) {
            onAdShowFail(adapter);
        } else {
            super.onAdLoadFailed(adapter, status);
        }
    }

    @Override
    public void onAdShowSuccess(BaseAdapter adapter) {
        if (adapter == showing && callback != null) {
            callback.onAdShowSuccess(info(adapter));
        }
    }

    @Override
    public void onAdShowFail(BaseAdapter adapter) {
        if (adapter != showing) {
            return;
        }
        showing = null;
        if (softCallback != null) {
            softCallback.softResume(info(adapter));
        }
        if (callback != null) {
            callback.onAdShowFail(adType);
        }
        afterShow();
    }

    @Override
    public void onAdClosed(BaseAdapter adapter, boolean rewarded) {
        if (adapter != showing) {
            return;
        }
        showing = null;
        if (softCallback != null) {
            softCallback.softResume(info(adapter));
        }
        if (callback != null) {
            callback.onAdClosed(info(adapter), rewarded);
        }
        afterShow();
    }

    private void afterShow() {
        if (preload) {
            fetch(activityRef.get());
        }
    }
}

/*
 * Shows banner ads in a FrameLayout the caller provides, using the inherited waterfall to pick and
 * load each banner. show records the placeholder, marks banners visible and starts a waterfall.
 * onLoaded swaps the placeholder's content for the new adapter's view and arms the refresh timer;
 * onWaterfallFailed re-arms it while banners are visible. The visible and paused flags gate that
 * timer on the shared MAIN handler: onPause removes it, onResume posts it again, and hide clears
 * all of it.
 */
package com.ixtenix.ads;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixtenix.ads.adapters.BannerAdapter;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.barcode.AdBarcodePainter;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.utils.preferences.AdsPreferenceUtil;
import com.ixtenix.funnetworks.util.Logger;

import java.lang.ref.WeakReference;

/**
 * Banners: while shown, the banner waterfall fills the placeholder and runs again every
 * adRefreshInterval seconds of the grid (the old banner stays until a new one loads). In ads debug
 * mode the network's fingerprint barcode is drawn over the banner's corner.
 */
public class BannerController extends WaterfallController {

    /**
     * Held weakly so the controller, a static field of O7Ads, does not keep the layout and its
     * activity alive; get() returns null before the first show.
     */
    private WeakReference<FrameLayout> placeholder = new WeakReference<>(null);
    /**
     * Set by show and cleared by hide; it gates the refresh timer, and onLoaded drops any ad that
     * arrives while it is false.
     */
    private boolean visible;
    /**
     * Only stops the timer from being posted; a waterfall already running still finishes, and its
     * banner is still shown.
     */
    private boolean paused;

    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            // The isLoading check keeps a refresh from starting a second waterfall over one that
            // is already running.
            if (visible && !isLoading()) {
                startWaterfall();
            }
        }
    };

    BannerController() {
        super(O7AdType.BANNER);
    }

    /** Starts banners in the placeholder; a null placeholder shows nothing. */
    public void show(Activity activity, FrameLayout frameLayout) {
        // Returns before visible is set, so an earlier placeholder and its state are kept.
        if (frameLayout == null) {
            Logger.warning(tag, "show(): no banner placeholder");
            return;
        }
        setActivity(activity);
        placeholder = new WeakReference<>(frameLayout);
        visible = true;
        // If a waterfall is already running, its ad goes to this new placeholder, because onLoaded
        // reads the placeholder only when the ad loads.
        if (!isLoading()) {
            startWaterfall();
        }
    }

    /** Stops banners and empties the placeholder. */
    public void hide() {
        visible = false;
        // The timer is removed first so a pending refresh cannot restart loading; cancelLoading
        // then makes the running adapter's late answers be ignored.
        MAIN.removeCallbacks(refresh);
        cancelLoading();
        FrameLayout frameLayout = placeholder.get();
        if (frameLayout != null) {
            frameLayout.removeAllViews();
        }
    }

    void onResume(Activity activity) {
        paused = false;
        setActivity(activity);
        // Only arms the timer, so the current banner stays on screen for a full interval; while
        // loading, onLoaded arms it instead.
        if (visible && !isLoading()) {
            scheduleRefresh();
        }
    }

    void onPause() {
        paused = true;
        MAIN.removeCallbacks(refresh);
    }

    /** A new grid restarts visible banners with its waterfall. */
    void onGridReady() {
        if (visible && !isLoading()) {
            MAIN.removeCallbacks(refresh);
            startWaterfall();
        }
    }

    @Override
    void reset() {
        hide();
    }

    @Override
    void onLoaded(BaseAdapter adapter) {
        FrameLayout frameLayout = placeholder.get();
        Activity activity = activityRef.get();
        // An ad dropped here gets no callback and schedules no refresh, so the refresh cycle stops
        // until show is called again.
        if (!visible || frameLayout == null || activity == null) {
            return;
        }
        BannerAdapter banner = (BannerAdapter) adapter;
        View view = banner.getView();
        // The old banner is removed only now, so it stays on screen until a replacement has
        // loaded.
        frameLayout.removeAllViews();
        if (view != null) {
            // Android's addView throws if the child still has a parent, so a reused view is
            // detached first.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            // The width is in dp. For example, 320 at density 2.0 gives 640 px, while the
            // smart-banner value fills the placeholder's width.
            int width = banner.getWidth() == BannerAdapter.SMART_BANNER_WIDTH ? ViewGroup.LayoutParams.MATCH_PARENT
                    : Math.round(banner.getWidth() * activity.getResources().getDisplayMetrics().density);
            frameLayout.addView(view, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER));
            // Added after the banner, so FrameLayout draws the barcode on top of it.
            if (AdsPreferenceUtil.isAdsPreferenceChecked(activity, "debugMode")) {
                frameLayout.addView(AdBarcodePainter.setupShortBarCode(activity, banner.getFingerPrint()),
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
            }
        }
        if (callback != null) {
            callback.onAdLoadSuccess(info(adapter));
        }
        scheduleRefresh();
    }

    @Override
    void onWaterfallFailed() {
        if (callback != null) {
            callback.onAdLoadFail(adType);
        }
        // A failure while hidden does not reschedule, so the refresh cycle ends there.
        if (visible) {
            scheduleRefresh();
        }
    }

    private void scheduleRefresh() {
        MAIN.removeCallbacks(refresh);
        if (!paused) {
            // The interval is in seconds with a floor of 1. For example, 30 gives 30000 ms, and 0
            // or a negative value gives 1000 ms.
            MAIN.postDelayed(refresh, Math.max(1, config.adRefreshInterval) * 1000L);
        }
    }
}

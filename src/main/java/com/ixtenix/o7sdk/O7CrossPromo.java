/*
 * Connects an activity to a NewsPlugin that shows automatic and manual news screens, and relays
 * the plugin's callbacks to an optional O7CrossPromoController. Lifecycle calls and back presses
 * are forwarded to the plugin. Ready flags are set from the plugin's ready and button-update
 * callbacks. The showing flags stop either screen from opening while one is open, until
 * onNewsClosed clears them.
 */
package com.ixtenix.o7sdk;

import android.app.Activity;

import com.ixtenix.funnetworks.tracker.EventTracker;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.promo.news.NewsPlugin;
import com.ixtenix.promo.news.OnNewsPluginController;

public class O7CrossPromo implements OnNewsPluginController {

    protected final String TAG = getClass().getSimpleName();

    protected final Activity activity;
    protected final EventTracker eventTracker;
    protected final NewsPlugin newsPlugin;

    protected boolean autoNewsReady;
    protected boolean manualNewsReady;

    protected boolean autoNewsShowing;
    protected boolean manualNewsShowing;

    protected String manualNewsButtonPath;

    protected O7CrossPromoController crossPromoController;

    protected O7CrossPromo(Activity activity, EventTracker eventTracker, O7CrossPromoController crossPromoController) {

        this.activity = activity;
        this.eventTracker = eventTracker;
        this.crossPromoController = crossPromoController;

        newsPlugin = new NewsPlugin(this.activity);

        // With no controller, initNews is skipped, so eventTracker is not read in that case.
        if (this.crossPromoController != null) {
            newsPlugin.initNews(this, this.eventTracker.getBQTracker());
        }
    }

    protected void onResume() {
        newsPlugin.onAppResume();
    }

    protected void onPause() {
        newsPlugin.onAppPause(false);
    }

    protected void onDestroy() {
        // Destroy reuses the plugin's pause call with true, where an ordinary pause passes false.
        newsPlugin.onAppPause(true);
    }

    protected boolean onBackPressed() {
        return newsPlugin.onBackPressed();
    }

    protected void onGridReady() {
        newsPlugin.onGridReady();
    }

    protected boolean isAutoNewsReady() {
        return autoNewsReady;
    }

    protected boolean isManualNewsReady() {
        return manualNewsReady;
    }

    protected boolean showAutoNews() {
        // Returns false when auto news is not ready, the device is offline, or either news screen
        // is already open.
        if (!autoNewsReady || !Util.isOnline(activity) || autoNewsShowing || manualNewsShowing) {
            return false;
        }
        // Set before opening: a failed open reports its close at once, which clears it again.
        autoNewsShowing = true;
        newsPlugin.openAutoNews();
        // The flag is returned instead of true. If the open reports its close at once through
        // onNewsClosed(false), the flag is already false and the caller sees the failure.
        return autoNewsShowing;
    }

    protected boolean showManualNews() {
        if (!manualNewsReady || !Util.isOnline(activity) || autoNewsShowing || manualNewsShowing) {
            return false;
        }
        manualNewsShowing = true;
        newsPlugin.openManualNews();
        // Returns false if openManualNews already reported a close through onNewsClosed(true).
        return manualNewsShowing;
    }

    protected String getManualNewsButtonPath() {
        return manualNewsButtonPath;
    }

    @Override
    public void onAutoNewsPending(boolean done) {
    }

    @Override
    public void onAutoNewsReady(boolean ready) {

        autoNewsReady = ready;

        if (crossPromoController != null) {
            crossPromoController.onAutoNewsReady(autoNewsReady);
        }
    }

    @Override
    public void onManualNewsReady(String url) {
    }

    @Override
    public void onManualNewsBtnUpdate(String downloadedPath, String backupPath) {

        // Only a non-empty downloaded path counts as ready. "default" is stored as an empty button
        // path, any other path is kept as it is, and not ready leaves the path null.
        manualNewsReady = downloadedPath != null && downloadedPath.length() > 0;

        if (manualNewsReady) {
            if ("default".equals(downloadedPath)) {
                manualNewsButtonPath = "";
            } else {
                manualNewsButtonPath = downloadedPath;
            }
        } else {
            manualNewsButtonPath = null;
        }

        if (crossPromoController != null) {
            crossPromoController.onManualNewsReady(manualNewsReady);
        }
    }

    @Override
    public void onNewsClosed(boolean isManual) {

        // Only the flag of the screen that closed is cleared, so the other screen's state is kept.
        if (isManual) {
            manualNewsShowing = false;
        } else {
            autoNewsShowing = false;
        }

        if (crossPromoController != null) {

            if (isManual) {
                crossPromoController.onManualNewsClosed();
            } else {
                crossPromoController.onAutoNewsClosed();
            }
        }
    }

    @Override
    public boolean onAutoNewsResetOnStart() {

        // Only an extended controller can ask for a reset. Any other controller, or none, gets
        // false.
        if (crossPromoController != null && crossPromoController instanceof O7CrossPromoControllerExtended) {
            return ((O7CrossPromoControllerExtended) crossPromoController).onAutoNewsResetOnStart();
        } else {
            return false;
        }
    }
}

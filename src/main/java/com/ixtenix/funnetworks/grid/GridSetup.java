package com.ixtenix.funnetworks.grid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

/**
 * Decides when the grid is downloaded again and shows the grid button once grid data is there.
 * A grid is stale when none was downloaded yet, when it came from another app version, when the
 * server's nextGridTs has passed or, without nextGridTs, when the check interval (24 h, or
 * GridManager.gridCheckIntervalMillisDebug on a devel grid) has run out since lastGridDownload.
 */
public class GridSetup {
    private static final String TAG = "GridSetup";

    private final GridManager gridManager;
    /** Set when a check starts a download, cleared by downloadFinished, which runs after every download. */
    private volatile boolean downloading;

    public GridSetup(GridManager gridManager) {
        this.gridManager = gridManager;
    }

    /**
     * Downloads the grid when forced, when the app was opened from a new push notification or when
     * the stored grid is stale; never while a download of this manager is still running. A fresh
     * grid is announced at once (showGridButton) unless the check is the app's internal action.
     */
    public void checkGrid(boolean force, String pid, boolean internalAction) {
        Activity activity = gridManager.activity;
        SharedPreferences prefs = activity.getSharedPreferences(GridManager.PREFS, 0);
        Intent intent = activity.getIntent();
        // opened from a notification posted after the last download
        boolean gotPush = intent != null && intent.getLongExtra("launchedViaNotification", 0) > prefs.getLong("lastGridDownload", 0);
        if (downloading) {
            Logger.debug(TAG, "Grid download already running");
            return;
        }
        if (!force && !gotPush && !isStale(prefs, Util.getVersionCode(activity))) {
            Logger.debug(TAG, "Grid is fresh");
            if (!internalAction) {
                showGridButton();
            }
            return;
        }
        downloading = true;
        gridManager.setupGrid(gotPush, pid);
    }

    private static boolean isStale(SharedPreferences prefs, int versionCode) {
        long last = prefs.getLong("lastGridDownload", 0);
        if (last == 0 || prefs.getInt("gridDataVersion", -1) != versionCode) {
            return true;
        }
        long now = System.currentTimeMillis();
        String next = prefs.getString("nextGridTs", null);
        if (next != null) {
            return now >= Long.parseLong(next);
        }
        String prefix = FunNetworks.getGridURLPrefix();
        boolean debug = FunNetworks.useDevelServer() || (prefix != null && prefix.endsWith("-devel"));
        // a clock set back before the last download also counts as stale
        return now < last || now - last >= (debug ? GridManager.gridCheckIntervalMillisDebug : GridManager.GRID_CHECK_INTERVAL_MILLIS);
    }

    /** Called once after each download, successful or not: a new check may download again. */
    public void downloadFinished() {
        downloading = false;
    }

    /**
     * On the UI thread: shows the grid button (gridButtonId, 0 = none) when the grid sent
     * buttons, hides it otherwise, and tells the OnGridReadyCallback.
     */
    public void showGridButton() {
        final Activity activity = gridManager.activity;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                View button = gridManager.gridButtonId != 0 ? activity.findViewById(gridManager.gridButtonId) : null;
                if (button != null) {
                    boolean hasButtons = activity.getSharedPreferences(GridManager.PREFS, 0).contains("buttons");
                    button.setVisibility(hasButtons ? View.VISIBLE : View.GONE);
                }
                GridManager.OnGridReadyCallback callback = gridManager.getOnGridReadyCallback();
                if (callback != null) {
                    callback.onGridReady();
                }
            }
        });
    }
}

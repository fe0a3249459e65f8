/*
 * Robolectric tests of grid downloads against a local HTTP server. setUp points
 * AppConfig.SERVER_URL at the server, sets the identity values FunNetworks sends and registers
 * callbacks that flip volatile flags. Each test triggers gridCheck and polls a flag while running
 * the main looper. It then counts the POSTs the server saw on the grid path or inspects the grid
 * preferences.
 */
package com.ixtenix.funnetworks.grid;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;

import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.server.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GridManagerTest {
    private LocalServer server;
    private Activity activity;
    private GridManager gridManager;
    private SharedPreferences prefs;
    /**
     * Volatile because the callbacks may run off the test thread while waitFor polls them.
     */
    private volatile boolean downloaded, ready, galleryReady;

    @Before
    public void setUp() throws Exception {
        // Started on port 0; the actual address is read back with getUrl.
        server = new LocalServer(0).start();
        AppConfig.SERVER_URL = server.getUrl();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = activity.getSharedPreferences(GridManager.PREFS, 0);
        FunNetworks.setGridURLPrefix(FunNetworks.GRID_URL_PREFIX_V2);
        FunNetworks.setPackageName(activity.getPackageName());
        FunNetworks.setVersion("1.0");
        FunNetworks.setUserAgent("test");
        FunNetworks.setUID(activity, "test-uid");
        GridManager.setBigQueryTracker(new BigQueryTracker(activity));
        gridManager = new GridManager(activity, 0, System.currentTimeMillis());
        gridManager.setOnGridDownloadedCallback(new GridManager.OnGridDownloadedCallback() {
            @Override public void loadingStarted() {
            }

            @Override public void onGridDownloaded(boolean firstInstall, boolean gotPushNotification) {
                downloaded = true;
            }
        });
        gridManager.setOnGridReadyCallback(() -> ready = true);
        gridManager.setOnVideoGalleryReadyCallback(() -> galleryReady = true);
    }

    @After
    public void tearDown() {
        server.stop();
        // SERVER_URL is static, so it is cleared for later tests.
        AppConfig.SERVER_URL = null;
    }

    @Test
    public void generatedUidDownloadsAgainAtMostFiveTimes() throws Exception {
        // A grid carrying generatedUid makes the manager adopt that uid and download again; the
        // test checks the repeats stop at five POSTs in all.
        String grid = new JSONObject(LocalServer.readGrid()).put("generatedUid", "server-uid").toString();
        server.handle("/rest/talkingFriends/", r -> new LocalServer.Response(200, grid));
        gridManager.gridCheck(true);
        waitFor(() -> galleryReady);
        assertEquals(5, gridPosts());
        assertEquals("server-uid", Util.getUID(activity));
    }

    @Test
    public void checkDownloadsOnlyWhenStale() throws Exception {
        long now = System.currentTimeMillis();
        // Last download one hour ago with the current data version, so this check must not
        // download.
        prefs.edit().putLong("lastGridDownload", now - 60 * 60 * 1000L)
                .putInt("gridDataVersion", Util.getVersionCode(activity)).commit();
        gridManager.gridCheck(false);
        waitFor(() -> ready);
        assertEquals(0, gridPosts());

        // Backdated by exactly GRID_CHECK_INTERVAL_MILLIS, the boundary at which a check does
        // download.
        prefs.edit().putLong("lastGridDownload", now - GridManager.GRID_CHECK_INTERVAL_MILLIS).commit();
        gridManager.gridCheck(false);
        waitFor(() -> downloaded);
        assertEquals(1, gridPosts());
    }

    @Test
    public void keyMissingFromLaterAnswerIsRemoved() throws Exception {
        // With no handler set, the server's default answer contains iapuPacks.
        gridManager.gridCheck(true);
        waitFor(() -> downloaded);
        assertTrue(prefs.contains("iapuPacks"));
        // Its apps host is replaced by the one the grid came from.
        assertEquals("https://apps.gridhost.example/rest/talkingFriends/v1/push-notification/Android/", prefs.getString("pnp", null));

        JSONObject grid = new JSONObject(LocalServer.readGrid());
        grid.remove("iapuPacks");
        server.handle("/rest/talkingFriends/", r -> new LocalServer.Response(200, grid.toString()));
        // Reset, since the flag is still true from the first download and waitFor would return at
        // once.
        downloaded = false;
        gridManager.gridCheck(true);
        waitFor(() -> downloaded);
        // The key is removed rather than left with its old value.
        assertFalse(prefs.contains("iapuPacks"));
    }

    private long gridPosts() {
        // Counts only POSTs to the grid path; other requests to the server are ignored.
        return server.getRequests().stream()
                .filter(r -> r.method.equals("POST") && r.path.startsWith("/rest/talkingFriends/")).count();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls for up to 10 seconds in 10 ms steps, running the main looper each time so
        // callbacks posted to it can fire.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        fail("timed out");
    }
}

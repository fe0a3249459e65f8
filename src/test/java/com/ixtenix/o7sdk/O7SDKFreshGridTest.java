/*
 * Seeds app storage with the grid the local server serves, a download time of now, the app's
 * version code as the grid data version, and the grid's iapuPacks array. It then launches the app,
 * runs onGameLoaded and waits. The test expects no grid POST to reach the backend, yet the engine
 * must still receive the config-ready and purchases-ready messages exactly once each. It reuses
 * the helpers from O7SDKGridTest.
 */
package com.ixtenix.o7sdk;

import static org.junit.Assert.assertFalse;

import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.server.LocalServer;
import com.ixtenix.vessel.AppDriver;
import com.ixtenix.vessel.AppTestRunner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A later start within the grid check interval: the stored grid, as the earlier start left it, is used. */
@RunWith(AppTestRunner.class)
public class O7SDKFreshGridTest {

    private AppDriver driver;

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void freshStoredGridTellsTheEngineWithoutADownload() throws Exception {
        driver = new AppDriver();
        String grid = LocalServer.readGrid();
        Util.storeData(driver.app, "jsonResponse", grid);
        // commit() stores all three values synchronously, so they are in place before launch reads
        // them. The version code matches the running app, and the timestamp is the current time.
        driver.app.getSharedPreferences("prefs", 0).edit().putLong("lastGridDownload", System.currentTimeMillis())
                .putInt("gridDataVersion", Util.getVersionCode(driver.app))
                .putString("iapuPacks", new JSONObject(grid).getJSONArray("iapuPacks").toString()).commit();
        driver.launch();
        driver.run("onGameLoaded");
        driver.run("wait 3000");
        // No POST to the grid path must reach the server during the start and the 3000 wait.
        assertFalse(O7SDKGridTest.gridPosted(driver));
        O7SDKGridTest.assertConfigReadyOnce(driver);
    }
}

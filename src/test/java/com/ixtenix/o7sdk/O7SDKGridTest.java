/*
 * Launches the app through the driver, runs onGameLoaded and waits. The test expects a grid POST
 * to the backend, grid contents held by GridHelper, and each engine config message exactly once.
 * The two static helpers are package-visible so the fresh-grid test can reuse them.
 */
package com.ixtenix.o7sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixtenix.vessel.AppDriver;
import com.ixtenix.vessel.AppTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The grid as the program starts it through O7SDK, and the state the engine is told. */
@RunWith(AppTestRunner.class)
public class O7SDKGridTest {

    private AppDriver driver;

    @After
    public void tearDown() {
        driver.stop();
    }

    static boolean gridPosted(AppDriver driver) {
        // True if any recorded request is a POST whose path starts with the v3 prefix; a GET to
        // the same path does not count.
        return driver.server.getRequests().stream().anyMatch(r -> r.method.equals("POST") && r.path.startsWith("/rest/talkingFriends/v3/"));
    }

    /** Each of the config messages reaches the engine once. */
    static void assertConfigReadyOnce(AppDriver driver) {
        // Counts exact lines, so a message sent twice fails just as a missing one does.
        // _PurchasesReady is matched by prefix, whatever arguments follow it.
        assertEquals(1, driver.output().stream().filter(l -> l.equals("ENGINE NativeInterface._OnConfigurationStateChanged(true)")).count());
        assertEquals(1, driver.output().stream().filter(l -> l.startsWith("ENGINE NativeInterface._PurchasesReady(")).count());
    }

    @Test
    public void gridDownloadTellsTheEngineTheConfigIsReady() throws Exception {
        driver = new AppDriver();
        driver.launch();
        driver.run("onGameLoaded");
        driver.run("wait 3000");
        assertTrue(gridPosted(driver));
        assertTrue(GridHelper.getInstance().getGridFileContents() != null);
        assertConfigReadyOnce(driver);
    }
}

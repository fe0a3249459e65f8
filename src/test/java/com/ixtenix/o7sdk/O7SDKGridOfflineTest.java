/*
 * Stops the driver's local server before launch so the grid request at start cannot succeed. It
 * then runs onGameLoaded, waits, and expects the printed output to contain the engine call
 * reporting the configuration state as false.
 */
package com.ixtenix.o7sdk;

import static org.junit.Assert.assertTrue;

import com.ixtenix.vessel.AppDriver;
import com.ixtenix.vessel.AppTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The grid download failing as the program starts it through O7SDK. */
@RunWith(AppTestRunner.class)
public class O7SDKGridOfflineTest {

    private AppDriver driver;

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void gridFailureTellsTheEngineTheConfigFailed() throws Exception {
        driver = new AppDriver();
        // Stopped before launch, so the backend is unreachable from the first request onward.
        driver.server.stop();
        driver.launch();
        driver.run("onGameLoaded");
        driver.run("wait 3000");
        assertTrue(driver.printed("ENGINE NativeInterface._OnConfigurationStateChanged(false)"));
    }
}

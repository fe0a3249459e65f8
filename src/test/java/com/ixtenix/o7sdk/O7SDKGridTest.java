package com.ixtenix.o7sdk;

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

    @Test
    public void gridDownloadTellsTheEngineTheConfigIsReady() throws Exception {
        driver = new AppDriver();
        driver.launch();
        driver.run("onGameLoaded");
        driver.run("wait 3000");
        assertTrue(driver.server.getRequests().stream().anyMatch(r -> r.method.equals("POST") && r.path.startsWith("/rest/talkingFriends/")));
        assertTrue(GridHelper.getInstance().getGridFileContents() != null);
        assertTrue(driver.printed("ENGINE NativeInterface._OnConfigurationStateChanged(true)"));
    }
}

package com.ixtenix.vessel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Cross promotion: auto news after the first views, the manual news button and its news. */
@RunWith(AppTestRunner.class)
public class CrossPromoTest {

    private AppDriver driver;

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void autoNewsShowsOverThePausedGameAndManualNewsOpensOnRequest() throws Exception {
        driver = new AppDriver();
        driver.launch();
        for (String line : new String[]{"onGameLoaded", "wait 2000", "tap imbGoUp", "tap btnOk", "tap btnMale", "tap btnYes", "wait 500"}) {
            driver.run(line);
        }
        assertTrue(driver.printed("<NewsViewPager>"));
        assertTrue(UnityPlayer.currentPlayer().isPaused());
        driver.run("back");
        assertFalse(UnityPlayer.currentPlayer().isPaused());
        assertTrue(driver.printed("ENGINE NativeInterface._OnManualNewsReady(/"));

        driver.run("showManualNews");
        assertTrue(UnityPlayer.currentPlayer().isPaused());
        driver.run("back");
        assertFalse(UnityPlayer.currentPlayer().isPaused());

        driver.run("network off");
        driver.run("showManualNews");
        assertTrue(driver.printed("SCREEN com.ixtenix.vessel.NoInternetConnectionDialog"));
    }
}

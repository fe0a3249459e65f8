package com.ixtenix.vessel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The video gallery: the player opens with the served videos; back closes it and the game goes on. */
@RunWith(AppTestRunner.class)
@Config(shadows = AppDriver.SurfaceViewWithSurface.class)
public class VideoGalleryTest {

    private AppDriver driver;

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void galleryOpensWithTheServedVideosAndCloses() throws Exception {
        driver = new AppDriver();
        driver.launch();
        driver.passFirstRunGates();

        driver.run("startShowingVideoGallery");
        driver.run("wait 2000");
        assertTrue(driver.printed("SCREEN o7.org.nexage.sourcekit.vast.activity.O7VASTActivity2"));
        assertTrue(driver.output().stream().anyMatch(l -> l.startsWith("SCREEN o7.") && l.contains("Local clip one")));
        assertTrue(UnityPlayer.currentPlayer().isPaused());

        driver.run("back");
        driver.run("wait 1500");
        assertTrue(driver.printed("SCREEN back to com.ixtenix.vessel.VesselActivity"));
        assertFalse(UnityPlayer.currentPlayer().isPaused());
    }
}

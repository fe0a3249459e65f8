package com.ixtenix.vessel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixtenix.server.LocalServer;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The video gallery: the player opens with the served videos; back closes it and the game goes on.
 * A video that cannot be loaded is skipped and the next one plays.
 */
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
        // Clip one gets its own URL (the same file), so that it alone can fail to load later.
        String videos = new String(Files.readAllBytes(Paths.get("stubs/com/ixtenix/server/files/vg/videos.json")))
                .replaceFirst("vg/clip\\.mp4", "vg/clip.mp4?one");
        driver.server.handle("/rest/video-gallery/v3/videos/", r -> new LocalServer.Response(200, videos));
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

        // Opened again, clip one (played from the local server) cannot be loaded: the gallery
        // skips it and clip two plays at once, before clip one could have ended.
        ShadowMediaPlayer.addException(DataSource.toDataSource(driver.server.getUrl() + "/files/vg/clip.mp4?one"), new IOException("gone"));
        driver.output().clear();
        driver.run("startShowingVideoGallery");
        driver.run("wait 1000");
        assertTrue(driver.output().stream().anyMatch(l -> l.startsWith("SCREEN o7.") && l.contains("<CounterTextView>") && l.contains("<Label>, Local clip two")));
    }
}

package com.ixtenix.vessel;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixtenix.gamewall.publisher.GWManager;
import com.ixtenix.o7vessel.R;
import com.ixtenix.server.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The game's part: it puts the update-app banner and the game wall on its own screens. The banner
 * shows the grid's update texts, else the default ones; the game wall's notification follows
 * show and hide.
 */
@RunWith(AppTestRunner.class)
public class UpdateBannerAndGameWallTest {

    private AppDriver driver;

    @After
    public void tearDown() {
        driver.stop();
    }

    /** The update-app banner as the game inflates it: its title and button texts. */
    private static String updateBannerTexts(Context screen) {
        View banner = LayoutInflater.from(screen).inflate(R.layout.update_app_view, null);
        return ((TextView) banner.findViewById(R.id.update_app_text_new_update_available)).getText() + "|"
                + ((TextView) banner.findViewById(R.id.update_app_text_update_now)).getText();
    }

    @Test
    public void updateBannerTextsAndGameWallNotification() throws Exception {
        driver = new AppDriver();
        // No grid yet, so no update texts: the default ones.
        assertEquals("A new version is available!|Update now", updateBannerTexts(driver.app));

        String grid = new JSONObject(LocalServer.readGrid()).put("updateTitle", "Version 2 is here")
                .put("updateAction", "Get it").put("updateIcon", "icon").toString();
        driver.server.handle("/rest/talkingFriends/", r -> new LocalServer.Response(200, grid));
        Activity screen = driver.launch();
        driver.run("onGameLoaded");
        driver.run("wait 2000");
        assertEquals("Version 2 is here|Get it", updateBannerTexts(screen));

        FrameLayout container = new FrameLayout(screen);
        GWManager gameWall = new GWManager(screen, container) { };
        View notification = container.getChildAt(0);
        gameWall.show();
        driver.run("wait 500");
        assertEquals(View.VISIBLE, notification.getVisibility());
        gameWall.hide();
        driver.run("wait 500");
        assertEquals(View.GONE, notification.getVisibility());
    }
}

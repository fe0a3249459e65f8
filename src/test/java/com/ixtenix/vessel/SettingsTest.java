/*
 * Walks through Settings (music toggle and close), the rate-this-app dialog, sharing a file, the
 * UDID hash, and an event upload. It also checks opening an external page in two cases: when no
 * installed app can handle the link, and when the device is offline. Most checks read the driver's
 * printed output, and the rest call the engine directly. Ad fill is switched off in preferences
 * before launch.
 */
package com.ixtenix.vessel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Settings, rate this app, the no-internet dialog and the small engine calls. */
@RunWith(AppTestRunner.class)
public class SettingsTest {

    private AppDriver driver;

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void settingsRateAndSmallCalls() throws Exception {
        driver = new AppDriver();
        // Written with commit(), so the value is on disk before launch.
        driver.app.getSharedPreferences("prefs", 0).edit().putBoolean("vesselSimulateNoFill", true).commit();
        driver.launch();
        driver.passFirstRunGates();

        driver.run("showSettings");
        assertTrue(driver.printed("SCREEN com.ixtenix.vessel.SettingsViewDialog"));
        // A single tap turns music off, while sound effects stay on, as the engine calls below
        // confirm.
        driver.run("tap settingsItemMusic");
        driver.run("tap btnCloseSettingsView");
        assertTrue(driver.printed("ENGINE NativeInterface._OnSettingsMenuClosed()"));
        assertEquals(false, driver.callEngine("getMusicEnabled"));
        assertEquals(true, driver.callEngine("getSfxEnabled"));

        // Rate this app shows once: "rate now" opens the store and marks it shown.
        driver.run("showRateThisAppMaybe");
        driver.run("tap btnRateItNow");
        assertTrue(driver.printed("INTENT android.intent.action.VIEW market://details?id=com.ixtenix.o7vessel"));
        // A second request after "rate now" must not open the dialog again, so exactly one
        // RateThisAppDialog line is expected.
        driver.run("showRateThisAppMaybe");
        assertEquals(1, driver.output().stream().filter(l -> l.startsWith("SCREEN com.ixtenix.vessel.RateThisAppDialog")).count());

        assertEquals(true, driver.callEngine("shouldShowShareButton"));
        File picture = new File(driver.app.getFilesDir(), "shot.png");
        // Three bytes are enough, because only the file's existence matters for sharing.
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        driver.callEngine("shareToSystem", "Look", picture.getPath());
        // Settling lets the posted share intent run so that its content URI gets printed.
        driver.settle();
        // The file is shared through the file provider as a content URI, not as a plain file path.
        assertTrue(driver.printed("content://com.ixtenix.o7vessel.fileprovider/files/shot.png"));
        // Only the length of the hash, 40 characters, is checked, not its value.
        assertEquals(40, ((String) driver.callEngine("getUdidHash")).length());
        driver.run("addEvent level-up game 5 menu null null null null null false");
        // The pause, wait and resume cycle comes before the check for a level-up event in a
        // request to the events path.
        driver.run("pause");
        driver.run("wait 500");
        driver.run("resume");
        assertTrue(driver.server.getRequests().stream().anyMatch(r -> r.path.startsWith("/rest/data/1/events") && r.body.contains("level-up")));

        // Online, with no app on the device that opens the page, the link is dropped and the game goes on.
        shadowOf(driver.app).checkActivities(true);
        driver.run("openFacebookPage");
        shadowOf(driver.app).checkActivities(false);
        // The failure must be absorbed, not passed to the crash handler, and the game activity
        // stays on top.
        assertFalse(driver.printed("PROCESS ended by the crash handler"));
        assertTrue(driver.top() instanceof VesselActivity);

        driver.run("network off");
        assertEquals(false, driver.callEngine("isOnline"));
        driver.run("openFacebookPage");
        assertTrue(driver.printed("SCREEN com.ixtenix.vessel.NoInternetConnectionDialog"));
        // Offline, the dialog replaces the VIEW intent.
        assertFalse(driver.printed("INTENT android.intent.action.VIEW https://facebook.example"));
    }
}

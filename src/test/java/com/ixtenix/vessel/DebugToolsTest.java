/*
 * Sets the "vesselSimulateNoFill" preference and passes the first-run gates. It then changes debug
 * settings through AppDriver's pref lines on the Preferences screen. The rest checks a
 * Facebook-filled banner, a toast and the QA report lines, the Privo dialog opened from the UI
 * debug panel, and a skipped rewarded video that still closes with the reward.
 */
package com.ixtenix.vessel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** The debug menu: a chosen banner network, the QA report, the UI panel, skipping a rewarded video. */
@RunWith(AppTestRunner.class)
public class DebugToolsTest {

    private AppDriver driver;

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void debugMenuQaReportUiPanelAndSkippedVideo() throws Exception {
        driver = new AppDriver();
        // commit writes synchronously, so the flag is stored before launch reads preferences.
        driver.app.getSharedPreferences("prefs", 0).edit().putBoolean("vesselSimulateNoFill", true).commit();
        driver.launch();
        driver.passFirstRunGates();

        driver.run("tap btnDebugMenu");
        assertTrue(driver.printed("SCREEN com.ixtenix.vessel.Preferences"));
        // The list entry takes "facebook" as its value, and the two check boxes that follow are
        // set from "true".
        driver.run("pref bannerProvidersManualList facebook");
        driver.run("pref skipRewardedVideoOption true");
        driver.run("pref vesselUiShortcuts true");
        driver.run("back");

        // The chosen network fills the banner.
        driver.run("hideBanners");
        driver.run("showBanners");
        driver.run("wait 500");
        // A screen line is printed each time its texts change, so any main-activity SCREEN line
        // that names Facebook counts as the banner fill.
        assertTrue(driver.output().stream().anyMatch(l -> l.startsWith("SCREEN com.ixtenix.vessel.VesselActivity") && l.contains("Facebook")));
        driver.run("hideBanners");

        driver.run("tap btnDebugMenu");
        // A key with no value falls through to the preference's click listener. Since nothing has
        // been bought, the latest toast must read "Nothing to remove".
        driver.run("pref consumeTheNonconsumable");
        assertEquals("Nothing to remove", ShadowToast.getTextOfLatestToast());
        driver.run("pref vesselQaReport");
        assertTrue(driver.printed("Banners - Completed"));
        assertTrue(driver.printed("Purchase - Not completed"));
        driver.run("back");
        driver.run("back");

        driver.run("tap btnShowUiDebugPanel");
        driver.run("tap btnUiDebug_Privo");
        assertTrue(driver.printed("SCREEN com.ixtenix.vessel.PrivoViewDialog"));

        // With skipRewardedVideoOption on and this button tapped, the next rewarded video closes
        // within 600 ms and still reports shouldGiveReward:true.
        driver.run("tap btnSkipNextRewardedAd");
        driver.run("showRewardedVideo shop");
        driver.run("wait 600");
        assertTrue(driver.printed("ENGINE NativeInterface._OnRewardedVideoClosed(shouldGiveReward:true)"));
    }
}

package com.ixtenix.vessel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import com.ixtenix.adstub.AdStubConfig;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Banners, interstitials and rewarded videos as the engine asks for them. */
@RunWith(AppTestRunner.class)
public class AdsTest {

    private AppDriver driver;

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void bannersInterstitialAndRewardedVideo() throws Exception {
        driver = new AppDriver();
        driver.launch();
        driver.passFirstRunGates();
        FrameLayout banner = driver.top().findViewById(driver.app.getResources()
                .getIdentifier("main_banner_view", "id", driver.app.getPackageName()));

        driver.run("hideBanners");
        assertEquals(0, banner.getChildCount());
        driver.run("showBanners");
        driver.run("wait 500");
        assertEquals(1, banner.getChildCount());

        // The interstitial pauses the game while it shows; its close resumes it.
        driver.run("showInterstitial");
        assertTrue(driver.printed("SCREEN com.ixtenix.adstub.AdStubActivity"));
        assertTrue(UnityPlayer.currentPlayer().isPaused());
        driver.run("tap ad_stub_close");
        assertFalse(UnityPlayer.currentPlayer().isPaused());
        // From here the next loads of both ad types end at Leadbolt, whose SDK has one listener.
        AdStubConfig.setNoFill(AdStubConfig.CHARTBOOST, true);
        AdStubConfig.setNoFill(AdStubConfig.VUNGLE, true);

        // A rewarded video closed after it played gives the reward.
        driver.run("wait 1000");
        assertEquals(true, driver.callEngine("isRewardedVideoLoaded"));
        driver.run("showRewardedVideo shop");
        driver.run("tap ad_stub_close");
        assertTrue(driver.printed("ENGINE NativeInterface._OnRewardedVideoClosed(shouldGiveReward:true)"));

        // Each Leadbolt ad's close reaches its own type, whichever type loaded last.
        driver.run("wait 1000");
        driver.run("showInterstitial");
        assertTrue(UnityPlayer.currentPlayer().isPaused());
        driver.run("tap ad_stub_close");
        assertFalse(UnityPlayer.currentPlayer().isPaused());
        driver.run("wait 1000");
        driver.run("showRewardedVideo shop");
        driver.run("tap ad_stub_close");
        assertEquals(2, driver.output().stream()
                .filter(l -> l.contains("ENGINE NativeInterface._OnRewardedVideoClosed(shouldGiveReward:true)")).count());

        // With no network filling, no rewarded video loads.
        for (String network : new String[]{AdStubConfig.VUNGLE, AdStubConfig.CHARTBOOST, AdStubConfig.LEADBOLT, AdStubConfig.APPLOVIN}) {
            AdStubConfig.setNoFill(network, true);
        }
        driver.run("wait 1000");
        driver.run("pause");
        driver.run("resume");
        driver.run("wait 2000");
        assertEquals(false, driver.callEngine("isRewardedVideoLoaded"));
    }
}

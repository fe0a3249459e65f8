/*
 * Runs the first-run gates without the final back, so the auto news stays over the paused game.
 * The news's play button opens the promoted game's store page, and closing the news resumes the
 * game and readies manual news. Later the promo banner's image opens the store again, manual news
 * pauses the game, and with no network a NoInternetConnectionDialog shows. storeIntents counts the
 * matching printed INTENT lines, so the count rises by one with each store opening.
 */
package com.ixtenix.vessel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Cross promotion: auto news after the first views, the promo banner, the manual news button and its news. */
@RunWith(AppTestRunner.class)
public class CrossPromoTest {

    private AppDriver driver;

    @After
    public void tearDown() {
        driver.stop();
    }

    private long storeIntents() {
        // settle prints an INTENT line for each started activity outside the app's package, and
        // only exact matches for the promoted game are counted.
        return driver.output().stream().filter(l -> l.equals("INTENT android.intent.action.VIEW market://details?id=com.example.othergame")).count();
    }

    /** The promo banner's image: a plain image that takes clicks, in the banner's row. */
    private static View promoImage(View v) {
        // The exact class check skips ImageView subclasses. The search is depth-first and returns
        // the first match in child order, or null.
        if (v.getClass() == ImageView.class && v.hasOnClickListeners() && v.getParent() instanceof LinearLayout) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = promoImage(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void autoNewsShowsOverThePausedGameAndManualNewsOpensOnRequest() throws Exception {
        driver = new AppDriver();
        driver.launch();
        // These are passFirstRunGates' lines without its "wait 100" and "back", so the auto news
        // is still showing when the asserts run.
        for (String line : new String[]{"onGameLoaded", "wait 2000", "tap imbGoUp", "tap btnOk", "tap btnMale", "tap btnYes", "wait 500"}) {
            driver.run(line);
        }
        assertTrue(driver.printed("<NewsViewPager>"));
        assertTrue(UnityPlayer.currentPlayer().isPaused());
        driver.run("tap button_play");
        assertEquals(1, storeIntents());
        driver.run("back");
        assertFalse(UnityPlayer.currentPlayer().isPaused());
        assertTrue(driver.printed("ENGINE NativeInterface._OnManualNewsReady(/"));

        // The promo banner slides in after the auto news; its image opens the promoted game.
        driver.run("wait 4000");
        // The image has no id that tap could use, so it is clicked directly. settle is then called
        // by hand, because only run settles on its own.
        promoImage(driver.top().getWindow().getDecorView()).performClick();
        driver.settle();
        // The count is 2: one store opening from the news play button and one from the banner
        // image.
        assertEquals(2, storeIntents());

        driver.run("showManualNews");
        assertTrue(UnityPlayer.currentPlayer().isPaused());
        driver.run("back");
        assertFalse(UnityPlayer.currentPlayer().isPaused());

        // With no active network, showManualNews opens the no-connection dialog instead of the
        // news.
        driver.run("network off");
        driver.run("showManualNews");
        assertTrue(driver.printed("SCREEN com.ixtenix.vessel.NoInternetConnectionDialog"));
    }
}

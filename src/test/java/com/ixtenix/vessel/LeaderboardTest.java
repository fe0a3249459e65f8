package com.ixtenix.vessel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Leaderboard: the best score is kept, and sent once the player signs in to open the board, also after a failed sign-in. */
@RunWith(AppTestRunner.class)
public class LeaderboardTest {

    private AppDriver driver;

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void bestScoreIsKeptAndShownAfterSignIn() throws Exception {
        driver = new AppDriver();
        driver.app.getSharedPreferences("prefs", 0).edit().putBoolean("vesselSimulateNoFill", true).commit();
        driver.launch();
        driver.passFirstRunGates();

        driver.run("submitLeaderboardScore 500");
        driver.run("submitLeaderboardScore 300");
        assertEquals(500, driver.app.getSharedPreferences("prefs", 0).getLong("vessel_leaderboard_score", 0));

        // A sign-in that fails offline is over: the next one, online, opens the board.
        driver.run("network off");
        driver.run("showLeaderboard");
        driver.run("wait 500");
        driver.run("network on");
        driver.run("showLeaderboard");
        driver.run("wait 500");
        assertTrue(driver.printed("SCREEN com.google.android.gms.games.GamesActivity [Leaderboard main_leaderboard"));
        assertTrue(driver.printed("Your best: 500"));
        driver.run("back");
        assertTrue(driver.printed("SCREEN back to com.ixtenix.vessel.VesselActivity"));
    }
}

/*
 * Runs two checks. The first launches the app, checks that the splash leaves the engine running,
 * and checks that the splash text and progress, the age gate after game load, and pause and resume
 * all reach the engine player. The second uses EngineMessageQueue on its own: while the engine is
 * paused, messages are held, and on resume they are delivered in the order they were sent, before
 * anything sent later.
 */
package com.ixtenix.vessel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

/** The start: splash, engine resumed by the splash, first initial view, pause/resume to the engine. */
@RunWith(AppTestRunner.class)
public class StartTest {

    private AppDriver driver;

    @After
    public void tearDown() {
        // The guard allows for a test that ends before the driver is assigned; the queue test
        // never creates one.
        if (driver != null) driver.stop();
    }

    @Test
    public void startShowsSplashThenAgeGateAndPausesWithTheActivity() throws Exception {
        driver = new AppDriver();
        driver.launch();
        driver.settle();
        assertFalse("the splash resumes the engine", UnityPlayer.currentPlayer().isPaused());

        driver.run("setSplashViewTipText Loading");
        driver.run("setSplashViewProgress 40");
        // Tip text and progress appear together in a single printed screen line.
        assertTrue(driver.printed("SCREEN com.ixtenix.vessel.SplashViewDialog [Loading, progress 40]"));

        driver.run("onGameLoaded");
        driver.run("wait 1000");
        assertTrue(driver.printed("SCREEN com.ixtenix.vessel.AgeGateDialog"));

        driver.run("pause");
        assertTrue(UnityPlayer.currentPlayer().isPaused());
        driver.run("resume");
        assertFalse(UnityPlayer.currentPlayer().isPaused());
    }

    @Test
    public void engineMessagesWaitWhilePausedAndKeepTheirOrder() {
        List<String> delivered = new ArrayList<>();
        // The callback is set through a static method; it ignores the target object and records
        // each message as method(param).
        EngineMessageQueue.setEngineMessageCallback((o, m, p) -> delivered.add(m + "(" + p + ")"));
        EngineMessageQueue.enginePaused();
        EngineMessageQueue.sendMessage("NativeInterface", "_A", "1");
        EngineMessageQueue.sendMessage("NativeInterface", "_B", "2");
        assertTrue(delivered.isEmpty());
        // Resuming delivers _A and _B first, so _C, sent after the resume, comes third.
        EngineMessageQueue.engineResumed();
        EngineMessageQueue.sendMessage("NativeInterface", "_C", "3");
        assertEquals(List.of("_A(1)", "_B(2)", "_C(3)"), delivered);
    }
}

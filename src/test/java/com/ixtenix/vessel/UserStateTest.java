package com.ixtenix.vessel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixtenix.funnetworks.FunNetworks;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The user state: stored with the common fields, synced with the server, restored or overwritten;
 * the install's own earlier upload or restored save is overwritten without asking.
 */
@RunWith(AppTestRunner.class)
public class UserStateTest {

    private AppDriver driver;

    @After
    public void tearDown() {
        driver.stop();
    }

    private long restoreDialogs() {
        return driver.output().stream().filter(l -> l.startsWith("SCREEN com.ixtenix.vessel.RestoreStateDialog")).count();
    }

    /**
     * Commits the state and syncs: no restore dialog opens and the state (its first field, as the
     * vessel adds its common fields) is put on the server.
     */
    private void syncUploadsWithoutDialog(String state) throws Exception {
        long dialogs = restoreDialogs();
        driver.run("commitUserState " + state);
        driver.run("syncUserState");
        driver.run("wait 1500");
        assertEquals(dialogs, restoreDialogs());
        assertTrue(driver.server.getRequests().stream().anyMatch(r -> r.method.equals("PUT")
                && r.path.startsWith("/rest/user-state/") && r.body.contains(state.substring(1, state.indexOf(',')))));
    }

    @Test
    public void restoreTakesTheServersSaveAndNewGameOverwritesIt() throws Exception {
        driver = new AppDriver();
        driver.app.getSharedPreferences("prefs", 0).edit().putBoolean("vesselSimulateNoFill", true).commit();
        driver.launch();
        driver.server.putUserState(FunNetworks.getUDID(), "{\"hS\":1200,\"l\":7}");
        driver.passFirstRunGates();

        // A fresh install reads the default state, which starts a restore attempt.
        assertEquals("{\"hS\":0,\"l\":0}", driver.callEngine("readUserState"));
        driver.run("wait 2000");
        assertTrue(driver.printed("SCREEN com.ixtenix.vessel.RestoreStateDialog"));
        driver.run("tap btnRestoreGame");
        assertTrue(driver.printed("ENGINE NativeInterface._OnUserStateSynced({\"hS\":1200,\"l\":7})"));
        assertEquals("{\"hS\":1200,\"l\":7}", driver.callEngine("readUserState"));

        // Progress past the save just loaded is uploaded without asking again.
        syncUploadsWithoutDialog("{\"hS\":1300,\"l\":8}");
        assertEquals("{\"hS\":1300,\"l\":8}", driver.callEngine("readUserState"));

        // Another install's save differs from the local one: "new game", confirmed, keeps the local
        // save and overwrites the server's.
        driver.server.putUserState(FunNetworks.getUDID(), "{\"hS\":900,\"l\":6}");
        driver.run("commitUserState {\"hS\":5,\"l\":1}");
        long dialogs = restoreDialogs();
        driver.run("syncUserState");
        driver.run("wait 2000");
        assertTrue(restoreDialogs() > dialogs);
        driver.run("tap btnStartNewGame");
        driver.run("tap btnYesNewGame");
        driver.run("wait 1000");
        assertTrue(driver.server.getRequests().stream().anyMatch(r -> r.method.equals("PUT")
                && r.path.startsWith("/rest/user-state/") && r.body.contains("\"hS\":5")));
        assertEquals("{\"hS\":5,\"l\":1}", driver.callEngine("readUserState"));

        // Progress past this install's own upload overwrites the server's save without asking.
        syncUploadsWithoutDialog("{\"hS\":7,\"l\":3}");

        // Text that is not JSON is stored as it is.
        driver.run("commitUserState not-json");
        assertEquals("not-json", driver.callEngine("readUserState"));
    }
}

/*
 * Checks crash reporting through AppDriver. An engine call saves a trace and sends it as a POST to
 * the local server, and the runner's default handler prints that the process ended. Non-fatal
 * errors and ANRs then go to their own report paths, and a second launch shows the saved trace in
 * an AlertDialog.
 */
package com.ixtenix.vessel;

import static org.junit.Assert.assertTrue;

import com.ixtenix.funnetworks.exceptions.ANRException;
import com.ixtenix.funnetworks.exceptions.NonFatalReporting;
import com.ixtenix.o7sdk.O7Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** An engine crash is written and sent, and the next start shows the saved trace. */
@RunWith(AppTestRunner.class)
public class CrashReportTest {

    private AppDriver driver;

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void engineCrashIsSentAndShownAtTheNextStart() throws Exception {
        driver = new AppDriver();
        driver.launch();
        driver.run("onGameLoaded");
        // The "_" becomes a space, so the engine call receives "at Game.Update()" as its second
        // argument.
        driver.run("saveAndSendStackTrace NullReferenceException at_Game.Update()");
        driver.run("wait 500");
        assertTrue(driver.server.getRequests().stream().anyMatch(r -> r.method.equals("POST")
                && r.path.startsWith("/rest/data/report/client/v1/exception/Android/") && r.body.contains("NullReferenceException")));
        // This line comes only from AppTestRunner's default handler, so it shows the crash was
        // passed on to that handler.
        assertTrue(driver.printed("PROCESS ended by the crash handler"));

        // Non-fatal errors and ANRs are reported under their own types.
        NonFatalReporting.postNonFatalException(new IllegalStateException("grid host failed"));
        // The ANRException arrives as the cause of a plain Exception, and it must still be
        // reported under the anr path.
        O7Application.getTopExceptionHandler().uncaughtException(Thread.currentThread(), new Exception(new ANRException()));
        driver.run("wait 500");
        assertTrue(driver.server.getRequests().stream().anyMatch(r -> r.path.startsWith("/rest/data/report/client/v1/non_fatal/")));
        assertTrue(driver.server.getRequests().stream().anyMatch(r -> r.path.startsWith("/rest/data/report/client/v1/anr/")));

        driver.launch();
        driver.run("wait 500");
        // The dialog's text list starts with "Timestamp" for the trace saved by the first run.
        assertTrue(driver.printed("SCREEN android.app.AlertDialog [Timestamp"));
    }
}

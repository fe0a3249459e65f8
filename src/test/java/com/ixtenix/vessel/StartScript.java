package com.ixtenix.vessel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/**
 * The start command (see README): launches the app and plays the engine from the script file given
 * by -Dscript=FILE, one engine call a line ("#" starts a comment). With -Dstate=DIR the app's data
 * is kept in DIR between runs, so a later run is a second start.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = AppDriver.SurfaceViewWithSurface.class)
public class StartScript {

    @Test
    public void run() throws Exception {
        AppDriver driver = new AppDriver();
        String state = System.getProperty("state");
        if (state != null) driver.restoreState(new File(state));
        try {
            driver.launch();
            driver.settle();
            for (String line : Files.readAllLines(new File(System.getProperty("script")).toPath())) {
                if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
                driver.print("> " + line.trim());
                try {
                    driver.run(line);
                } catch (Exception e) {
                    // A step that can't run is reported, and the script goes on.
                    driver.print("ERROR " + (e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e));
                }
            }
        } finally {
            if (state != null) driver.saveState(new File(state));
            driver.stop();
        }
    }
}

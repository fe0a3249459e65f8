package com.ixtenix.vessel;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs a test with the app as on a device, where the process has a default crash handler before
 * the application starts (the app's crash reporter hands crashes on to it): here it reports that
 * the process would end.
 */
public class AppTestRunner extends RobolectricTestRunner {

    static {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> System.out.println("PROCESS ended by the crash handler: " + e));
    }

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }
}

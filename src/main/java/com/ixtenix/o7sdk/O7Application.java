/*
 * Installs one top exception handler when the application is created, with this application as its
 * callback, and passes the application context and that handler to non-fatal reporting.
 */
package com.ixtenix.o7sdk;

import android.app.Application;

import com.ixtenix.funnetworks.exceptions.NonFatalReporting;
import com.ixtenix.funnetworks.exceptions.OnTopExceptionCallback;
import com.ixtenix.funnetworks.exceptions.TopExceptionHandler;

/**
 * Application base: installs the top exception handler, which also sends non-fatal reports.
 */
public abstract class O7Application extends Application implements OnTopExceptionCallback {

    private static TopExceptionHandler topExceptionHandler;

    /**
     * Null until onCreate has run, so callers that start before then get no handler.
     */
    public static TopExceptionHandler getTopExceptionHandler() {
        return topExceptionHandler;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        topExceptionHandler = new TopExceptionHandler(this, this);
        NonFatalReporting.setContext(this);
        NonFatalReporting.setTopExceptionHandler(topExceptionHandler);
    }
}

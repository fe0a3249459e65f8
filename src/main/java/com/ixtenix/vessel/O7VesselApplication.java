package com.ixtenix.vessel;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.ixtenix.o7sdk.O7Application;

/**
 * The application: tracks the running activity and names the app version for the vessel screens.
 */
public class O7VesselApplication extends O7Application {

    @Override
    public void onCreate() {
        registerActivityLifecycleCallbacks(ActivityTracker.getInstance());
        super.onCreate();
        try {
            O7Vessel.VERSION_NAME = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            O7Vessel.VERSION_NAME = "";
        }
    }

    /** Before a crash report is written, the running activity is finished. */
    @Override
    public void safelyCloseAndFinish() {
        Activity activity = ActivityTracker.getInstance().getCurrentRunningActivity();
        if (activity != null) {
            activity.finish();
        }
    }
}

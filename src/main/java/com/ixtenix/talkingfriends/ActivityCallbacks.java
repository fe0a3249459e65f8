package com.ixtenix.talkingfriends;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Watches, while registered, whether an activity other than the one it was registered on is
 * created or started: how a full-page ad tells that its ad activity opened.
 */
public class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {

    private WeakReference<Activity> watched = new WeakReference<>(null);
    private volatile boolean newActivityStarted;

    public static ActivityCallbacks create() {
        return new ActivityCallbacks();
    }

    /** Registers on the application of the activity; a null activity registers nothing. */
    public static void register(Activity activity, ActivityCallbacks callbacks) {
        if (activity == null) {
            return;
        }
        callbacks.watched = new WeakReference<>(activity);
        activity.getApplication().registerActivityLifecycleCallbacks(callbacks);
    }

    /** Any activity of the same application will do, since registration is application-wide. */
    public static void unregister(Activity activity, ActivityCallbacks callbacks) {
        if (activity != null) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(callbacks);
        }
    }

    public boolean isNewActivityStarted() {
        return newActivityStarted;
    }

    private void seen(Activity activity) {
        if (activity != watched.get()) {
            newActivityStarted = true;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        seen(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        seen(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}

/*
 * Decides on each button press whether to open the VAST-based video activity or fall back to a
 * caller-supplied runnable. It also stores when the owning activity starts and stops, so a button
 * impression is reported only after a long enough absence. The constructor sets debug mode, the
 * event tracker, activity lifecycle callbacks and ad precaching. show() blocks reentry, shows a
 * progress dialog, asks O7VASTActivity2 what to launch and hides the dialog afterwards. All
 * preference reads and writes go through one single-thread pool, so they run one after another in
 * the order they were submitted.
 */
package com.ixtenix.talkingfriends.vg;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ixtenix.funnetworks.tracker.EventTrackerProvider;
import com.ixtenix.funnetworks.ui.dialog.ImmersiveDialog;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.ad.AdManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import o7.org.nexage.sourcekit.vast.activity.O7VASTActivity2;

public class VG {

    /**
     * Minimum gap, in seconds, between the last recorded stop and the current start before
     * reportVGButtonImpression reports; the millisecond difference is divided by 1000 before the
     * comparison.
     */
    private static final long SESSION_LENGTH_SECONDS = 180;

    /**
     * Shared between the progress dialog's callbacks on the UI thread and show(), which reads it
     * after the ad fetch; volatile makes the dialog's writes visible to that reader.
     */
    private class DlgState
    {
        volatile boolean interrupted = false;
    }

    public interface VGCallback {

    }

    /**
     * The dialog most recently built by showProgress; hideProgress dismisses whichever dialog this
     * field holds when it runs.
     */
    private Dialog shownDialog;
    private Activity activity;
    public boolean showAds = false;
    public boolean isInDebugMode = false;

    /**
     * Reentry counter for show(), read and changed only inside synchronized(VG.this); 0 means no
     * show() is in progress, and it drops back only after the delayed release that show() posts.
     */
    private int entered = 0;

    /**
     * One worker thread, so the lifecycle timestamp writes and the impression check never
     * interleave and each sees the preference values in call order.
     */
    private ExecutorService pool = Executors.newFixedThreadPool(1);

    public VG(Activity activity, boolean isInDebugMode)
    {
        this(activity, isInDebugMode, false);
    }

    /**
     * If the stored start is older than the stored stop, the current time is saved as the new
     * start. The impression is then reported only when start minus stop is at least 180 s. After a
     * report, the stop mark is moved to now, so the next call sees start < stop, resets start and
     * finds a gap near zero. Example: stopped at T and started at T+100 s gives 100 < 180, so
     * nothing is reported; started at T+200 s gives one report.
     */
    public void reportVGButtonImpression() {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                final SharedPreferences prefs = activity.getSharedPreferences("com.ixtenix.vg", Context.MODE_PRIVATE);
                long lastStart = prefs.getLong("last-vg-btn-act-start", 0);
                long lastStop = prefs.getLong("last-vg-btn-act-stop", 0);

                Logger.debug("==984==", "lastStart = " + lastStart);
                Logger.debug("==984==", "lastStop = " + lastStop);

                // Both values at 0 means no lifecycle event has been stored yet; with stop still 0
                // the gap below is the whole current time in seconds, so the first call reports.
                if(lastStart < lastStop || (lastStart == 0 && lastStop == 0)) {
                    lastStart = System.currentTimeMillis();

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("last-vg-btn-act-start", lastStart);
                    editor.commit();
                }

                // Integer division truncates, so a gap of 179.9 s counts as 179 and the report is
                // suppressed.
                if((lastStart - lastStop)/1000 < SESSION_LENGTH_SECONDS) {
                    return;
                }

                Logger.debug("==984==", "reporting vg btn imp");
                O7VASTActivity2.reportVGButtonImpression();

                // Moving the stop mark to the report time limits reporting to once per qualifying
                // gap.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("last-vg-btn-act-stop", System.currentTimeMillis());
                editor.commit();
            }
        });
    }

    /**
     * Passes the activity to O7VASTActivity2 and, when the activity supplies an event tracker,
     * hands that tracker over too; the constructor calls it once.
     */
    public void initVG() {
        O7VASTActivity2.initVG(activity);

        if(activity instanceof EventTrackerProvider) {
            O7VASTActivity2.setEventTracker( ((EventTrackerProvider)activity).getEventTracker() );
        }
    }

    public VG(Activity activity, boolean isInDebugMode, boolean showAds)
    {
        this.activity = activity;
        this.showAds = showAds;
        this.isInDebugMode = isInDebugMode;
        // This is a static field, so it is shared by every VG and the most recently constructed
        // one sets its value.
        O7VASTActivity2.isInDebugMode = isInDebugMode;

        initVG();

        // Lifecycle callbacks are application-wide, so each handler compares the activity with the
        // owning one and ignores the rest. The start and stop timestamps they store are the values
        // reportVGButtonImpression compares.
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(final Activity activity) {
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The comparison runs on the pool thread, after all preference work queued
                        // earlier has finished.
                        if(activity != VG.this.activity) {
                            return;
                        }

                        Logger.debug("==984==", "onActivityStarted = " + activity);

                        long millis = System.currentTimeMillis();
                        final SharedPreferences prefs = activity.getSharedPreferences("com.ixtenix.vg", Context.MODE_PRIVATE);
                        final SharedPreferences.Editor editor = prefs.edit();
                        editor.putLong("last-vg-btn-act-start", millis);
                        editor.commit();
                    }
                });
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }
            @Override
            public void onActivityStopped(final Activity activity) {
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        if(activity != VG.this.activity) {
                            return;
                        }

                        Logger.debug("==984==", "onActivityStopped = " + activity);

                        long millis = System.currentTimeMillis();
                        final SharedPreferences prefs = activity.getSharedPreferences("com.ixtenix.vg", Context.MODE_PRIVATE);
                        final SharedPreferences.Editor editor = prefs.edit();
                        editor.putLong("last-vg-btn-act-stop", millis);
                        editor.commit();
                    }
                });
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Runs directly on the callback thread rather than through the pool; it
                // unregisters only when the owning activity is destroyed, which ends timestamp
                // tracking for this VG.
                if(activity == VG.this.activity) {
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }
        });

        // precacheAd returns at once when showAds is false.
        precacheAd();
    }

    /**
     * Builds a translucent fullscreen dialog with a centred spinner over a semi-transparent black
     * layer. Back presses are swallowed, the dialog cannot be cancelled and a first search key
     * press is consumed. The user can leave it only through the window losing focus or being
     * detached, and either of those marks dlgState as interrupted for show() to check.
     */
    private void showProgress(final DlgState dlgState)
    {
        shownDialog = new ImmersiveDialog(activity,
                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {
            @Override
            public void onBackPressed() {
                Logger.debug("==921==", "onBackPressed");
            }

            @Override
            public void onDetachedFromWindow() {
                Logger.debug("==921==", "onDetachedFromWindow");
                dlgState.interrupted = true;
            }

            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                Logger.debug("==921==", "onWindowFocusChanged = " + hasFocus);
                // Regaining focus clears the flag again, so only a focus loss that is still in
                // effect when show() checks counts as an interruption.
                dlgState.interrupted = !hasFocus;
            }
        };

        RelativeLayout cover = new RelativeLayout(activity);
        cover.setBackgroundColor(0x00000000);

        FrameLayout progressLayout = new FrameLayout(activity);
        progressLayout.setBackgroundColor(0x88000000);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        progressLayout.setLayoutParams(lp);
        cover.addView(progressLayout);

        RelativeLayout progressCenterer = new RelativeLayout(activity);
        progressCenterer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        ProgressBar progressBar = new ProgressBar(activity);
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        progressBar.setLayoutParams(lp);

        progressCenterer.addView(progressBar);

        progressLayout.addView(progressCenterer);

        shownDialog.setContentView(cover, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        shownDialog.setCancelable(false);
        shownDialog.setOwnerActivity(activity);
        shownDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if(keyCode==KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
                    return true;
                return false;
            }});

        // Any exception from show() is discarded, so show() carries on with its decision even when
        // no dialog appeared.
        try { shownDialog.show(); } catch(Exception e) {}
    }

    private void hideProgress()
    {
        // Any exception thrown while dismissing is discarded.
        try {
            shownDialog.dismiss();
        } catch(Exception e) {}
    }

    public void show(Runnable r)
    {
        show(r, null);
    }

    /**
     * Only one call runs at a time; a second call while entered is nonzero returns at once and
     * never runs the fallback. After the click is reported, an invalid O7VASTActivity2 state sends
     * control straight to the fallback. Otherwise the progress dialog is posted to the UI thread
     * while this thread chooses between starting the new activity and posting the fallback.
     */
    public void show(final Runnable onOldVgDroppedRunnable, String localizedEmail)
    {
        synchronized (VG.this) {
            if (entered != 0) {
                Logger.debug("==921==", "already running");
                return;
            }
            entered++;
        }

        // Also serves as the release delay in the finally block. It stays 1000 on the
        // invalid-state return, on interruption and on launch, and drops to 0 only in the no-ad
        // fallback.
        long postponeHideProgressMs = 1000;
        try {
            O7VASTActivity2.reportVGButtonClick(localizedEmail);

            if(!O7VASTActivity2.isValid()) {
                // The fallback is posted to the main thread whichever thread called show().
                new Handler(Looper.getMainLooper()).post(onOldVgDroppedRunnable);
                O7VASTActivity2.reportYTRedirect();
                return;
            }

            class C
            {
                RelativeLayout cover;
            }

            final C c = new C();

            final DlgState dlgState = new DlgState();

            // Posted rather than run here, so the fetch below goes ahead on the calling thread
            // while the dialog is being shown.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgress(dlgState);
                }
            });

            boolean launchNewVG = false;

            // Forcing the old VG gives false. Otherwise an ad is fetched only when the new VG is
            // not forced, ads are enabled and no paid ad is held, and the fetch result decides.
            // Example: with showAds false the result is true without any fetch.
            if(O7VASTActivity2.forceOldVG()) {
                // the old VG is forced, the new one is not launched
            } else {
                if(!O7VASTActivity2.forceNewVG() && showAds && !O7VASTActivity2.havePaidAd()) {
                    launchNewVG = O7VASTActivity2.fetchAd();
                } else {
                    launchNewVG = true;
                }
            }

            // Checked once, after the fetch, so a focus loss during the wait cancels both the
            // launch and the fallback; the dialog is still hidden below.
            if(dlgState.interrupted) {
                Logger.debug("==921==", "interrupted");

                O7VASTActivity2.reportWaitCancelled();
            } else {
                if (launchNewVG) {
                    Logger.debug("==921==", "have ad, starting the new VG");

                    Intent i = new Intent(activity, O7VASTActivity2.class);
                    i.putExtra("showAds", showAds);

                    O7VASTActivity2.reportVGRedirect();

                    // 193 is the request code the owning activity receives in its activity result
                    // callback.
                    activity.startActivityForResult(i, 193);
                } else {
                    postponeHideProgressMs = 0;

                    Logger.debug("==921==", "no ad, falling back to the old VG");

                    new Handler(Looper.getMainLooper()).post(onOldVgDroppedRunnable);
                    O7VASTActivity2.reportYTRedirect();
                }
            }

            final long hideDelayMs = postponeHideProgressMs;
            // On the interrupted and launch paths the spinner stays up for one more second; in the
            // fallback it is hidden on the next main-loop pass.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                }
            }, hideDelayMs);
        } finally {
            // Runs on every exit from the try block, including the early invalid-state return, so
            // entered goes back to 0 after the same delay.
            final long releaseDelayMs = postponeHideProgressMs;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (VG.this) {
                        entered--;
                    }
                }
            }, releaseDelayMs);
        }
    }

    /**
     * Does nothing when showAds is false; otherwise the precache call is handed to the ad manager
     * to run after its setup.
     */
    public void precacheAd()
    {
        if(!showAds) {
            return;
        }

        AdManager.getAdManagerCallback().getAdManager().addRunAfterSetupTask(new Runnable() {
                    @Override
                    public void run() {
                        O7VASTActivity2.precacheAd();
                    }
                });
    }
}

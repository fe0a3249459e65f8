/*
 * Base dialog for VesselDialogQueue. Every constructor applies the same window setup: no cancel by
 * touching outside, a non-focusable window with hidden navigation, the screen kept on, and a 0.6
 * dim. show marks the dialog as showing. cancel and dismiss both remove it from the queue and show
 * the next queued dialog, so subclasses are meant to go through addToQueueOrShow.
 */
package com.ixtenix.vessel.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;

import com.ixtenix.vessel.ActivityTracker;

public abstract class VesselQueueableDialog extends Dialog{

    private boolean mShouldSkipQueuing;
    private boolean mIsCurrentlyShowing;

    public VesselQueueableDialog(@NonNull Context context) {
        super(context);
        setupDialog();
    }

    public VesselQueueableDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        setupDialog();
    }

    protected VesselQueueableDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        setupDialog();
    }

    private void setupDialog(){
        setCanceledOnTouchOutside(false);

        if(getWindow() == null){
            return;
        }

        // Passing the same value as flag and mask sets only that bit and leaves the other window
        // flags as they are.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager
                .LayoutParams.FLAG_NOT_FOCUSABLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager
                .LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setDimAmount(0.6f);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View
                .SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View
                .SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    public void show() {
        mIsCurrentlyShowing = true;
        super.show();
    }

    @Override
    public void cancel() {
        // Runs before the superclass call, so the queue advances even if cancelling later fails.
        performCancelRoutine();
        super.cancel();
    }

    @Override
    public void dismiss() {
        // Runs even when super.dismiss is skipped, so the queue still advances while the activity
        // is finishing.
        performCancelRoutine();
        Activity currentActivity = ActivityTracker.getInstance()
                .getCurrentRunningActivity();
        //we should only dismiss the dialog if the activity is not finishing and if the dialog is showing
        if(currentActivity != null &&
                !currentActivity.isFinishing() && this.isShowing()){
            super.dismiss();
        }
    }

    private void performCancelRoutine(){
        mIsCurrentlyShowing = false;
        // Remove first, then fire, so the new head is the following dialog rather than this one.
        VesselDialogQueue.getInstance().removeFromQueue(this);
        VesselDialogQueue.getInstance().fireNextDialog();
    }

    //call this method to exempt the dialog from the queue, it will be shown immediately
    void skipQueuing(){
        // Set this before addToQueueOrShow. removeFromQueue reads the same flag, so exempting a
        // dialog after it was queued leaves it in the list.
        mShouldSkipQueuing = true;
    }

    public boolean shouldSkipQueuing(){
        return mShouldSkipQueuing;
    }

    public boolean isCurrentlyShowing(){return mIsCurrentlyShowing;}


}

/*
 * Full-screen, non-cancellable loading screen. The constructor fills the window and binds the tip
 * and progress views, and the owner registers callbacks. The first show() that finds callbacks
 * fires startLoading once. Each setter also makes its view visible.
 */
package com.ixtenix.vessel;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixtenix.o7vessel.R;
import com.ixtenix.vessel.dialogs.VesselQueueableDialog;

/**
 * Full-screen loading view shown while the game loads: a tip text and a progress bar (1..100).
 * Once shown it tells its callbacks to start loading, which resumes the engine.
 */
public class SplashViewDialog extends VesselQueueableDialog {

    public interface SplashViewCallbacks {
        void startLoading();
    }

    /**
     * Null until registerCallbacks; a show() before that starts no loading, and a later show()
     * still can.
     */
    private SplashViewCallbacks callbacks;
    /**
     * Set by the first show() that finds callbacks, so startLoading runs at most once per dialog
     * even if it is shown again.
     */
    private boolean loadingStarted;
    private TextView txbSplashTip;
    private ProgressBar pbSplashProgress;

    public SplashViewDialog(Activity activity) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        setCancelable(false);
        setContentView(R.layout.dlg_splash_view);
        // Set after setContentView so the window spans the whole screen in both directions.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        txbSplashTip = findViewById(R.id.txbSplashTip);
        pbSplashProgress = findViewById(R.id.pbSplashProgress);
    }

    public void registerCallbacks(SplashViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void show() {
        // Loading is started only after super.show() has been called.
        super.show();
        if (!loadingStarted && callbacks != null) {
            loadingStarted = true;
            callbacks.startLoading();
        }
    }

    public void setSplashTip(String tip) {
        txbSplashTip.setText(tip);
        txbSplashTip.setVisibility(View.VISIBLE);
    }

    public void setSplashProgress(int progress) {
        pbSplashProgress.setProgress(progress);
        pbSplashProgress.setVisibility(View.VISIBLE);
    }
}

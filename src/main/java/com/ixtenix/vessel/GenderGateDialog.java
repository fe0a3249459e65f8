/*
 * Full-screen gate that asks for the user's gender with three image buttons and stores a code
 * through O7SDK.setUserGender: 1 for male, 2 for female, 0 for other. After any tap it asks O7SDK
 * whether consent must be shown. A positive answer becomes the mode of a new
 * GdprConsentInitialDialog, which is queued, and this dialog is cancelled shortly afterwards.
 * Otherwise it cancels at once and reports that the initial views are done. Back presses are
 * ignored.
 */
package com.ixtenix.vessel;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageButton;

import com.ixtenix.o7sdk.O7SDK;
import com.ixtenix.o7vessel.R;
import com.ixtenix.vessel.dialogs.VesselDialogQueue;
import com.ixtenix.vessel.dialogs.VesselNonQueueableDialog;

public class GenderGateDialog extends VesselNonQueueableDialog implements View.OnClickListener {

    private ImageButton btnMale;
    private ImageButton btnFemale;
    private ImageButton btnOther;

    GenderGateDialog(@NonNull Context context) {
        super(context, R.style.FullHeightDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Util.setWindowToFullScreen(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_gender_gate);

        btnMale = findViewById(R.id.btnMale);
        btnMale.setOnClickListener(this);

        btnFemale = findViewById(R.id.btnFemale);
        btnFemale.setOnClickListener(this);

        btnOther = findViewById(R.id.btnOther);
        btnOther.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Util.resizeWindowOnStart(getWindow());
    }

    @Override
    public void onBackPressed() {
        // no action
    }

    @Override
    public void onClick(View view) {
        // The consent step below runs for every click, but only the three buttons have this
        // listener.
        if (view.getId() == btnMale.getId()) {
            O7SDK.setUserGender(1);
            Util.playButtonClickSoundEffect(getContext());
        }
        if (view.getId() == btnFemale.getId()) {
            O7SDK.setUserGender(2);
            Util.playButtonClickSoundEffect(getContext());
        }
        if (view.getId() == btnOther.getId()) {
            O7SDK.setUserGender(0);
            Util.playButtonClickSoundEffect(getContext());
        }

        // A positive result both triggers the consent dialog and selects its mode; 1 is reported
        // as "initial" and any other positive value as "updated".
        int mustShowGdprConsent = O7SDK.mustShowGdprConsent();
        if (mustShowGdprConsent > 0) {
            final GdprConsentInitialDialog consent =
                    new GdprConsentInitialDialog(getContext());
            consent.setMode(mustShowGdprConsent);

            O7SDK.addAndSendEvent("consent-question", "data-protection", "auto", mustShowGdprConsent == 1 ? "initial" : "updated", null, null, null, null, null, false);
            VesselDialogQueue.getInstance().addToQueueOrShow(consent);

            // Cancel this dialog shortly after the consent dialog has been queued.
            Handler handler = new Handler();
            // The delayed cancel runs on the UI thread of the activity that ActivityTracker
            // reports as current.
            handler.postDelayed(new Runnable() {
                public void run() {
                    ActivityTracker.getInstance().getCurrentRunningActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            GenderGateDialog.this.cancel();
                        }
                    });
                }
            }, 50);
        } else {
            // With no consent screen to show, this dialog is the last initial view, so it reports
            // completion itself.
            GenderGateDialog.this.cancel();
            O7Vessel.allInitialViewsCompletedWork();
        }
    }
}

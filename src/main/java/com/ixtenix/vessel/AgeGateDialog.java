/*
 * Shows a full-screen dialog that asks for a birth year with a scrolling year picker and up and
 * down buttons. The OK button is enabled only while the picker's value parses as an integer.
 * Pressing OK stores the year with O7SDK and may turn ad tracking on. It then either queues the
 * gender question dialog or closes this one and tells O7Vessel the initial views are done. A
 * privacy-policy link logs an event and opens the SDK's privacy URL.
 */
package com.ixtenix.vessel;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixtenix.o7sdk.O7SDK;
import com.ixtenix.o7vessel.R;
import com.ixtenix.vessel.dialogs.VesselDialogQueue;
import com.ixtenix.vessel.dialogs.VesselQueueableDialog;

public class AgeGateDialog extends VesselQueueableDialog implements android.view.View.OnClickListener {

    private Button btnOk;
    private VesselYearPicker vesselYearPicker;

    AgeGateDialog(@NonNull Context context) {
        super(context, R.style.FullHeightDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The window is set to full screen before super.onCreate and before the content view is
        // set.
        Util.setWindowToFullScreen(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dlg_age_gate);

        btnOk = (Button) findViewById(R.id.btnOk);
        btnOk.setOnClickListener(this);

        vesselYearPicker = (VesselYearPicker) findViewById(R.id.vesselYearPicker);

        // The parsed value is discarded; parsing only decides whether OK is enabled. For example,
        // "2001" enables OK, while a non-numeric value disables it.
        vesselYearPicker.setCallback(new VesselYearPicker.VesselYearPickerCallback() {
            @Override
            public void onYearSelected(String selectedYear) {
                try {
                    int yearInt = Integer.parseInt(selectedYear);
                    btnOk.setEnabled(true);
                } catch (Exception e) {
                    btnOk.setEnabled(false);
                }
            }
        });

        ImageButton imbPicUp = (ImageButton) findViewById(R.id.imbGoUp);
        ImageButton imbPicDown = (ImageButton) findViewById(R.id.imbGoDown);
        TextView txvPolicy = (TextView) findViewById(R.id.txvPrivacyPolicy);
        txvPolicy.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                O7SDK.addEvent("privacy-policy-click", "app-features", null, null, null, null, null, null, null, false);
                Util.navigateToUrl(getContext(), O7SDK.getPrivacyURL(false));
            }
        });

        TextView txbAgeTextHeader = (TextView) findViewById(R.id.txbAgeGateHeaderText);

        btnOk.setTypeface(Util.getDefaultFont(getContext()));
        txbAgeTextHeader.setTypeface(Util.getDefaultFont(getContext()));
        txvPolicy.setTypeface(Util.getDefaultFont(getContext()));

        imbPicUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vesselYearPicker.goOneUp();
            }
        });

        imbPicDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vesselYearPicker.goOneDown();
            }
        });
        // OK starts disabled and stays so until the picker reports a year that parses.
        btnOk.setEnabled(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Util.resizeWindowOnStart(getWindow());
    }

    /**
     * An unparseable year leaves 0, and a year of 0 or less does nothing, so the dialog stays
     * open. Ad tracking is turned on only when the stored year passes the age gate and no GDPR
     * consent is required.
     */
    private void handleOkClick() {
        int yearSelected = 0;
        try {
            yearSelected = Integer.valueOf(getSelectedYear());
        } catch (NumberFormatException ignored) {
        }
        if (yearSelected > 0) {
            O7SDK.setUserBirthYear(getContext(), yearSelected);
            if (O7SDK.isAgeGatePassed() && !O7SDK.isGdprConsentRequired()) {
                O7SDK.setAdTrackingEnabledStatus(getContext(), true);
            }

            if (O7SDK.mustShowGenderGate()) {
                GenderGateDialog genderGateDialog = new GenderGateDialog(getContext());
                O7SDK.addEvent("gender-question", "app-features", null, null, null, null, null, null, null, false);

                VesselDialogQueue.getInstance().addToQueueOrShow(genderGateDialog);

                // This dialog is cancelled 50 ms after the gender dialog is queued or shown, on
                // the UI thread of whichever activity ActivityTracker reports as running at that
                // moment. Only the path without a gender question notifies O7Vessel here.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ActivityTracker.getInstance().getCurrentRunningActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AgeGateDialog.this.cancel();
                            }
                        });
                    }
                }, 50);
            } else {
                cancel();
                O7Vessel.allInitialViewsCompletedWork();
            }

        }
    }

    private String getSelectedYear() {
        return vesselYearPicker.getSelectedYear();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == btnOk.getId()) {
            Util.playButtonClickSoundEffect(getContext());
            handleOkClick();
        }
    }

    /**
     * Not calling super keeps the default dismiss from running.
     */
    @Override
    public void onBackPressed() {
        //agegate should not be dismissed, you must select your age
    }
}

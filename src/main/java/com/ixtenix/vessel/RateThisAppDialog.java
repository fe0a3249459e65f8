/*
 * Shows a rating prompt with three choices and a close icon, and each of them dismisses the
 * dialog. Rating now runs the callback given to the constructor and then stores a
 * "RateThisAppShown" flag in the private "prefs" preferences. Declining for good stores the same
 * flag without running the callback. "Not now" and the close icon store nothing.
 */
package com.ixtenix.vessel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtenix.o7vessel.R;
import com.ixtenix.vessel.dialogs.VesselQueueableDialog;

/**
 * Rate this app dialog
 */

public class RateThisAppDialog extends VesselQueueableDialog implements View.OnClickListener {

    private Button btnRateItNow;
    private Button btnRateNotNow;
    private Button btnRateDontLikeIt;
    /**
     * Run only when the user picks rate it now; it is supplied through the package-private
     * constructor.
     */
    private Runnable mOpenRatingCallback;

    RateThisAppDialog(@NonNull Context context, Runnable openRatingCallback) {
        super(context);
        mOpenRatingCallback = openRatingCallback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Util.fixPopupWindowBackground(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_rate_this_app);

        ((ImageView) findViewById(R.id.btnCloseDialog)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // All three buttons share this dialog as their click listener, and onClick tells them
        // apart by view id.
        btnRateItNow = (Button) findViewById(R.id.btnRateItNow);
        btnRateNotNow = (Button) findViewById(R.id.btnRateNotNow);
        btnRateDontLikeIt = (Button) findViewById(R.id.btnRateDontLikeIt);

        btnRateItNow.setOnClickListener(this);
        btnRateNotNow.setOnClickListener(this);
        btnRateDontLikeIt.setOnClickListener(this);


        ((TextView)findViewById(R.id.txbRateThisAppTitle)).setTypeface(Util.getDefaultFont(getContext()));
        btnRateItNow.setTypeface(Util.getDefaultFont(getContext()));
        btnRateNotNow.setTypeface(Util.getDefaultFont(getContext()));
        btnRateDontLikeIt.setTypeface(Util.getDefaultFont(getContext()));

        btnRateItNow.setTextColor(Color.WHITE);
        btnRateNotNow.setTextColor(Color.WHITE);
        btnRateDontLikeIt.setTextColor(Color.WHITE);


    }

    @Override
    public void onClick(View view) {
        // The callback runs before the flag is written, so if it throws, the flag is not saved and
        // the dialog stays open.
        if (view.getId() == btnRateItNow.getId()) {
            mOpenRatingCallback.run();
            markAsAlreadyShown();
            dismiss();
            Util.playButtonClickSoundEffect(getContext());
        }

        if (view.getId() == btnRateNotNow.getId()) {
            dismiss();
            Util.playButtonClickSoundEffect(getContext());
        }

        if (view.getId() == btnRateDontLikeIt.getId()) {
            markAsAlreadyShown();
            dismiss();
            Util.playButtonClickSoundEffect(getContext());
        }
    }

    /**
     * commit writes the flag synchronously rather than in the background, which is why the lint
     * warning about apply is suppressed.
     */
    @SuppressLint("ApplySharedPref")
    private void markAsAlreadyShown() {
        getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("RateThisAppShown", true)
                .commit();
    }
}

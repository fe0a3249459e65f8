/*
 * Shows a queued popup of legal buttons and sends each tap on: close dismisses it, policy and
 * terms open their pages, and the Privo or ePrivacy button queues that notice dialog, then
 * dismisses this one. The two notice buttons are hidden unless O7Vessel says they apply.
 */
package com.ixtenix.vessel;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixtenix.o7vessel.R;
import com.ixtenix.vessel.dialogs.VesselDialogQueue;
import com.ixtenix.vessel.dialogs.VesselQueueableDialog;

/**
 * Queued popup with the legal links: privacy policy, terms of use, and the Privo and ePrivacy
 * notices where O7Vessel.showPrivo() / showEprivacy() say they apply.
 */
public class PrivacyAndLegalDialog extends VesselQueueableDialog implements View.OnClickListener {

    PrivacyAndLegalDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Util.fixPopupWindowBackground(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_privacy_and_legal);

        ((TextView) findViewById(R.id.txbPrivacyAndLegalTitle)).setTypeface(Util.getDefaultFont(getContext()));
        findViewById(R.id.btnCloseDialog).setOnClickListener(this);
        // All four buttons get the font and listener, even the two that may be hidden just below.
        int[] buttons = {R.id.btnPrivacyPolicy, R.id.btnTermsOfUse, R.id.btnPrivo, R.id.btnEprivacy};
        for (int id : buttons) {
            Button button = findViewById(id);
            button.setTypeface(Util.getDefaultFont(getContext()));
            button.setOnClickListener(this);
        }
        findViewById(R.id.btnPrivo).setVisibility(O7Vessel.showPrivo() ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnEprivacy).setVisibility(O7Vessel.showEprivacy() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnCloseDialog) {
            dismiss();
            return;
        }
        // Every button but close plays the click sound, since close returns before this.
        Util.playButtonClickSoundEffect(getContext());
        // Any id other than the policy and terms buttons falls to the last branch: btnPrivo opens
        // the Privo notice, every other id the ePrivacy one.
        if (id == R.id.btnPrivacyPolicy) {
            VesselInfoDialog.openPrivacyPolicy(getContext());
        } else if (id == R.id.btnTermsOfUse) {
            // Terms of use open the page from getPrivacyURL(true), while the policy goes through
            // VesselInfoDialog.
            Util.navigateToUrl(getContext(), O7Vessel.getPrivacyURL(true));
        } else {
            // The notice waits behind this dialog in the queue, so closing this one shows it.
            VesselDialogQueue.getInstance().addToQueueOrShow(id == R.id.btnPrivo
                    ? new PrivoViewDialog(getContext()) : new EprivacyViewDialog(getContext()));
            dismiss();
        }
    }
}

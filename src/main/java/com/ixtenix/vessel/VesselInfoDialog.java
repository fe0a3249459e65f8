/*
 * Shared popup for short notices. Subclasses pass string resources for the title and text, and say
 * whether a privacy policy button is shown. onCreate inflates the layout, applies the default font
 * to every text view and button, and makes this dialog the click listener of all three buttons.
 * The privacy button opens the policy and leaves the dialog open; any other button dismisses it. A
 * click sound plays for every button but the close icon.
 */
package com.ixtenix.vessel;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixtenix.o7sdk.O7SDK;
import com.ixtenix.o7vessel.R;
import com.ixtenix.vessel.dialogs.VesselQueueableDialog;

/**
 * Queued popup with a title, a text, OK and a close icon, and optionally a privacy policy link.
 * Base of the Privo, ePrivacy and universal notices.
 */
abstract class VesselInfoDialog extends VesselQueueableDialog implements View.OnClickListener {

    private final int mTitleRes;
    private final int mTextRes;
    /**
     * Decides only the privacy button's visibility; the button keeps its click listener even when
     * hidden.
     */
    private final boolean mShowPrivacyLink;

    VesselInfoDialog(@NonNull Context context, int titleRes, int textRes, boolean showPrivacyLink) {
        super(context);
        mTitleRes = titleRes;
        mTextRes = textRes;
        mShowPrivacyLink = showPrivacyLink;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Util.fixPopupWindowBackground(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_vessel_info);

        TextView title = findViewById(R.id.txbInfoTitle);
        TextView text = findViewById(R.id.txbInfoText);
        Button btnPrivacyPolicy = findViewById(R.id.btnPrivacyPolicy);
        Button btnOk = findViewById(R.id.btnOk);
        title.setText(mTitleRes);
        text.setText(mTextRes);
        title.setTypeface(Util.getDefaultFont(getContext()));
        text.setTypeface(Util.getDefaultFont(getContext()));
        btnPrivacyPolicy.setTypeface(Util.getDefaultFont(getContext()));
        btnOk.setTypeface(Util.getDefaultFont(getContext()));

        btnPrivacyPolicy.setVisibility(mShowPrivacyLink ? View.VISIBLE : View.GONE);
        btnPrivacyPolicy.setOnClickListener(this);
        btnOk.setOnClickListener(this);
        findViewById(R.id.btnCloseDialog).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnPrivacyPolicy) {
            openPrivacyPolicy(getContext());
        } else {
            // OK and the close icon both dismiss; the privacy link keeps the dialog open.
            dismiss();
        }
        // The close icon dismisses silently; OK and the privacy link play the click sound.
        if (view.getId() != R.id.btnCloseDialog) {
            Util.playButtonClickSoundEffect(getContext());
        }
    }

    /** Opens the privacy policy, with the same event as the age gate's and consent's links. */
    static void openPrivacyPolicy(Context context) {
        // The event is added before the page is opened, so it is recorded even if navigateToUrl
        // throws.
        O7SDK.addEvent("privacy-policy-click", "app-features", null, null, null, null, null, null, null, false);
        Util.navigateToUrl(context, O7Vessel.getPrivacyURL(false));
    }
}

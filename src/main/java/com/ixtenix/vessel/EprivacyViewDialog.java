package com.ixtenix.vessel;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ixtenix.o7vessel.R;

/**
 * The ePrivacy notice about data the app stores on and reads from the device, with a link to the
 * privacy policy. Shown from Privacy & legal when O7Vessel.showEprivacy() is true.
 */
public class EprivacyViewDialog extends VesselInfoDialog {

    EprivacyViewDialog(@NonNull Context context) {
        super(context, R.string.eprivacy_dialog_title, R.string.eprivacy_dialog_text, true);
    }
}

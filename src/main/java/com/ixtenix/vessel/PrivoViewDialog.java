package com.ixtenix.vessel;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ixtenix.o7vessel.R;

/**
 * The children's privacy (Privo) notice, with a link to the privacy policy. Shown from Privacy &
 * legal when O7Vessel.showPrivo() is true.
 */
public class PrivoViewDialog extends VesselInfoDialog {

    PrivoViewDialog(@NonNull Context context) {
        super(context, R.string.privo_dialog_title, R.string.privo_dialog_text, true);
    }
}

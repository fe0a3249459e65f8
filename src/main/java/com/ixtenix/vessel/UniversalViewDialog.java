package com.ixtenix.vessel;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ixtenix.o7vessel.R;

/**
 * A free notice configured per app through R.string.universal_dialog_title and
 * universal_dialog_text. Settings offers it only when the title is not empty.
 */
public class UniversalViewDialog extends VesselInfoDialog {

    UniversalViewDialog(@NonNull Context context) {
        super(context, R.string.universal_dialog_title, R.string.universal_dialog_text, false);
    }
}

package com.ixtenix.vessel.dialogs;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * A dialog that is not queued: handed to VesselDialogQueue it is shown at once.
 */
public abstract class VesselNonQueueableDialog extends VesselQueueableDialog {

    public VesselNonQueueableDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        skipQueuing();
    }
}

/*
 * A process-wide singleton that shows queueable dialogs one at a time, in arrival order. Exempt
 * dialogs are shown at once. The others are appended, and a dialog is shown only if it became the
 * sole entry. The head stays in the list while it is showing. A dialog's cancel or dismiss removes
 * it and calls fireNextDialog, which shows whatever is now first.
 */
package com.ixtenix.vessel.dialogs;

import java.util.ArrayList;
import java.util.List;

public class VesselDialogQueue {

    private List<VesselQueueableDialog> dialogQueue;
    private static VesselDialogQueue mVesselDialogQueue;

    private VesselDialogQueue(){
        dialogQueue = new ArrayList<>();
        mVesselDialogQueue = this;
    }

    public static VesselDialogQueue getInstance(){
        if(mVesselDialogQueue == null){
            // Created lazily on the first call.
            mVesselDialogQueue = new VesselDialogQueue();
        }

        return  mVesselDialogQueue;
    }

    public void addToQueueOrShow(VesselQueueableDialog vesselQueueableDialog){
        if(vesselQueueableDialog.shouldSkipQueuing()){
            vesselQueueableDialog.show();
        } else {
            dialogQueue.add(vesselQueueableDialog);
            // Size 1 means nothing else was waiting or showing. Otherwise the new dialog waits
            // until a removal calls fireNextDialog.
            if(dialogQueue.size() == 1){
                fireNextDialog();
            }
        }
    }

    public int getQueueLength(){
        return dialogQueue.size();
    }

    //call this method to remove an item from the queue (must be done when the dialog is dismissed
    public void removeFromQueue(VesselQueueableDialog vesselQueueableDialog){
        if(vesselQueueableDialog.shouldSkipQueuing()){
            return;
        }
        // Has no effect if the dialog is not in the list.
        dialogQueue.remove(vesselQueueableDialog);
    }

    //call to fire the next dialog
    public void fireNextDialog(){

        VesselQueueableDialog dialog = null;

        // An empty queue shows nothing.
        if(dialogQueue.size() != 0){
            dialog = dialogQueue.get(0);
        }

        if(dialog != null){
            dialog.show();
        }
    }

}

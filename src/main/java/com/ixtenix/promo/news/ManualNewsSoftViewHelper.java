package com.ixtenix.promo.news;

import android.app.Activity;

/**
 * Shown/hidden state of the manual news pager, which opens either from the news button (classic)
 * or on a placement the game names (non-classic).
 */
public class ManualNewsSoftViewHelper extends SoftViewHelper {

    protected boolean nonClassicEnabled;
    protected String placementId;

    public ManualNewsSoftViewHelper(Activity activity, int viewId) {
        super(activity, viewId);
    }

    @Override
    public void show() {
        if (!isShown()) {
            nonClassicEnabled = false;
            placementId = null;
        }
        super.show();
    }

    public void showNonClassic(String placementId) {
        if (!isShown()) {
            nonClassicEnabled = true;
            this.placementId = placementId;
            super.show();
        }
    }
}

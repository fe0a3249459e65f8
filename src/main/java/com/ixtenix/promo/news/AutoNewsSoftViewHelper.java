package com.ixtenix.promo.news;

import android.app.Activity;

/**
 * Shown/hidden state of the auto news pager.
 */
public class AutoNewsSoftViewHelper extends SoftViewHelper {

    public AutoNewsSoftViewHelper(Activity activity, int viewId) {
        super(activity, viewId);
    }
}

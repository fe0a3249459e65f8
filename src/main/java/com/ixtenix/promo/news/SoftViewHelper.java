package com.ixtenix.promo.news;

import android.app.Activity;

/**
 * Shown/hidden state of a news view over the game. show() and hide() do nothing when already in
 * that state, so a close that comes back through hide() from inside hideImpl() does not repeat.
 */
public class SoftViewHelper {

    protected final Activity activity;
    private final int viewId;
    private boolean shown;

    public SoftViewHelper(Activity activity, int viewId) {
        this.activity = activity;
        this.viewId = viewId;
    }

    public void show() {
        if (shown) {
            return;
        }
        shown = true;
        showInternal();
        // When the view did not come up (a failed open was already reported), stay hidden so the
        // next show() tries again.
        if (activity.findViewById(viewId) == null) {
            shown = false;
        }
    }

    public void hide() {
        if (!shown) {
            return;
        }
        shown = false;
        hideImpl();
    }

    public boolean isShown() {
        return shown;
    }

    /** Back closes the view. */
    public void onBackPressed() {
        hide();
    }

    /** Puts the view up. */
    protected void showInternal() {
    }

    /** Takes the view down. */
    protected void hideImpl() {
    }
}

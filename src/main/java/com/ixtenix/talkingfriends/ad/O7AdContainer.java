/*
 * A RelativeLayout that can recompute its own height from its child views when layout has not
 * sized it.
 */
package com.ixtenix.talkingfriends.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.ixtenix.funnetworks.util.Logger;

public class O7AdContainer extends RelativeLayout {

    public O7AdContainer(Context context) {
        super(context);
    }

    public O7AdContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public O7AdContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    // Fallback for computing the height from the inner ad views.
    void calcLayout() {
        WindowManager wind = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display screen = wind.getDefaultDisplay();

        // If measuring throws IllegalStateException, the method returns and the layout params stay
        // as they were.
        try {
            measure(screen.getWidth(), screen.getHeight());
        } catch (IllegalStateException ex) {
            return;
        }

        ViewGroup.LayoutParams params = this.getLayoutParams();
        // The height is child 1 plus children 0 and 2 when they are shown; for example 50 + 20
        // with child 2 hidden gives 70. At least three children and existing layout params are
        // needed.
        params.height = this.getChildAt(1).getMeasuredHeight();
        if (this.getChildAt(0).isShown())
            params.height += this.getChildAt(0).getMeasuredHeight();
        if (this.getChildAt(2).isShown())
            params.height += this.getChildAt(2).getMeasuredHeight();

        this.setLayoutParams(params);
        Logger.debug("==920==", "root ad h = " + params.height);
    }
}

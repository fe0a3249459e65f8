/*
 * A plain RelativeLayout subclass; the one-argument constructor passes null attributes, so both
 * constructors build the same layout.
 */
package com.ixtenix.talkingfriends.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class O7AdFrame extends RelativeLayout {

    private static final String TAG = "com.ixtenix.talkingfriends.ad.O7AdFrame";

    public O7AdFrame(Context context) {
        this(context, null);
    }

    public O7AdFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

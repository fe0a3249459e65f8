package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The "Ad" label shown next to an old-system banner. Its height follows the banner height set in
 * {@link #adHeight} (a quarter of it), its width the image's aspect ratio.
 */
public class O7AdLabelImageView extends ImageView {

    /** Height of the banner in pixels; 0 leaves the label its own size. */
    public int adHeight;

    public O7AdLabelImageView(Context context) {
        super(context);
    }

    public O7AdLabelImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adHeight <= 0 || getDrawable() == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int h = adHeight / 4;
        int dw = getDrawable().getIntrinsicWidth(), dh = getDrawable().getIntrinsicHeight();
        int w = dw > 0 && dh > 0 ? h * dw / dh : h;
        setMeasuredDimension(w, h);
    }
}

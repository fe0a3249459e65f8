package com.ixtenix.vessel;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button whose label is drawn with a dark outline under the fill, so it stays readable on any
 * background: one stroke pass in the outline colour, then the normal pass.
 */
public class OutlineableButton extends Button {

    private static final int OUTLINE_COLOR = Color.BLACK;
    /** Outline width in dp. */
    private static final float OUTLINE_WIDTH_DP = 2f;

    /** Set while the colours are swapped inside onDraw, so the swap does not redraw again. */
    private boolean mDrawingOutline;

    public OutlineableButton(Context context) {
        super(context);
    }

    public OutlineableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OutlineableButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        ColorStateList fill = getTextColors();
        Paint paint = getPaint();
        mDrawingOutline = true;
        setTextColor(OUTLINE_COLOR);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(OUTLINE_WIDTH_DP * getResources().getDisplayMetrics().density);
        super.onDraw(canvas);

        setTextColor(fill);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        mDrawingOutline = false;
        super.onDraw(canvas);
    }

    @Override
    public void invalidate() {
        if (!mDrawingOutline) {
            super.invalidate();
        }
    }
}

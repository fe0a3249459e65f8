/*
 * Text view that draws its text with an outline and fits its text size to its box. Each draw lays
 * the text out twice at the measured width, first with a stroke paint and then with a fill paint
 * on top. The stroke width and colour come from setShadowLayer's radius and colour. Every measure
 * pass runs resizeText, which steps the size one pixel at a time within the min/max bounds until
 * the wrapped text height matches the available height, and may scale the result down when the
 * line count reaches a limit. initPaint then rebuilds both paints from the new size, typeface and
 * colours.
 */
package com.ixtenix.vessel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;

import org.springframework.util.Assert;

public class O7TextView extends AppCompatTextView {

    public O7TextView(Context context) {
        super(context);
    }

    public O7TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public O7TextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private TextPaint textPaint;
    private TextPaint textPaintOutline;
    private int color;
    private float strokeWidth;
    private int strokeColor;
    private Paint.Join strokeJoin = Paint.Join.ROUND;
    private static final float spacingMult = 1;
    private static final float spacingAdd = 0;
    private static final boolean includePadding = true;
    /**
     * Stays null until initPaint finds a layout, then follows the alignment of the view's own
     * layout so the custom drawing matches it.
     */
    private Layout.Alignment alignment = null;

    /**
     * Off by default; configureMultiLineDownScale turns it on and sets the line limit and the
     * factor applied once to the fitted size.
     */
    private boolean multiLineDownScale = false;
    private int multiLineDownScaleLineLimit = Integer.MAX_VALUE;
    private float multiLineDownScaleFactor = 1;

    /**
     * Zero until the first successful fit; after that it holds the size the last fit set, and
     * resizeText reapplies it before searching so the search starts from that size.
     */
    private float originalTextSize;
    private float minTextSize = 1;
    private float maxTextSize = Float.MAX_VALUE;


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        color = this.getCurrentTextColor();
        initPaint();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The resize needs the sizes measured by super.onMeasure, and initPaint must follow it so
        // both paints use the new text size.
        resizeText();
        initPaint();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {

        int measuredWidth = getMeasuredWidth();
        // Both layouts share the width, alignment and spacing, so the stroke lines up with the
        // fill; the outline is drawn first so the fill covers its inner edge.
        StaticLayout outlineLayout = new StaticLayout(getText(), textPaintOutline, measuredWidth, alignment, spacingMult, spacingAdd, includePadding);
        StaticLayout fillLayout = new StaticLayout(getText(), textPaint, measuredWidth, alignment, spacingMult, spacingAdd, includePadding);

        outlineLayout.draw(canvas);
        fillLayout.draw(canvas);
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        this.color = color;
    }

    /**
     * The shadow radius is reused as the outline stroke width and the shadow colour as the outline
     * colour; they reach the paint at the next initPaint, which runs on each measure.
     */
    @Override
    public void setShadowLayer(float radius, float dx, float dy, int color) {
        super.setShadowLayer(radius, dx, dy, color);
        this.strokeWidth = radius;
        this.strokeColor = color;
    }

    /**
     * Reuses the two paints once created and refreshes them from the view's current size, colour
     * and typeface; a null stroke join is reset to ROUND.
     */
    private void initPaint() {
        if (textPaint == null) {
            textPaint = new TextPaint();
        }
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(getTextSize());
        textPaint.setColor(getCurrentTextColor());
        textPaint.setStyle(android.graphics.Paint.Style.FILL);
        textPaint.setTypeface(getTypeface());

        if (textPaintOutline == null) {
            textPaintOutline = new TextPaint();
        }
        textPaintOutline.setAntiAlias(true);
        textPaintOutline.setTextSize(getTextSize());
        textPaintOutline.setColor(strokeColor);
        textPaintOutline.setStyle(android.graphics.Paint.Style.STROKE);
        textPaintOutline.setTypeface(getTypeface());
        textPaintOutline.setStrokeWidth(strokeWidth);
        if (strokeJoin == null) {
            strokeJoin = Paint.Join.ROUND;
        }
        textPaintOutline.setStrokeJoin(strokeJoin);

        if (getLayout() != null) {
            alignment = getLayout().getAlignment();
        }
    }

    public void resizeText() {

        if(originalTextSize != 0) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
        }

        String text = getText().toString();

        if (text.length() == 0) {
            return;
        }

        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();

        // Under wrap_content with a background, the background's intrinsic size is the box to fit,
        // not the measured size.
        if (getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT && getBackground() != null) {
            measuredWidth = getBackground().getIntrinsicWidth();
        }
        if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT && getBackground() != null) {
            measuredHeight = getBackground().getIntrinsicHeight();
        }

        // A zero width or height stops the resize and keeps the size restored above.
        if (measuredWidth == 0 || measuredHeight == 0) {
            return;
        }

        float size = calcSize(text, measuredWidth, measuredHeight);
        // Example: with a line limit of 3 and a factor of 0.8, a 40 px fit on a view showing 3 or
        // more lines becomes 32 px.
        if (multiLineDownScale && getLineCount() >= multiLineDownScaleLineLimit) {
            size *= multiLineDownScaleFactor;
        }

        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

        originalTextSize = getTextSize();
    }

    /**
     * Linear search in 1 px steps starting from the current size. Example, with a target height of
     * 100: start at 20 px with height 80, try 21 (height 90), then 22 (height 110, too tall), stop
     * and roll back to 21. Going down, a start of 20 with height 130 tries 19 (105), then 18 (95),
     * and returns 18.
     */
    private float calcSize(String text, int measuredWidth, int measuredHeight) {

        CharSequence test = text;
        float testSizeStart = getTextSize();

        final int targetHeight = measuredHeight - (getPaddingTop() + getPaddingBottom());

        final int targetWidth = measuredWidth - (getPaddingLeft() + getPaddingRight());

        int height = calcHeight(testSizeStart, targetWidth, test);

        // An exact fit still gets clamped to the min/max bounds.
        if (height == targetHeight) {
            if (testSizeStart >= maxTextSize) {
                return maxTextSize;
            }
            if (testSizeStart <= minTextSize) {
                return minTextSize;
            }
            return testSizeStart;
        } else if (height < targetHeight) {
            float testSizeUp = testSizeStart;
            float testSize = testSizeStart;
            while (height <= targetHeight) {
                testSize++;
                if (testSize > maxTextSize) {
                    return maxTextSize;
                }
                testSizeUp = testSize;
                height = calcHeight(testSize, targetWidth, test);
            }
            // Roll back by 1
            testSizeUp--;
            return testSizeUp;
        } else { // height > targetHeight
            float testSizeDown = testSizeStart;
            float testSize = testSizeStart;
            while (height > targetHeight) {
                testSize--;
                // Reaching the minimum returns it even if the text is still too tall at that size.
                if (testSize <= minTextSize) {
                    return minTextSize;
                }
                testSizeDown = testSize;
                height = calcHeight(testSize, targetWidth, test);
            }
            return testSizeDown;
        }
    }

    /**
     * Copies the view's paint so the typeface and style match and only the size changes, then
     * returns the height of the text wrapped at the target width.
     */
    private int calcHeight(float textSize, int targetWidth, CharSequence text) {
        TextPaint titlePaintTmp = new TextPaint(getPaint());
        titlePaintTmp.setTextSize(textSize);

        StaticLayout test = new StaticLayout(
            text, titlePaintTmp, targetWidth,
            Layout.Alignment.ALIGN_NORMAL,
            spacingMult, spacingAdd, true);

        return test.getHeight();
    }

    /**
     * Takes effect at the next resizeText; nothing shown here turns the downscale off again.
     */
    public void configureMultiLineDownScale(final int lineLimit, final float downscaleFactor) {
        multiLineDownScale = true;
        multiLineDownScaleLineLimit = lineLimit;
        multiLineDownScaleFactor = downscaleFactor;
    }

    /**
     * Assert.state throws IllegalStateException when the condition is false. A relayout is
     * requested only if the current size is below the new minimum; the next onMeasure applies it
     * through resizeText.
     */
    public void setMinTextSize(float minTextSize) {
        Assert.state(minTextSize > 0, "minTextSize must be > 0");
        Assert.state(minTextSize <= maxTextSize, "minTextSize must be <= max text size");
        this.minTextSize = minTextSize;

        if (getTextSize() < minTextSize) {
            requestLayout();
            invalidate();
        }
    }

    public float getMinTextSize() {
        return minTextSize;
    }

    /**
     * Unlike the minimum, there is no positivity check, only that the value is not below the
     * current minimum.
     */
    public void setMaxTextSize(float maxTextSize) {
        Assert.state(maxTextSize >= minTextSize, "maxTextSize must be >= min text size");
        this.maxTextSize = maxTextSize;

        if (getTextSize() > maxTextSize) {
            requestLayout();
            invalidate();
        }
    }

    public float getMaxTextSize() {
        return maxTextSize;
    }
}

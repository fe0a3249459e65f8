/*
 * A scrolling year chooser. Its ListView shows a blank row, the current year down to 1900 with a
 * "----" row after the configured default year, and a trailing blank row. Construction inflates
 * the layout and fills the list. onLayout measures one row and makes the widget three rows tall,
 * so the second visible row acts as the selection. While scrolling, each visible row is scaled by
 * its distance from that middle slot. When scrolling stops, the list snaps a row to the top, and
 * once a row is aligned it reports getSelectedYear through the callback; goOneUp and goOneDown use
 * the same snapping path.
 */
package com.ixtenix.vessel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ixtenix.o7vessel.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Vessel Year Picker Widget
 *
 */

public class VesselYearPicker extends LinearLayout {

    //Adapter stuff
    private ArrayList<VesselYearPickerDataModel> list;
    private VesselYearPickerAdapter adapter;

    //Value stuff
    private int itemMeasuredHeight = 0;

    /**
     * Makes the resize in onLayout run once, because setLayoutParams requests another layout pass.
     */
    boolean isLayoutCompleted = false;


    /**
     * Shared by this view and relLayoutMaster, so both get the same three-row height.
     */
    private LinearLayout.LayoutParams masterLayoutParams;

    private ListView lvYears;
    private RelativeLayout relLayoutMaster;

    //callback to send back value
    private VesselYearPickerCallback mCallback = null;

    public interface VesselYearPickerCallback {
        void onYearSelected(String value);
    }

    public VesselYearPicker(final Context context) {
        super(context);
        initControl(context);
    }

    public VesselYearPicker(final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
        initControl(context);
    }

    public VesselYearPicker(final Context context, @Nullable final AttributeSet attrs, final int
            defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initControl(context);
    }

    @SuppressLint("NewApi")
    public VesselYearPicker(final Context context, @Nullable final AttributeSet attrs, final int
            defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initControl(context);
    }

    private void initControl(final Context context) {
        masterLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams
                .WRAP_CONTENT);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.vessel_number_picker, this);
        }
        lvYears = (ListView) findViewById(R.id.lvYears);
        // Fling friction far above the platform default makes flings stop after a short distance,
        // leaving the idle-state snap to align rows.
        lvYears.setFriction(10);

        relLayoutMaster = (RelativeLayout) findViewById(R.id.relLayoutMaster);
        // Must run after inflation, because it configures lvYears.
        initYearArray();
    }

    /**
     * utility function to fill the list with years
     *
     * @param startYear  the oldest year of the list
     * @param endYear    the newest year of the list
     * @param defaultAge the default year, after which the placeholder entry is added
     * @param agePrefix  the placeholder entry added after the default year e.g. "----"
     * @return an array with the display values
     */
    private String[] getDisplayValues(int startYear, int endYear, int defaultAge, String
            agePrefix) {
        // Example: startYear 2020, endYear 2022, defaultAge 2021 gives "", "2022", "2021", "----",
        // "2020", "". The blank ends let the newest and oldest years reach the middle slot of the
        // three-row window. A defaultAge outside the range adds no placeholder, and endYear below
        // startYear leaves only the two blanks.
        List<String> values = new ArrayList<>();
        values.add("");
        while (endYear >= startYear) {
            values.add(Integer.toString(endYear));
            if ((endYear) == defaultAge) {
                values.add(agePrefix);
            }
            endYear--;
        }
        values.add("");
        return values.toArray(new String[values.size()]);
    }

    /**
     * Fills the array
     */
    private void initYearArray() {

        // Stays 0 when the default year is not among the rows.
        int indexToSetOnStart = 0;
        list = new ArrayList<>();

        //Set the required values
        int startYear = 1900;
        int endYear = Calendar.getInstance().get(Calendar.YEAR);
        int defaultAge = getContext().getResources().getInteger(R.integer.default_age_gate_year);
        String agePrefix = "----";
        String[] ages = getDisplayValues(startYear, endYear, defaultAge, agePrefix);

        for (int i = 0; i < ages.length; i++) {
            list.add(new VesselYearPickerDataModel(ages[i], false));

            //Set the item that will be shown as first on list load
            if (ages[i].equals(Integer.toString(getContext().getResources().getInteger(R.integer
                    .default_age_gate_year)))) {
                // The default year becomes the first visible row, so the "----" row after it sits
                // in the middle slot and is what getSelectedYear reports at start.
                indexToSetOnStart = i;
            }
        }

        adapter = new VesselYearPickerAdapter(list, getContext());
        lvYears.setAdapter(adapter);

        lvYears.setOnScrollListener(new ListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

                // State 0 is SCROLL_STATE_IDLE: once scrolling stops, align the first visible row
                // to the top.
                if (i == 0) {
                    if (absListView == null || absListView.getChildAt(0) == null) {
                        return;
                    }
                    smoothScrollToPosition(lvYears,
                            lvYears.getFirstVisiblePosition(), 0);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int
                    visibleItemCount, int totalItemCount) {

                // i is a child index within the visible rows, not an adapter position, which is
                // what setItemZoomFactor expects.
                for (int i = 0; i < visibleItemCount; i++) {
                    try {
                        setItemZoomFactor(i);
                    } catch (Exception e) {
                        break;
                    }
                }
            }
        });

        //Set initial position
        lvYears.setSelection(indexToSetOnStart);

    }

    /**
     * position is a child index of lvYears; the row is scaled equally on both axes.
     */
    private void setItemZoomFactor(int position) {
        View child = lvYears.getChildAt(position);
        if (child == null) {
            return;
        }
        float scaleFactor = 1.5f;

        float childYPos = child.getY();
        float factor = getItemZoomFactorByPosition(childYPos, scaleFactor);
        child.setScaleX(factor);
        child.setScaleY(factor);
    }

    /**
     * Triangular profile that peaks at the middle slot. With a row height of 100: y=100 gives
     * 200/200 = 1, so scale 1.5. y=0 or y=200 gives 0.5, so scale 0.75. y=-100 gives 0.
     */
    private float getItemZoomFactorByPosition(float itemYPos, float zoomScaleFactor) {
        float factor = 0f;
        float currentYPosition = itemYPos + itemMeasuredHeight;
        float viewCenterYPosition = (float) (itemMeasuredHeight * 2);
        if (currentYPosition <= viewCenterYPosition) {
            factor = currentYPosition / viewCenterYPosition;
        } else {
            factor = (1 - (
                    (currentYPosition - viewCenterYPosition) / (viewCenterYPosition)
            ));
        }

        return factor * zoomScaleFactor;
    }

    /**
     * Maps an adapter position to a child index. Example: with the first visible position 10,
     * position 12 is child 2. Rows that are off screen give null.
     */
    public static View getChildAtPosition(final AdapterView view, final int position) {
        final int index = position - view.getFirstVisiblePosition();
        if ((index >= 0) && (index < view.getChildCount())) {
            return view.getChildAt(index);
        } else {
            return null;
        }
    }

    /**
     * When the target row is aligned, or is below the top but the list can scroll no further down,
     * the year is reported. Otherwise a smooth scroll is posted, and when that scroll goes idle
     * the listener calls back here, so the report comes at the end of the snap. new Handler()
     * binds to the calling thread's looper.
     */
    public void smoothScrollToPosition(final AbsListView view, final int position, final int
            offset) {

        View child = getChildAtPosition(view, position);

        // If the item is already aligned at the top (or the list can't scroll any further),
        // report the selected year instead of scrolling
        if (child != null && (child.getTop() == 0 || ((child.getTop() > 0) &&
                !view.canScrollVertically(1)))) {
            if (mCallback != null) {
                mCallback.onYearSelected(getSelectedYear());
            }
            return;
        }

        // Otherwise scroll to the item relative to the listview/gridview
        // Scrolling the AbsListView is done via post handler
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                view.smoothScrollToPositionFromTop(position, offset);
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Row 0 is measured with unspecified specs. Every row inflates the same age_row_item
        // layout, so its height stands for all rows.
        View item = adapter.getView(0, null, lvYears);
        item.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        itemMeasuredHeight = item.getMeasuredHeight();


        if (!isLayoutCompleted) {
            isLayoutCompleted = true;
            // Three rows: one above, the selected middle row, and one below.
            masterLayoutParams.height = itemMeasuredHeight * 3;
            setLayoutParams(masterLayoutParams);
            relLayoutMaster.setLayoutParams(masterLayoutParams);
        }
    }

    public void goOneUp() {
        // The -10 offset leaves the target row slightly above the top; the idle snap then realigns
        // it to offset 0, which is where the year is reported.
        smoothScrollToPosition(lvYears,
                lvYears.getFirstVisiblePosition() - 1 , -10);
    }

    public void goOneDown() {
        smoothScrollToPosition(lvYears,
                lvYears.getFirstVisiblePosition() + 1, -10);
    }

    public String getSelectedYear() {
        // The middle of the three visible rows. Because of the blank ends, this index always falls
        // on a year or on the "----" row.
        return (list.get(lvYears.getFirstVisiblePosition() + 1).getYearText());
    }

    /**
     * Replaces any previous callback; null turns reporting off.
     */
    public void setCallback(VesselYearPickerCallback callback) {
        mCallback = callback;
    }
}

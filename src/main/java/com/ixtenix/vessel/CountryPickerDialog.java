/*
 * Shows a full-screen country picker that lists the SDK's valid countries sorted by name and
 * treats the row in the middle of the list as the selection, like a wheel. After the first layout,
 * blank rows are added at both ends so the first and last countries can reach the middle. While
 * scrolling, each visible row is rescaled by its distance from the centre. When scrolling stops,
 * the list snaps its first visible row to the top and marks the middle row selected. OK saves the
 * selected code, closes the dialog and runs an optional refresh runnable; tapping the app name
 * toggles the UDID hash line.
 */
package com.ixtenix.vessel;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.o7sdk.O7SDK;
import com.ixtenix.o7vessel.R;
import com.ixtenix.vessel.dialogs.VesselNonQueueableDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CountryPickerDialog extends VesselNonQueueableDialog implements android.view.View.OnClickListener {

    public static final String TAG = "CountryPickerDialog";

    private TextView tvSettingsAppName;
    private TextView tvSettingsUdidHash;
    private ImageButton btnCloseSettingsView;
    private CountryItemAdapter adapter;
    private ArrayList<CountryItemModel> list;
    /**
     * Height of one row, measured without constraints from adapter position 0; the zoom
     * calculation uses it as the row height.
     */
    private int itemMeasuredHeight = 0;

    /**
     * Adapter position of the selected row. It starts as the current country's sorted index,
     * shifts by the number of blank rows added at the front, and is recomputed from the middle
     * visible row each time scrolling stops.
     */
    private int mStartupSelectedItem = 0;

    private ListView lvCountries;
    /**
     * Optional and set through setRefreshRunnable; it runs only after OK, never on close or back.
     */
    private Runnable refreshRunnable;

    CountryPickerDialog(@NonNull Context context) {
        super(context, R.style.FullHeightDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Util.setWindowToFullScreen(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dlg_country_picker);

        btnCloseSettingsView = (ImageButton) findViewById(R.id.btnCloseSettingsView);

        tvSettingsAppName = (TextView) findViewById(R.id.tvSettingsAppName);

        TextView tvSettingsAppCopyright = (TextView) findViewById(R.id.tvSettingsAppCopyright);
        tvSettingsUdidHash = (TextView) findViewById(R.id.tvSettingsUdidHash);

        lvCountries = (ListView) findViewById(R.id.lvCountries);

        OutlineableButton btnOk = (OutlineableButton) findViewById(R.id.btnOk);

        TextView tvSettingsTitle = (TextView) findViewById(R.id.tvSettingsTitle);

        tvSettingsAppName.setTypeface(Util.getDefaultFont(getContext()));
        tvSettingsAppCopyright.setTypeface(Util.getDefaultFont(getContext()));
        tvSettingsUdidHash.setTypeface(Util.getDefaultFont(getContext()));
        tvSettingsTitle.setTypeface(Util.getDefaultFont(getContext()));
        btnOk.setTypeface(Util.getDefaultFont(getContext()));

        btnCloseSettingsView.setOnClickListener(this);
        tvSettingsAppName.setOnClickListener(this);

        tvSettingsUdidHash.setText(O7Vessel.getUDIDHash());
        String appName = getContext().getResources().getString(R.string.application_name_string) + " " + O7Vessel.VERSION_NAME;
        tvSettingsAppName.setText(appName);

        final String[] countryCodes = O7SDK.getValidCountryCodes();
        final String[] countryNames = O7SDK.getValidCountryNames();

        Util.setCopyrightTextWithLinksToTextView(getContext(), tvSettingsAppCopyright);

        // The selected code is read before cancel, and the refresh runnable runs after the dialog
        // has been cancelled.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                O7SDK.saveCountryAndSendEvent(getSelectedCountryCode(), getContext());
                cancel();
                if (refreshRunnable != null) {
                    refreshRunnable.run();
                }
                Util.playButtonClickSoundEffect(getContext());
            }
        });

        List<CItemSortable> toSort = new ArrayList<CountryPickerDialog.CItemSortable>();
        // Codes and names are parallel arrays walked by the length of the code array, so the name
        // array must be at least that long.
        for (int i = 0; i < countryCodes.length; i++) {
            toSort.add(new CItemSortable(countryNames[i], countryCodes[i]));
        }

        // Sorted with CItemSortable's name order; an index in this sorted list is what
        // mStartupSelectedItem records.
        Collections.sort(toSort);
        list = new ArrayList<>();
        String countryCode = O7SDK.getCountryCode();
        for (int i = 0; i < toSort.size(); i++) {
            CItemSortable cItem = toSort.get(i);
            CountryItemModel model = new CountryItemModel();
            model.setCountryId(cItem.mCCode);
            model.setCountryName(cItem.mCName);

            // If no code matches, nothing is marked and mStartupSelectedItem stays 0. If several
            // codes match, each is marked selected and the index of the last one is kept.
            if (model.getCountryId().equals(countryCode)) {
                model.setSelected(true);
                mStartupSelectedItem = i;
            }

            list.add(model);
        }
        adapter = new CountryItemAdapter(list, getContext());

        lvCountries.setAdapter(adapter);

        lvCountries.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The first visible row is snapped to the top, then the middle row becomes the
                // selection. markSelectedItem runs at once while the posted scroll is still
                // pending, so it reads positions from before the snap.
                if (scrollState == SCROLL_STATE_IDLE) {
                    if (view != null && view.getChildAt(0) != null) {
                        smoothScrollToPosition(lvCountries, lvCountries.getFirstVisiblePosition(), 0);
                        markSelectedItem();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loops over child indices 0 to visibleItemCount-1; the first exception stops
                // scaling the remaining rows.
                for (int i = 0; i < visibleItemCount; i++) {
                    try {
                        setItemZoomFactor(i);
                    } catch (Exception e) {
                        break;
                    }
                }
            }
        });


        // Measured before any blank rows are added, so position 0 is a real country row.
        View childView = adapter.getView(0, null, lvCountries);
        childView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        itemMeasuredHeight = childView.getMeasuredHeight();

        // Posted so it runs after the list has been laid out and its visible positions are known.
        // Last minus first is one less than the visible row count; for example, rows 0 to 6 give
        // 6. Blank rows alternate between end and front: 6 gives 3 at each end, and 5 gives 3 at
        // the end and 2 at the front. Example: the country at index 10 moves to 13, and
        // setSelection(10) places it three rows below the top, in the middle slot.
        lvCountries.post(new Runnable() {
            @Override
            public void run() {
                int numberVisibleItem = lvCountries.getLastVisiblePosition() - lvCountries.getFirstVisiblePosition();
                for (int i = 0; i < numberVisibleItem; i++) {
                    if (i % 2 == 0) {
                        list.add(new CountryItemModel());
                    } else {
                        list.add(0, new CountryItemModel());
                    }
                }

                adapter.notifyDataSetChanged();

                mStartupSelectedItem += numberVisibleItem / 2;
                lvCountries.setSelection(mStartupSelectedItem - numberVisibleItem / 2);
            }
        });

        RelativeLayout dialogHeaderLayout = (RelativeLayout) findViewById(R.id.dialogHeaderCountryPicker);
        Util.handleNotch(dialogHeaderLayout, tvSettingsTitle);
    }

    /**
     * Returns the code of the first selected row, or the SDK's current code when no row is
     * selected.
     */
    private String getSelectedCountryCode() {
        for (CountryItemModel model : list) {
            if (model.isSelected()) {
                return model.getCountryId();
            }
        }
        return O7SDK.getCountryCode();
    }

    /**
     * The middle row is the first visible position plus half of last minus first; for example,
     * first 20 and last 26 give 23. Every model is cleared first, so only that row stays selected.
     */
    private void markSelectedItem() {
        int numberVisibleItem = lvCountries.getLastVisiblePosition() - lvCountries.getFirstVisiblePosition();
        mStartupSelectedItem = lvCountries.getFirstVisiblePosition() + numberVisibleItem / 2;
        for (CountryItemModel model : list) {
            model.setSelected(false);
        }

        CountryItemModel selected = (CountryItemModel) lvCountries.getItemAtPosition(mStartupSelectedItem);
        selected.setSelected(true);
        adapter.notifyDataSetChanged();
    }

    /**
     * Called on scroll idle with dest 0, which aligns the row's top with the list's top. The
     * scroll is posted to a Handler on the calling thread's looper rather than run inside the
     * scroll-state callback.
     */
    private static void smoothScrollToPosition(final AbsListView view, final int position, final int dest) {
        View child = getChildAtPosition(view, position);
        // There's no need to scroll if child is already at top or view is already scrolled to its end
        if ((child != null) && ((child.getTop() == 0) || ((child.getTop() > 0) && !view.canScrollVertically(1)))) {
            return;
        }

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                view.smoothScrollToPositionFromTop(position, dest);
            }
        });
    }

    /**
     * Turns an adapter position into a child index by subtracting the first visible position; for
     * example, position 25 with first visible 20 gives child 5. Positions off screen give null.
     */
    private static View getChildAtPosition(final AdapterView view, final int position) {
        final int index = position - view.getFirstVisiblePosition();
        if ((index >= 0) && (index < view.getChildCount())) {
            return view.getChildAt(index);
        } else {
            return null;
        }
    }

    /**
     * Takes a child index, not an adapter position, and scales both axes of that child by the zoom
     * factor for its current y.
     */
    private void setItemZoomFactor(int position) {
        View child = lvCountries.getChildAt(position);

        if (child == null)
            return;

        float factor = getItemZoomFactorByPosition(child.getY(), 1);

        child.setScaleX(factor);
        child.setScaleY(factor);
    }

    /**
     * The zoom rises linearly while the row's bottom edge moves down to the list's vertical
     * middle, and falls linearly past it. Example: for a 700 px list with 100 px rows the half
     * height is 350. A row at y 0 has its bottom at 100 and gets about 0.29; a row at y 250
     * reaches 1; a row at y 400 gets 1 - 150/350, about 0.57; a row at y 600 gets 0.
     */
    private float getItemZoomFactorByPosition(float y, float maxFactor) {
        float strongBottom = y + itemMeasuredHeight;
        float strongTop = lvCountries.getHeight() / 2f;

        // Truncated to int only for the comparison; the divisions below use the exact half height.
        int itemTop = (int) strongTop;

        float factor = 1f;

        if (strongBottom <= itemTop) // item bottom is above the middle of the list
            factor = strongBottom / strongTop;
        else
            factor = 1 - (strongBottom - strongTop) / strongTop;

        return factor * maxFactor;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Util.resizeWindowOnStart(getWindow());
    }

    /**
     * Back closes this picker without saving the selection.
     */
    @Override
    public void onBackPressed() {
        cancel();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == btnCloseSettingsView.getId()) {
            cancel();
        }
        // Taps on the app name switch between VISIBLE and GONE; any other state, such as
        // INVISIBLE, becomes GONE.
        if (v.getId() == tvSettingsAppName.getId()) {
            if (tvSettingsUdidHash.getVisibility() == View.GONE) {
                tvSettingsUdidHash.setVisibility(View.VISIBLE);
            } else {
                tvSettingsUdidHash.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Orders by country name with String.compareTo, which compares UTF-16 code units. The order is
     * therefore case-sensitive, with uppercase letters sorting before lowercase, and codes play no
     * part.
     */
    private class CItemSortable implements Comparable<CItemSortable> {
        private String mCName;
        private String mCCode;

        CItemSortable(String cName, String cCode) {
            mCName = cName;
            mCCode = cCode;
        }

        @Override
        public int compareTo(@NonNull CItemSortable citem) {
            String cName = citem.mCName;
            return mCName.compareTo(cName);
        }
    }

    public void setRefreshRunnable(Runnable refreshRunnable) {
        this.refreshRunnable = refreshRunnable;
    }
}

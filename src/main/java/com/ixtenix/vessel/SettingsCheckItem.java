/*
 * Implements a settings row that inflates its own layout into this LinearLayout and shows a title,
 * an optional subtitle and an image button used as a toggle. The title and subtitle come from
 * custom XML attributes, which each attribute-taking constructor reads before initControl applies
 * them. Tapping either the row or the toggle flips a boolean, swaps the toggle image and then
 * notifies any registered callback. setOptionChecked and setOptionUnchecked change the state and
 * image without notifying the callback.
 */
package com.ixtenix.vessel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtenix.o7vessel.R;

/**
 * SettingsCheckItem
 */

public class SettingsCheckItem  extends LinearLayout implements View.OnClickListener {

    /**
     * Receives the new state after each user toggle, but not after programmatic changes.
     */
    public interface SettingsCheckItemCallback {
        void onCheckedChanged(boolean isChecked);
    }
    private SettingsCheckItemCallback mCallback;

    TextView txbSettingsCheckItemTitle;
    TextView txbSettingsCheckItemSubtitle;
    ImageButton mChkBox;

    /**
     * Starts false, and the toggle image is set only when one of the setters runs, so until then
     * the image is whatever the layout defines.
     */
    private boolean mChkBoxChecked;

    String settingsTitle;
    String settingsSubtitle;

    public SettingsCheckItem(Context context) {
        super(context);
        initControl(context);
    }

    public SettingsCheckItem (Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // Attributes are read before initControl because it sets the texts from these fields; an
        // absent attribute leaves its field null.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SettingsCheckItem);
        settingsTitle = ta.getString(R.styleable.SettingsCheckItem_settingsTitle);
        settingsSubtitle = ta.getString(R.styleable.SettingsCheckItem_settingsSubtitle);
        ta.recycle();

        initControl(context);
    }

    public SettingsCheckItem (Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SettingsCheckItem);
        settingsTitle = ta.getString(R.styleable.SettingsCheckItem_settingsTitle);
        settingsSubtitle = ta.getString(R.styleable.SettingsCheckItem_settingsSubtitle);
        ta.recycle();

        initControl(context);
    }

    @SuppressLint("NewApi")
    public SettingsCheckItem (Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SettingsCheckItem);
        settingsTitle = ta.getString(R.styleable.SettingsCheckItem_settingsTitle);
        settingsSubtitle = ta.getString(R.styleable.SettingsCheckItem_settingsSubtitle);
        ta.recycle();

        initControl(context);
    }

    private void initControl(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater nothing is inflated, and none of the child views or listeners are
        // set up.
        if(layoutInflater == null){
            return;
        }

        layoutInflater.inflate(R.layout.settings_check_item, this);

        mChkBox = (ImageButton)findViewById(R.id.imbCheckBox);
        mChkBox.setOnClickListener(this);
        // The same listener is set on the toggle and on the whole row, so a tap on either one
        // toggles the option.
        setOnClickListener(this);

        txbSettingsCheckItemTitle = (TextView) findViewById(R.id.txbSettingsCheckItemTitle);
        txbSettingsCheckItemSubtitle = (TextView)findViewById(R.id.txbSettingsCheckItemSubtitle);

        txbSettingsCheckItemTitle.setTypeface(Util.getDefaultFont(getContext()));
        txbSettingsCheckItemSubtitle.setTypeface(Util.getDefaultFont(getContext()));

        txbSettingsCheckItemTitle.setText(settingsTitle);
        // A null or empty subtitle hides its view instead of leaving a blank line.
        if(settingsSubtitle != null && !settingsSubtitle.isEmpty())
            txbSettingsCheckItemSubtitle.setText(settingsSubtitle);
        else
            txbSettingsCheckItemSubtitle.setVisibility(GONE);
    }

    public void setSettingsCallback(SettingsCheckItemCallback callback) {
        mCallback = callback;
    }


    @Override
    public void onClick(View view) {
        if(view.getId() == getId() || mChkBox.getId() == view.getId())
            toggleOptionChecked();
    }

    /**
     * The state changes before the callback runs, so a callback that calls isOptionChecked sees
     * the new value. For example, an unchecked row becomes checked and the callback receives true.
     */
    private void toggleOptionChecked() {
        if (isOptionChecked()) {
            setOptionUnchecked();
            if(mCallback != null)
                mCallback.onCheckedChanged(false);
        } else
            {
                setOptionChecked();
                if(mCallback != null)
                    mCallback.onCheckedChanged(true);

            }
    }

    public boolean isOptionChecked() {
        return mChkBoxChecked;
    }

    public void setOptionChecked() {
        mChkBoxChecked = true;
        mChkBox.setImageResource(R.drawable.vessel_toggle_on);
    }

    public void setOptionUnchecked() {
        mChkBoxChecked = false;
        mChkBox.setImageResource(R.drawable.vessel_toggle_off);
    }
}

/*
 * Provides a compound consent toggle for one provider: a LinearLayout that inflates an image
 * button and a text label. It holds a checked flag, a title and a provider id. Clicks on the image
 * or on the whole control toggle the flag. Each setter updates the image and then runs an optional
 * change callback, and getJsonObjectForCheckbox turns the three values into JSON for the caller.
 */
package com.ixtenix.vessel;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtenix.o7vessel.R;

import org.json.JSONException;
import org.json.JSONObject;

public class GdprCheckbox extends LinearLayout implements View.OnClickListener {

	/**
	 * Drives isOptionChecked and the JSON. The shown image changes only through setOptionChecked
	 * and setOptionUnchecked.
	 */
	private boolean mCheckboxChecked;
	private String mCheckboxTitle;
	private ImageButton mChkBox;
	private TextView mTextBox;
	/**
	 * Written under "id". If still null, JSONObject.put drops that key from the object.
	 */
	private String providerId;
	
	/**
	 * Runs after every set call, even when the state did not change, for example when checking an
	 * already-checked box.
	 */
	private Runnable onCheckboxChanged;

	
	/**
	 * Title and checked state are left unset here and come only from the setters.
	 */
	public GdprCheckbox(Context context) {
		super(context);
		initControl(context);
	}

	
	public GdprCheckbox(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.GdprCheckbox);

		mCheckboxTitle = a.getString(R.styleable.GdprCheckbox_checkboxTitle);

		mCheckboxChecked = a.getBoolean(
				R.styleable.GdprCheckbox_checkboxChecked, false);

		// TypedArray always needs to be recycled.
		a.recycle();

		initControl(context);
	}

	public GdprCheckbox(Context context, @Nullable AttributeSet attrs,
						int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.GdprCheckbox);

		mCheckboxTitle = a.getString(R.styleable.GdprCheckbox_checkboxTitle);

		mCheckboxChecked = a.getBoolean(
				R.styleable.GdprCheckbox_checkboxChecked, false);

		// TypedArray always needs to be recycled.
		a.recycle();

		initControl(context);
	}

	@RequiresApi(
			api = 21)
	public GdprCheckbox(Context context, AttributeSet attrs, int defStyle,
			int styleRes) {
		super(context, attrs, defStyle, styleRes);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.GdprCheckbox);

		mCheckboxTitle = a.getString(R.styleable.GdprCheckbox_checkboxTitle);

		mCheckboxChecked = a.getBoolean(
				R.styleable.GdprCheckbox_checkboxChecked, false);

		// TypedArray always needs to be recycled.
		a.recycle();

		initControl(context);
	}




	/**
	 * Inflates with this view as the root, so chkBox and textBox become children found by
	 * findViewById. It must run before any setter, because the setters use mChkBox and mTextBox.
	 */
	private void initControl(Context context) {
		LayoutInflater inflater = (LayoutInflater) 
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.gdpr_checkbox, this );

		mChkBox = findViewById(R.id.chkBox);
		mChkBox.setOnClickListener(this);
		
		mTextBox = findViewById(R.id.textBox);
		mTextBox.setTypeface(Util.getDefaultFont(getContext()));

		// clicks on the whole control toggle the checkbox too
		setOnClickListener(this);
	}



	@Override
	public void onClick(View view) {
		// The control and its image button share this listener, so a click on either toggles the
		// state once.
		if (view.getId() == getId() || mChkBox.getId() == view.getId()) {
			toggleOptionChecked();
		}
	}



	private void toggleOptionChecked() {
		if (isOptionChecked()) {
			setOptionUnchecked();
		} else {
			setOptionChecked();
		}
	}
	
	public boolean isOptionChecked() {
		return mCheckboxChecked;
	}

	public void setOptionChecked() {
		this.mCheckboxChecked = true;
		mChkBox.setImageResource(R.drawable.vessel_checkmark);
		
		if (onCheckboxChanged != null) {
			onCheckboxChanged.run();
		}
	}

	public void setOptionUnchecked() {
		this.mCheckboxChecked = false;
		
		// Unchecked is shown by swapping the checkmark for a transparent image.
		mChkBox.setImageResource(android.R.color.transparent);
		
		if (onCheckboxChanged != null) {
			onCheckboxChanged.run();
		}
	}

	public void setTitleText(String title) {
		mCheckboxTitle = title;
		mTextBox.setText(title);
	}



	public void setProviderId(String idFromJson) {
		providerId = idFromJson;
	}



	/**
	 * Builds a new object on each call with the keys displayName, consentProvided and id.
	 */
	public JSONObject getJsonObjectForCheckbox() {
		JSONObject obj = new JSONObject();

		try {
			obj.put("displayName", mCheckboxTitle);
			obj.put("consentProvided", mCheckboxChecked);
			obj.put("id", providerId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return obj;
	}

	/**
	 * Holds only one callback; a later call replaces it, and null turns notification off.
	 */
	public void setRunnableForCheckboxChanged(Runnable onCheckboxChanged) {
		this.onCheckboxChanged = onCheckboxChanged;
	}
}

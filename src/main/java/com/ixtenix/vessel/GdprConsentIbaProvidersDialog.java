/*
 * Shows a full-screen dialog with one GdprCheckbox per ad provider, two per table row, built from
 * the SDK's JSON provider list. A shared change callback keeps Select all and Deselect all enabled
 * only when they would change something. Submit writes the checkbox JSON back to the SDK and sends
 * a "preferences-decision" event listing allowed and forbidden provider ids plus the advertising
 * id. It then closes the dialog and reports that the initial views are done. setMode and
 * enableCloseButton must be called before onCreate, which reads them to pick the provider list,
 * the wording and the close button visibility.
 */
package com.ixtenix.vessel;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ixtenix.funnetworks.util.AdvertisingIdUtils;
import com.ixtenix.o7sdk.O7SDK;
import com.ixtenix.o7vessel.R;
import com.ixtenix.vessel.dialogs.VesselNonQueueableDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GdprConsentIbaProvidersDialog extends VesselNonQueueableDialog
		implements View.OnClickListener {

	/**
	 * The only store of checkbox state. Every loop walks its rows, then the cells in each row.
	 */
	private TableLayout tblIbaProviders;

	private Button btnSelectAll;
	private Button btnDeselectAll;
	private Button btnSubmit;
	private ImageButton btnCloseIbaProvidersView;

	/**
	 * Built in onCreate before initCheckboxes, so every box gets a non-null callback.
	 */
	private Runnable onAnyCheckboxChanged = null;

	// 1 = initial (complete) mode, 2 = from settings
	private int mMode = 1;
	
	/**
	 * Also selects provider list variant 2, the settings wording and the "settings" event label.
	 */
	private boolean mEnableCloseButton;
	
	GdprConsentIbaProvidersDialog(@NonNull Context context) {
		super(context, R.style.FullHeightDialog);
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	public void enableCloseButton() {
		mEnableCloseButton = true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Util.setWindowToFullScreen(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_gdpr_iba_providers_screen);

		TextView providersViewTitle = findViewById(
				R.id.txbGdprProvidersScreenTitle);
		TextView providersViewExplanation = findViewById(
				R.id.txbGdprProvidersScreenExplanation);

		tblIbaProviders = findViewById(R.id.tblIbaProviders);

		btnSelectAll = findViewById(R.id.btnSelectAll);
		btnDeselectAll = findViewById(R.id.btnDeselectAll);
		btnSubmit = findViewById(R.id.btnSubmit);
		btnCloseIbaProvidersView = findViewById(R.id.btnCloseIbaProvidersView);

		btnSelectAll.setOnClickListener(this);
		btnDeselectAll.setOnClickListener(this);
		btnSubmit.setOnClickListener(this);

		providersViewTitle.setTypeface(Util.getDefaultFont(getContext()));
		providersViewExplanation.setTypeface(Util.getDefaultFont(getContext()));
		providersViewExplanation.setMovementMethod(
				LinkMovementMethod.getInstance());
		providersViewExplanation.setLinksClickable(true);

		btnSelectAll.setTypeface(Util.getDefaultFont(getContext()));
		btnDeselectAll.setTypeface(Util.getDefaultFont(getContext()));
		btnSubmit.setTypeface(Util.getDefaultFont(getContext()));

		// Posts to the current activity's UI thread, so the button state is recomputed after each
		// checkbox change, including those made by initCheckboxes.
		onAnyCheckboxChanged = new Runnable() {
			@Override
			public void run() {
				ActivityTracker.getInstance().getCurrentRunningActivity()
						.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								enableOrDisableSelectButtons();
							}
						});
			}
		};

		initCheckboxes();
		// Sets the button state right away instead of waiting for the posted updates; with no
		// boxes at all, both buttons end up disabled.
		enableOrDisableSelectButtons();

		if (mEnableCloseButton) {
			btnCloseIbaProvidersView.setVisibility(View.VISIBLE);
		}
		// Visibility is only ever turned on, but the listener is attached in every case.
		btnCloseIbaProvidersView.setOnClickListener(this);

		String beforeSpannableString = getContext().getResources()
				.getString(R.string.select_third_party_partners);
		final String spannableString = getContext().getResources()
				.getString(R.string.select_third_party_partners_privacy_link);
		final String afterSpannableString = getContext().getResources()
				.getString(
						R.string.select_third_party_partners_manage_prefs_below);

		// The settings wording is used only when mode 2 and the close button are both set.
		if (mMode == 2 && mEnableCloseButton) {
			beforeSpannableString = getContext().getResources()
					.getString(R.string.select_third_party_partners_from_settings);
		}
		
		String textForExplanationTextView = beforeSpannableString
				+ " " + spannableString + " " + afterSpannableString;
		
		// Example: a 10-character lead and a 14-character link give a span from index 11 to 25
		// (end exclusive). That covers exactly the link and neither space.
		SpannableString ss = new SpannableString(textForExplanationTextView);
		// A tap records a privacy-policy-click event, then opens the privacy URL.
		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(@NonNull View widget) {
				O7SDK.addEvent("privacy-policy-click", "app-features", null,
						null, null, null, null, null, null, false);

				Util.navigateToUrl(getContext(), O7SDK.getPrivacyURL(false));
			}
		};

		// The link starts after the space that follows the lead sentence.
		ss.setSpan(clickableSpan, beforeSpannableString.length() + 1,
				beforeSpannableString.length() + 1
				+ spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		providersViewExplanation.setText(ss);
	}




	@Override
	protected void onStart() {
		super.onStart();
		Util.resizeWindowOnStart(getWindow());
	}

	@Override
	public void onClick(View view) {
		// Each button is checked separately; the close button plays no click sound.
		if (view.getId() == btnSelectAll.getId()) {
			selectAll();
			Util.playButtonClickSoundEffect(getContext());
		}

		if (view.getId() == btnDeselectAll.getId()) {
			deselectAll();
			Util.playButtonClickSoundEffect(getContext());
		}

		if (view.getId() == btnSubmit.getId()) {
			submit();
			Util.playButtonClickSoundEffect(getContext());
		}
		
		if (view.getId() == btnCloseIbaProvidersView.getId()) {
			cancel();
		}
	}

	/**
	 * Each setOptionChecked fires the callback, so one button update is posted per box.
	 */
	private void selectAll() {
		for (int i = 0; i < tblIbaProviders.getChildCount(); i++) {
			TableRow row = (TableRow) tblIbaProviders.getChildAt(i);

			if (row != null) {
				for (int j = 0; j < row.getChildCount(); j++) {
					GdprCheckbox tableItem = (GdprCheckbox) row.getChildAt(j);
					if (tableItem != null) {
						tableItem.setOptionChecked();
					}
				}
			}
		}
	}

	private void deselectAll() {
		for (int i = 0; i < tblIbaProviders.getChildCount(); i++) {
			TableRow row = (TableRow) tblIbaProviders.getChildAt(i);

			if (row != null) {
				for (int j = 0; j < row.getChildCount(); j++) {
					GdprCheckbox tableItem = (GdprCheckbox) row.getChildAt(j);
					if (tableItem != null) {
						tableItem.setOptionUnchecked();
					}
				}
			}
		}
	}

	/**
	 * The array keeps every box's JSON in table order, and the map records id to checked.
	 * Duplicate ids collapse, and the last box wins. A box with no id makes getString throw; it is
	 * logged and left out of the map but stays in the array.
	 */
	private void submit() {
		JSONArray ibaProviders = new JSONArray();
		Map<String, Boolean> ibaProvidersDecision = new HashMap<>();

		for (int i = 0; i < tblIbaProviders.getChildCount(); i++) {
			TableRow row = (TableRow) tblIbaProviders.getChildAt(i);

			if (row != null) {
				for (int j = 0; j < row.getChildCount(); j++) {
					GdprCheckbox tableItem = (GdprCheckbox) row.getChildAt(j);
					if (tableItem != null) {
						ibaProviders.put(tableItem.getJsonObjectForCheckbox());

						try {
							ibaProvidersDecision.put(tableItem.getJsonObjectForCheckbox().getString("id"), 
									tableItem.isOptionChecked());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		O7SDK.setGdprConsentProviders(ibaProviders.toString());
		
		//"AuthorizedAdProv","ForbiddenAdProv","advertisingId"
		JSONObject dataConsentProtectionDetails = new JSONObject();
		
		try {
			dataConsentProtectionDetails.put("AuthorizedAdProv", new JSONArray());
			dataConsentProtectionDetails.put("ForbiddenAdProv", new JSONArray());
			dataConsentProtectionDetails.put("advertisingId", AdvertisingIdUtils.getAdvertisingId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// HashMap order decides the id order inside each array. Example: box a checked and box b
		// unchecked give AuthorizedAdProv ["a"] and ForbiddenAdProv ["b"].
		for (String id : ibaProvidersDecision.keySet()) {
			try {
				dataConsentProtectionDetails
						.getJSONArray(ibaProvidersDecision.get(id) ?
								"AuthorizedAdProv" : "ForbiddenAdProv").put(id);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		String ibaProvidersDecisionString = dataConsentProtectionDetails.toString();
		
		//preferences-decision
		O7SDK.addAndSendEvent("preferences-decision", 
				"data-protection",
				mMode == 2 ? "manual" : "auto", 
				mEnableCloseButton ? "settings" :
					(mMode == 2 ? "updated" : "initial"), null, null, null, null, ibaProvidersDecisionString, false);

		cancel();
		
		O7Vessel.allInitialViewsCompletedWork();
	}

	/**
	 * A width of 0 with weight 1 splits each row evenly between its two cells.
	 */
	private TableRow.LayoutParams getLayoutParamsForCheckbox() {
		TableRow.LayoutParams params =
				new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
						TableRow.LayoutParams.WRAP_CONTENT);
		params.weight = 1.0f;
		params.width = 0;

		return params;
	}

	/**
	 * Appends to the last row until that row holds two boxes. The first box creates a row that is
	 * added because it has no parent, the second reuses that row, and the third starts a new row
	 * flagged by shouldAddNewRow.
	 */
	private void addCheckboxToTable(String title, boolean checked,
			String providerId) {
		boolean shouldAddNewRow = false;
		TableRow row = null;
		int childCount = tblIbaProviders.getChildCount();
		if (childCount == 0) {
			row = new TableRow(getContext());
			TableRow.LayoutParams paramsForRow =
					new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
							TableRow.LayoutParams.WRAP_CONTENT);
			row.setLayoutParams(paramsForRow);

		} else {
			row = (TableRow) tblIbaProviders.getChildAt(childCount - 1);
		}

		// two checkboxes per row
		if (row.getChildCount() >= 2) {
			row = new TableRow(getContext());
			TableRow.LayoutParams paramsForRow =
					new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
							TableRow.LayoutParams.WRAP_CONTENT);
			row.setLayoutParams(paramsForRow);

			shouldAddNewRow = true;
		}

		GdprCheckbox checkbox = new GdprCheckbox(getContext());
		checkbox.setLayoutParams(getLayoutParamsForCheckbox());
		checkbox.setTitleText(title);
		checkbox.setProviderId(providerId);
		checkbox.setRunnableForCheckboxChanged(onAnyCheckboxChanged);

		// Fires the change callback, which posts a button-state update.
		if (checked) {
			checkbox.setOptionChecked();
		}

		row.addView(checkbox);

		// add the row after the checkbox is added to it
		if (shouldAddNewRow || row.getParent() == null) {
			tblIbaProviders.addView(row,
					new TableLayout.LayoutParams(
							TableLayout.LayoutParams.MATCH_PARENT,
							TableLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * Asks for list variant 2 when the close button is enabled, else variant 1. A malformed entry
	 * ends the loop there, keeping the boxes added before it.
	 */
	private void initCheckboxes() {
		String ibaProvidersString = O7SDK.getGdprConsentProviders(mEnableCloseButton ? 
				2 :
					1);

		try {
			JSONArray providersArray = new JSONArray(ibaProvidersString);

			for (int i = 0; i < providersArray.length(); i++) {
				JSONObject providerObj = providersArray.getJSONObject(i);
				String title = providerObj.getString("displayName");
				boolean checked = providerObj.getBoolean("consentProvided");
				String id = providerObj.getString("id");

				addCheckboxToTable(title, checked, id);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Deselect all is enabled if at least one box is checked, and Select all if at least one is
	 * unchecked.
	 */
	private void enableOrDisableSelectButtons() {
		boolean hasEnabled = false;
		boolean hasDisabled = false;

		for (int i = 0; i < tblIbaProviders.getChildCount(); i++) {
			TableRow row = (TableRow) tblIbaProviders.getChildAt(i);

			if (row != null) {
				for (int j = 0; j < row.getChildCount(); j++) {
					GdprCheckbox tableItem = (GdprCheckbox) row.getChildAt(j);
					if (tableItem != null) {
						if (tableItem.isOptionChecked()) {
							hasEnabled = true;
						} else {
							hasDisabled = true;
						}
					}
				}
			}
		}

		if (hasEnabled) {
			btnDeselectAll.setEnabled(true);
		} else {
			btnDeselectAll.setEnabled(false);
		}

		if (hasDisabled) {
			btnSelectAll.setEnabled(true);
		} else {
			btnSelectAll.setEnabled(false);
		}
	}

	@Override
	public void onBackPressed() {
		// back press is ignored
		return;
	}
}

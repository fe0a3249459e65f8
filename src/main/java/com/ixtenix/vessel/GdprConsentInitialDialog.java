/*
 * Shows the full-screen first consent screen for interest-based advertising, in a mode the caller
 * sets through setMode before the dialog is created. Tapping the link inside the explanation text
 * opens the IBA providers dialog, sends two analytics events and then cancels this dialog. Yes and
 * No instead write one consent value into every provider record from O7SDK, send a
 * consent-decision event listing those providers, report that the initial views are done, and
 * cancel. Back presses are ignored, so these are the ways the dialog closes. Mode 1 is reported as
 * "initial" and any other mode as "updated".
 */
package com.ixtenix.vessel;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixtenix.funnetworks.util.AdvertisingIdUtils;
import com.ixtenix.o7sdk.O7SDK;
import com.ixtenix.o7vessel.R;
import com.ixtenix.vessel.dialogs.VesselDialogQueue;
import com.ixtenix.vessel.dialogs.VesselNonQueueableDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GdprConsentInitialDialog extends VesselNonQueueableDialog
        implements View.OnClickListener {

    /**
     * Read in onCreate and in the click handlers, so it must be set before the dialog is shown. A
     * value of 2 swaps the explanation text, and the value is passed on to the providers dialog
     * and to O7SDK.getGdprConsentProviders.
     */
    private int mMode = 1;
    private Button btnNo;
    private Button btnYes;

    /**
     * Guards the link against repeated taps, so each dialog instance creates at most one providers
     * dialog and sends one pair of events.
     */
    private boolean gdprLinkClicked = false;

    GdprConsentInitialDialog(@NonNull Context context) {
        super(context, R.style.FullHeightDialog);
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Util.setWindowToFullScreen(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_gdpr_initial_screen);

        TextView title = findViewById(R.id.txbGdprFirstScreenTitle);
        TextView explanation = findViewById(R.id.txbGdprFirstScreenExplanation);
        TextView privacy = findViewById(R.id.txvPrivacyPolicy);

        title.setTypeface(Util.getDefaultFont(getContext()));
        explanation.setTypeface(Util.getDefaultFont(getContext()));
        privacy.setTypeface(Util.getDefaultFont(getContext()));

        // The movement method lets the ClickableSpan set below receive taps; without it the link
        // text would render but do nothing.
        explanation.setMovementMethod(LinkMovementMethod.getInstance());
        explanation.setLinksClickable(true);

        privacy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                O7SDK.addEvent("privacy-policy-click", "app-features", null, null, null, null, null, null, null, false);
                Util.navigateToUrl(getContext(), O7SDK.getPrivacyURL(false));
            }
        });

        String beforeLinkText = getContext().getResources().getString(R.string.gdpr_explanation_text);
        String linkText = getContext().getResources().getString(R.string.gdpr_explanation_text_link);
        String afterLinkText = getContext().getResources().getString(R.string.turn_off_iba_at_any_time);
        // Only the text before the link changes with the mode; the link text and the closing
        // sentence stay the same.
        if (mMode == 2) {
            beforeLinkText = getContext().getResources().getString(R.string.gdpr_explanation_text_new_partners);
        }
        // The span offsets below depend on this exact order: lead text, one space, link text, two
        // newlines, closing text.
        SpannableString spanable = new SpannableString(beforeLinkText + " " + linkText + "\n\n" + afterLinkText);

        ClickableSpan click = new ClickableSpan() {

            @Override
            public void onClick(View view) {
                if (gdprLinkClicked) {
                    return;
                }
                gdprLinkClicked = true;

                GdprConsentIbaProvidersDialog providersDialog =
                        new GdprConsentIbaProvidersDialog(getContext());
                providersDialog.setMode(mMode);

                O7SDK.addAndSendEvent("preferences-question", "data-protection", "auto", mMode == 1 ? "initial" : "updated", null, null, null, null, null, false);
                O7SDK.addAndSendEvent("consent-decision", "data-protection", "auto", mMode == 1 ? "initial" : "updated", null, null, "preferences", null, null, false);

                VesselDialogQueue.getInstance().addToQueueOrShow(providersDialog);

                // The cancel is posted 50 ms later and then run on the UI thread of the activity
                // that ActivityTracker reports as current, so it happens after the providers
                // dialog has been handed to the queue.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        ActivityTracker.getInstance().getCurrentRunningActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cancel();
                            }
                        });
                    }
                }, 50);
            }

        };
        // The link starts after the space that follows the text before it.
        int linkTextIndex = beforeLinkText.length() + 1;
        // With a 10-character lead text and an 8-character link, the span covers indices 11 to 18
        // (19 is exclusive), so neither the space nor the newlines are clickable.
        spanable.setSpan(
                click, linkTextIndex, linkTextIndex + linkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        explanation.setText(spanable);

        btnNo = findViewById(R.id.btnNo);
        btnYes = findViewById(R.id.btnYes);

        btnNo.setOnClickListener(this);
        btnYes.setOnClickListener(this);

        btnNo.setTypeface(Util.getDefaultFont(getContext()));
        btnYes.setTypeface(Util.getDefaultFont(getContext()));
    }

    @Override
    protected void onStart() {
        super.onStart();
        Util.resizeWindowOnStart(getWindow());
    }

    @Override
    public void onBackPressed() {
        // no action
    }

    @Override
    public void onClick(View v) {
        // The two checks are independent, but the buttons have different ids, so at most one
        // branch runs per click.
        if (v.getId() == btnNo.getId()) {
            setAllToYesOrNo(false);
            Util.playButtonClickSoundEffect(getContext());
        }
        if (v.getId() == btnYes.getId()) {
            setAllToYesOrNo(true);
            Util.playButtonClickSoundEffect(getContext());
        }
    }

    /**
     * Loads the provider list for the current mode as a JSON array of objects, marks each one with
     * the given consent, and saves the whole array back. It then sends a consent-decision event
     * carrying the provider ids and the advertising id, reports completion and cancels the dialog.
     */
    private void setAllToYesOrNo(boolean result) {
        List<String> providerIds = new ArrayList<>();
        // If parsing fails, or an object has no "id", the exception is printed and the stored
        // providers are not updated. The event below then lists only the ids collected before the
        // failure.
        String providersJson = O7SDK.getGdprConsentProviders(mMode);
        try {
            JSONArray arr = new JSONArray(providersJson);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                obj.put("consentProvided", result);
                providerIds.add(obj.getString("id"));
            }
            O7SDK.setGdprConsentProviders(arr.toString());
        } catch (JSONException je) {
            je.printStackTrace();
        }

        // Both arrays are always present; only the one matching the answer is filled. For example,
        // after No, ForbiddenAdProv holds every provider id and AuthorizedAdProv stays empty.
        JSONObject eventValue = new JSONObject();
        try {
            eventValue.put("AuthorizedAdProv", new JSONArray());
            eventValue.put("ForbiddenAdProv", new JSONArray());
            eventValue.put("advertisingId", AdvertisingIdUtils.getAdvertisingId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for (String providerId : providerIds) {
            try {
                eventValue.getJSONArray(result ? "AuthorizedAdProv" : "ForbiddenAdProv").put(providerId);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }

        O7SDK.addAndSendEvent(
                "consent-decision",
                "data-protection",
                "auto",
                mMode == 1 ? "initial" : "updated",
                null,
                null,
                result ? "accept" : "decline",
                null,
                eventValue.toString(),
                false);

        // Completion is reported here for the Yes/No path only; the link path leaves that to the
        // providers dialog it opens.
        O7Vessel.allInitialViewsCompletedWork();
        GdprConsentInitialDialog.this.cancel();
    }
}

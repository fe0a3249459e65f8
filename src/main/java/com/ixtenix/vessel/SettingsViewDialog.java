/*
 * Builds and runs the full-screen settings dialog. onCreate looks up every view, applies the
 * default font, fills in the texts, wires toggles and buttons, and hides sections based on
 * consent, age-gate and sign-in state. Toggle changes take effect at once: music and sound flags
 * go to the shared "prefs" store, and the ad-tracking flag and push subscription go to O7SDK. Push
 * results come back as bus events -900 and -901, which onEvent turns into the push toggle's
 * checked state, and the dialog listens for them only between onStart and onStop. Other code reads
 * the music and sound flags statically through getMusicEnabled and getSfxEnabled.
 */
package com.ixtenix.vessel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.consent.ConsentFromSceneType;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.o7sdk.O7SDK;
import com.ixtenix.o7vessel.R;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.vessel.dialogs.VesselDialogQueue;
import com.ixtenix.vessel.dialogs.VesselNonQueueableDialog;

/**
 * The fixed buttons route their clicks through the shared onClick below, and the other buttons get
 * inline listeners; push results arrive through onEvent.
 */
public class SettingsViewDialog extends VesselNonQueueableDialog implements View.OnClickListener, EventListener {

    private ImageButton btnCloseSettingsView;
    private Button btnContact;
    private Button btnPrivacyAndLegal;
    private Button btnShowConsentTool;
    private TextView tvSettingsAppName;
    private TextView tvSettingsUdidHash;
    private TextView txbGoogleSignInText;

    /**
     * Kept as a field because onEvent and the push callback change its checked state long after
     * onCreate returns.
     */
    private SettingsCheckItem settingsItemPushNotifications;

    SettingsViewDialog(@NonNull Context context) {
        super(context, R.style.FullHeightDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The running activity is captured once here and reused by the click and toggle callbacks
        // below for online checks, dialogs and push calls, even when those fire later.
        final Activity activity = ActivityTracker.getInstance().getCurrentRunningActivity();
        // Must run before super.onCreate and setContentView, because the no-title window feature
        // can only be requested before content is added; otherwise the helper just logs the
        // failure.
        Util.setWindowToFullScreen(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_settings_view);

        LinearLayout btnGoogleSignIn = (LinearLayout) findViewById(R.id.btnGoogleSignIn);
        btnCloseSettingsView = (ImageButton) findViewById(R.id.btnCloseSettingsView);
        tvSettingsAppName = (TextView) findViewById(R.id.tvSettingsAppName);
        TextView tvSettingsAppCopyright = (TextView) findViewById(R.id.tvSettingsAppCopyright);
        tvSettingsUdidHash = (TextView) findViewById(R.id.tvSettingsUdidHash);
        TextView tvSettingsTitle = (TextView)findViewById(R.id.tvSettingsTitle);

        SettingsCheckItem SettingsItemMusic = (SettingsCheckItem) findViewById(R.id.settingsItemMusic);
        SettingsCheckItem SettingsItemSFX = (SettingsCheckItem) findViewById(R.id.settingsItemSFX);
        SettingsCheckItem SettingsItemIBA = (SettingsCheckItem) findViewById(R.id.settingsItemIBA);
        settingsItemPushNotifications = (SettingsCheckItem) findViewById(R.id.settingsItemPushNotifications);

        txbGoogleSignInText = ((TextView) findViewById(R.id.txbGoogleSignInText));
        TextView txbGoogleConnectTitleText = ((TextView) findViewById(R.id.txbGoogleConnectTitleText));
        TextView txbGoogleConnectSubtitleText = ((TextView) findViewById(R.id.txbGoogleConnectSubtitleText));
        LinearLayout llGoogleSignIn = (LinearLayout)findViewById(R.id.llGoogleSignIn);

        btnPrivacyAndLegal = (Button) findViewById(R.id.btnPrivacyAndLegal);
        btnContact = (Button) findViewById(R.id.btnContact);
        btnShowConsentTool = (Button) findViewById(R.id.btnShowConsentTool);
        Button btnUniversalDialogShow = (Button) findViewById(R.id.btnUniversalDialogShow);
        Button btnOpenFacebook = (Button) findViewById(R.id.btnOpenFacebook);
        Button btnShowWebsite = (Button) findViewById(R.id.btnShowWebsite);

        // getDefaultFont builds a typeface from assets on each call and returns null when the font
        // string resource is empty.
        tvSettingsAppName.setTypeface(Util.getDefaultFont(getContext()));
        tvSettingsAppCopyright.setTypeface(Util.getDefaultFont(getContext()));
        tvSettingsUdidHash.setTypeface(Util.getDefaultFont(getContext()));
        tvSettingsTitle.setTypeface(Util.getDefaultFont(getContext()));
        txbGoogleSignInText.setTypeface(Util.getDefaultFont(getContext()));
        txbGoogleConnectTitleText.setTypeface(Util.getDefaultFont(getContext()));
        txbGoogleConnectSubtitleText.setTypeface(Util.getDefaultFont(getContext()));
        btnPrivacyAndLegal.setTypeface(Util.getDefaultFont(getContext()));
        btnContact.setTypeface(Util.getDefaultFont(getContext()));
        btnShowConsentTool.setTypeface(Util.getDefaultFont(getContext()));
        btnUniversalDialogShow.setTypeface(Util.getDefaultFont(getContext()));
        btnOpenFacebook.setTypeface(Util.getDefaultFont(getContext()));
        btnShowWebsite.setTypeface(Util.getDefaultFont(getContext()));

        btnCloseSettingsView.setOnClickListener(this);
        tvSettingsAppName.setOnClickListener(this);

        // Tapping the app name shows or hides this hash, see onClick.
        tvSettingsUdidHash.setText(O7Vessel.getUDIDHash());
        String appName = getContext().getResources().getString(R.string.application_name_string) + " " + O7Vessel.VERSION_NAME;
        tvSettingsAppName.setText(appName);

        btnPrivacyAndLegal.setOnClickListener(this);
        btnContact.setOnClickListener(this);
        btnShowWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.ixtenix.vessel.Util.navigateToUrl(getContext(), "https://studio.example/");
            }
        });

        // With a remembered sign-in, the row only shows the signed-in text and gets no listener,
        // so tapping it does nothing. Otherwise a tap checks connectivity first and shows the
        // no-connection dialog instead of signing in when offline.
        if (GameCenterHelper.getRememberedSignInStatus()) {
            txbGoogleSignInText.setText(getContext().getResources().getText(R.string.google_signed_in_text));
        } else {
            btnGoogleSignIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!com.ixtenix.funnetworks.util.Util.isOnline(activity)) {
                        VesselDialogQueue.getInstance().addToQueueOrShow(new NoInternetConnectionDialog(activity));
                    } else {
                        signInSignOutClicked();
                    }
                    com.ixtenix.vessel.Util.playButtonClickSoundEffect(getContext());
                }
            });
        }

        com.ixtenix.vessel.Util.setCopyrightTextWithLinksToTextView(getContext(), tvSettingsAppCopyright);

        // When GDPR consent is required, the consent tool button replaces the ad-tracking toggle;
        // otherwise the toggle is shown and the button hidden.
        if (O7SDK.isGdprConsentRequired()) {
            btnShowConsentTool.setVisibility(View.VISIBLE);
            SettingsItemIBA.setVisibility(View.GONE);
        } else {
            btnShowConsentTool.setVisibility(View.GONE);
            SettingsItemIBA.setVisibility(View.VISIBLE);

            // The toggle is inverted against the SDK flag: checked means tracking is off. So it
            // starts checked when tracking is disabled, and the callback stores !enabled, e.g.
            // checking it stores false.
            if (!O7SDK.getAdTrackingEnabledStatus()) {
                SettingsItemIBA.setOptionChecked();
            }

            SettingsItemIBA.setSettingsCallback(new SettingsCheckItem.SettingsCheckItemCallback() {
                @Override
                public void onCheckedChanged(boolean enabled) {
                    O7SDK.setAdTrackingEnabledStatus(activity.getApplicationContext(), !enabled);
                }
            });
        }

        btnShowConsentTool.setOnClickListener(this);

        // Runs after the consent block, so a failed age gate hides sign-in, the ad-tracking toggle
        // and the consent tool whatever that block chose.
        if (!O7SDK.isAgeGatePassed()) {
            llGoogleSignIn.setVisibility(View.GONE);
            SettingsItemIBA.setVisibility(View.GONE);
            btnShowConsentTool.setVisibility(View.GONE);
        }

        // The initial state comes from the stored subscription flag, and later changes are
        // confirmed through onEvent.
        if (FunNetworks.getIsSubscribedToPush(activity)) {
            settingsItemPushNotifications.setOptionChecked();
        }

        settingsItemPushNotifications.setSettingsCallback(new SettingsCheckItem.SettingsCheckItemCallback() {
            @Override
            public void onCheckedChanged(boolean enabled) {
                // The work is posted to the UI thread because it shows dialogs and changes the
                // toggle.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // When offline, the toggle is put back to its previous state and no
                        // subscription call is made, e.g. a tap that checked it is undone by
                        // unchecking it.
                        if (!com.ixtenix.funnetworks.util.Util.isOnline(activity)) {
                            VesselDialogQueue.getInstance().addToQueueOrShow(new NoInternetConnectionDialog(activity));
                            if (enabled) {
                                settingsItemPushNotifications.setOptionUnchecked();
                            } else {
                                settingsItemPushNotifications.setOptionChecked();
                            }
                        } else {
                            com.ixtenix.vessel.Util.playButtonClickSoundEffect(getContext());
                            // Firebase is initialized right before each subscribe or unsubscribe
                            // call.
                            FirebaseApp.initializeApp(activity);
                            if (enabled) {
                                O7SDK.subscribeToPushNotifications(activity);
                            } else {
                                O7SDK.unsubscribeToPushNotifications(activity);
                            }
                        }
                    }
                });
            }
        });

        // Both flags default to true when never saved, so on first launch music and sound show as
        // checked.
        if (getMusicEnabled()) {
            SettingsItemMusic.setOptionChecked();
        }

        if (getSfxEnabled()) {
            SettingsItemSFX.setOptionChecked();
        }

        SettingsItemMusic.setSettingsCallback(new SettingsCheckItem.SettingsCheckItemCallback() {
            @Override
            public void onCheckedChanged(boolean enabled) {
                saveSetting("vessel_music", enabled);
            }
        });

        SettingsItemSFX.setSettingsCallback(new SettingsCheckItem.SettingsCheckItemCallback() {
            @Override
            public void onCheckedChanged(boolean enabled) {
                saveSetting("vessel_sfx", enabled);
            }
        });

        // The universal dialog button is made visible only when its title string resource is
        // non-empty.
        if (!getContext().getResources().getString(R.string.universal_dialog_title).isEmpty()) {
            btnUniversalDialogShow.setVisibility(View.VISIBLE);
        }

        btnUniversalDialogShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UniversalViewDialog dlg = new UniversalViewDialog(getContext());
                VesselDialogQueue.getInstance().addToQueueOrShow(dlg);
                com.ixtenix.vessel.Util.playButtonClickSoundEffect(getContext());
            }
        });

        btnOpenFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                O7Vessel.openFacebookPage();
            }
        });

        // Uses O7Vessel's own age-gate check, which is separate from the O7SDK check above.
        if (!O7Vessel.isAgeGatePassed()) {
            btnOpenFacebook.setVisibility(View.GONE);
        }

        RelativeLayout headerDialogSettings = (RelativeLayout) findViewById(R.id.dialogHeaderSettingsView);
        // Pads the header below a notch or, when there is no top margin, centers the title.
        Util.handleNotch(headerDialogSettings, tvSettingsTitle);
    }

    /**
     * commit writes synchronously, which the lint suppression allows, so getMusicEnabled or
     * getSfxEnabled see the new value as soon as this returns.
     */
    @SuppressLint("ApplySharedPref")
    private void saveSetting(String settingKey, boolean value) {
        SharedPreferences prefs = getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean(settingKey, value).commit();
    }

    /**
     * Static so it can be read without a dialog, e.g. by the click-sound helper; it needs a
     * current running activity to reach the preferences file.
     */
    public static boolean getMusicEnabled() {
        Activity activity = ActivityTracker.getInstance().getCurrentRunningActivity();
        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("vessel_music", true);//true default
    }

    public static boolean getSfxEnabled() {
        Activity activity = ActivityTracker.getInstance().getCurrentRunningActivity();
        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("vessel_sfx", true);//true default
    }

    @Override
    protected void onStart() {
        super.onStart();
        com.ixtenix.vessel.Util.resizeWindowOnStart(getWindow());
        // -900: push subscription succeeded, -901: push unsubscription succeeded
        EventBus.getInstance().addListener(-900, this);
        // Each addListener here has a matching removeListener in onStop, so push events reach the
        // toggle only while the dialog is started.
        EventBus.getInstance().addListener(-901, this);
    }

    @Override
    protected void onStop() {
        EventBus.getInstance().removeListener(-900, this);
        EventBus.getInstance().removeListener(-901, this);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Closing with back does the same as the close button: cancel, then notify O7Vessel.
        cancel();
        O7Vessel.alertSettingsClosed();
    }

    @Override
    public void onClick(View view) {
        // Each branch compares the clicked view's id against one field's id, so a click runs
        // whichever branches match it.
        if(view.getId() == btnCloseSettingsView.getId()) {
            cancel();
            O7Vessel.alertSettingsClosed();
        }
        if(view.getId() == tvSettingsAppName.getId()) {
            // Toggles the hash between visible and gone; any state other than gone, including
            // invisible, leads to gone.
            if (tvSettingsUdidHash.getVisibility() == View.GONE) {
                tvSettingsUdidHash.setVisibility(View.VISIBLE);
            } else {
                tvSettingsUdidHash.setVisibility(View.GONE);
            }
        }
        if (view.getId() == btnContact.getId()) {
            Util.navigateToUrl(getContext(), "https://studio.example/contact/android");
            com.ixtenix.vessel.Util.playButtonClickSoundEffect(getContext());
        }
        if(view.getId() == btnPrivacyAndLegal.getId()) {
            PrivacyAndLegalDialog privacyAndLegalDialog = new PrivacyAndLegalDialog(getContext());
            VesselDialogQueue.getInstance().addToQueueOrShow(privacyAndLegalDialog);
            com.ixtenix.vessel.Util.playButtonClickSoundEffect(getContext());
        }
        if (view.getId() == btnShowConsentTool.getId()) {
            showConsentTool();
            com.ixtenix.vessel.Util.playButtonClickSoundEffect(getContext());
        }
    }

    private void signInSignOutClicked() {
        com.ixtenix.vessel.Util.playButtonClickSoundEffect(getContext());
        // Acts only when no sign-in is remembered. The signed-in text is set right away, before
        // signIn has any result.
        if (!GameCenterHelper.getRememberedSignInStatus()) {
            txbGoogleSignInText.setText(getContext().getResources().getText(R.string.google_signed_in_text));

            ActivityTracker.getInstance().getCurrentRunningActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // signIn is posted to the current activity's UI thread and skipped if already
                    // signed in.
                    if(!GameCenterHelper.isSignedIn())
                        GameCenterHelper.signIn();
                }
            });

            // Makes sure a user state is stored, falling back to the default, before syncUserState
            // runs.
            String userState = UserState.getUserStateInternal();
            if(userState == null){
                userState = UserState.defaultUserState;
                O7Vessel.commitUserState(userState);
            }
            UserStateManager.syncUserState();
        }
    }

    private void showConsentTool() {
        // Opens in settings mode with a close button, after the manual data-protection event is
        // sent.
        GdprConsentIbaProvidersDialog gdprConsentIbaProvidersDialog = new GdprConsentIbaProvidersDialog(getContext());
        gdprConsentIbaProvidersDialog.setMode(ConsentFromSceneType.SETTINGS.getValue());
        gdprConsentIbaProvidersDialog.enableCloseButton();
        O7SDK.addAndSendEvent("preferences-question", "data-protection", "manual", "settings", null, null, null, null, null, false);
        VesselDialogQueue.getInstance().addToQueueOrShow(gdprConsentIbaProvidersDialog);
    }

    @Override
    public void onEvent(int eventID, Object eventData) {
        // Event ids other than -900 and -901 are ignored.
        switch (eventID) {
            case -900: {
                Logger.debug("Push", "subscribed");
                settingsItemPushNotifications.setOptionChecked();
                break;
            }
            case -901: {
                Logger.debug("Push", "unsubscribed");
                settingsItemPushNotifications.setOptionUnchecked();
                break;
            }
        }
    }

}

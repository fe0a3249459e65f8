package com.ixtenix.vessel;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AndroidRuntimeException;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.o7vessel.R;

public class Util {

    private static final String TAG = "Util";

    /**
     * Returns null for a null or empty path without touching the assets.
     */
    private static Typeface getFont(String fontPath, AssetManager assetManager) {
        Typeface typeface = null;
        if (fontPath != null && !fontPath.equals("")) {
            typeface = Typeface.createFromAsset(assetManager, fontPath);
        }
        return typeface;
    }

    static Typeface getDefaultFont(Context ctx) {
        Typeface typeface = null;
        // The font path comes from a string resource; when that is empty the result is null.
        if (!ctx.getString(R.string.DefaultUIFont).isEmpty()) {
            typeface = getFont(ctx.getString(R.string.DefaultUIFont), ctx.getAssets());
        }
        return typeface;
    }

    static void setWindowToFullScreen(Dialog dialog) {

        if (dialog.getWindow() == null) {
            return;
        }
        // requestWindowFeature throws AndroidRuntimeException once content is set. That case is
        // logged and the window setup continues.
        try {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        catch (AndroidRuntimeException e) {
            Logger.debug("Vessel", "RequestWindowFeature called with content already added.");
        }

        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    static void resizeWindowOnStart(Window window) {
        if (window == null) {
            return;
        }
        // Makes the window fill the screen in both directions; a null window is skipped.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    /**
     * Does the same as setWindowToFullScreen but without the fullscreen flag.
     */
    static void fixPopupWindowBackground(Dialog dialog) {
        if (dialog.getWindow() == null) {
            return;
        }

        try {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        catch (AndroidRuntimeException e) {
            Logger.debug("Vessel", "RequestWindowFeature called with content already added.");
        }

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    static void setCopyrightTextWithLinksToTextView(final Context context, TextView textView) {
        // LinkMovementMethod is what lets the ClickableSpans below react to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setLinksClickable(true);
        String copyrightText = context.getResources().getString(R.string.settings_copyright_text_1);
        String o7Text = context.getResources().getString(R.string.settings_copyright_text_2);
        String tfText = context.getResources().getString(R.string.settings_copyright_text_3);
        String andText = context.getResources().getString(R.string.settings_copyright_text_4);

        Spannable linkSpannable = new SpannableString(copyrightText + " " + o7Text + " & " + tfText + andText);

        ClickableSpan o7Clicker = new ClickableSpan() {
            public void onClick(View v) {
                navigateToUrl(context, "https://studio.example");
            }
        };

        ClickableSpan otherIpClicker = new ClickableSpan() {
            public void onClick(View v) {
                navigateToUrl(context, "http://studio.example/eula/en/#third-party");
            }
        };

        // Span offsets follow that layout: the first link starts after the space, and the second
        // after the 3-character separator. E.g. lengths 9, 5 and 6 give spans 10 to 15 and 18 to
        // 24, with ends exclusive.
        int o7StartIndex = copyrightText.length() + 1;
        int o7EndIndex = copyrightText.length() + o7Text.length() + 1;

        int otherIpStartIndex = copyrightText.length() + o7Text.length() + 4;
        int otherIpEndIndex = copyrightText.length() + o7Text.length() + 4 + tfText.length();

        linkSpannable.setSpan(o7Clicker, o7StartIndex, o7EndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        linkSpannable.setSpan(otherIpClicker, otherIpStartIndex, otherIpEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(linkSpannable);
    }

    static void playButtonClickSoundEffect(Context context) {
        if (!SettingsViewDialog.getSfxEnabled()) {
            return;
        }

        try {
            // A new player is created for each click and released in its completion listener. If
            // create fails and returns null, the exception from the next call lands in the catch
            // and the sound is skipped.
            MediaPlayer mp = MediaPlayer.create(context, R.raw.btn_down);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.reset();
                    mp.release();
                }

            });
            mp.start();
        } catch (Exception e) {
            Logger.error("VesselSDK", "Could not init MediaPlayer because of device specific issues. Skipping button sound.");
        }
    }

    public static void navigateToUrl(Context context, String url) {
        // When offline, the no-connection dialog is shown on the current activity instead. When no
        // app can handle the URL, the failure is only logged.
        if (com.ixtenix.funnetworks.util.Util.isOnline(context)) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                Logger.debug(TAG, "Could not find any browser intent, therefore not opening the link: " + e.getMessage());
            }
        } else {
            O7Vessel.showNoInternetConnectionDialog(ActivityTracker.getInstance().getCurrentRunningActivity());
        }

    }


    public static void handleNotch(RelativeLayout dialogHeader, TextView title){
        int topMargin = O7VesselActivity.getTopMargin();

        // A positive top margin pads the top of the header and zero centers the title; a negative
        // margin changes neither.
        if (topMargin > 0) {
            dialogHeader.setPadding(0, topMargin, 0, 0);
        }

        if (topMargin == 0) {
          ((RelativeLayout.LayoutParams) title.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
        }
    }
}

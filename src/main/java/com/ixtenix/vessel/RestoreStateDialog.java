/*
 * Asks whether to restore a saved game or start a new one, and reports the choice to
 * UserStateManager along with a response code given through setResponseCode. setRestoreResponse
 * must supply the saved-state JSON before the dialog is shown, because onCreate reads its level
 * and high score to build a summary label. Picking new game replaces the two options with a yes/no
 * confirmation. No brings the options back, yes dismisses and requests a new game, and restore
 * dismisses and requests a restore.
 */
package com.ixtenix.vessel;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtenix.o7vessel.R;
import com.ixtenix.vessel.dialogs.VesselQueueableDialog;

import org.json.JSONObject;

/**
 * Restore state dialog: lets the user restore a saved game or start a new one.
 */

public class RestoreStateDialog extends VesselQueueableDialog {
    private LinearLayout btnRestore;
    private LinearLayout btnNew;
    private TextView dlgRestoreStateLoadPreviousLevel;
    private TextView dlgSavedGameFound;
    private LinearLayout llRestoreYesNo;
    private View viewSeparatorRestore;
    /**
     * Passed unchanged to both UserStateManager requests; it stays 0 if setResponseCode is never
     * called.
     */
    private int mResponseCode;
    private String mRestoreResponse;
    /**
     * Set when no level or high score was found, so showRestoreOption does not bring the empty
     * summary label back.
     */
    private boolean mLevelLabelHidden;

    RestoreStateDialog(@NonNull Context context) {
        super(context);
    }

    void setResponseCode(int userPickedResponseCode) {
        mResponseCode = userPickedResponseCode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Util.fixPopupWindowBackground(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_restore_state);

        Button btnYesNewGame = (Button) findViewById(R.id.btnYesNewGame);
        Button btnNoNewGame = (Button) findViewById(R.id.btnNoNewGame);
        btnRestore = (LinearLayout) findViewById(R.id.btnRestoreGame);
        btnNew = (LinearLayout) findViewById(R.id.btnStartNewGame);
        TextView dlgRestoreStateLoadPrevious = (TextView) findViewById(R.id.dlgRestoreStateLoadPrevious);
        dlgRestoreStateLoadPreviousLevel = (TextView) findViewById(R.id.dlgRestoreStateLoadPreviousLevel);
        TextView dlgRestoreStateStartNew = (TextView) findViewById(R.id.dlgRestoreStateStartNew);
        TextView txbRestoreTitle = (TextView) findViewById(R.id.txbRestoreTitle);
        TextView txbRestoreStateWarning1 = (TextView) findViewById(R.id.txbRestoreStateWarning1);
        TextView txbRestoreStateWarning2 = (TextView) findViewById(R.id.txbRestoreStateWarning2);
        dlgSavedGameFound = (TextView) findViewById(R.id.lbl_saved_game_found);
        TextView txbRestoreSubtitle = (TextView) findViewById(R.id.txbRestoreSubtitle);
        llRestoreYesNo = (LinearLayout)findViewById(R.id.llRestoreYesNo);
        viewSeparatorRestore = (View)findViewById(R.id.viewSeparatorRestore);

        dlgRestoreStateLoadPrevious.setTypeface(Util.getDefaultFont(getContext()));
        dlgRestoreStateLoadPreviousLevel.setTypeface(Util.getDefaultFont(getContext()));
        dlgRestoreStateStartNew.setTypeface(Util.getDefaultFont(getContext()));
        txbRestoreTitle.setTypeface(Util.getDefaultFont(getContext()));
        txbRestoreStateWarning1.setTypeface(Util.getDefaultFont(getContext()));
        txbRestoreStateWarning2.setTypeface(Util.getDefaultFont(getContext()));
        dlgSavedGameFound.setTypeface(Util.getDefaultFont(getContext()));
        txbRestoreSubtitle.setTypeface(Util.getDefaultFont(getContext()));
        btnYesNewGame.setTypeface(Util.getDefaultFont(getContext()));
        btnNoNewGame.setTypeface(Util.getDefaultFont(getContext()));

        // Restore and confirm-new both dismiss the dialog before passing the request on, then play
        // the click sound.
        btnRestore.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                UserStateManager.userRequestsRestore(mResponseCode);
                Util.playButtonClickSoundEffect(getContext());
            }
        });

        btnNew.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showYesNoOption();
                Util.playButtonClickSoundEffect(getContext());
            }
        });

        btnYesNewGame.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                UserStateManager.userRequestsNewGame(mResponseCode);
                Util.playButtonClickSoundEffect(getContext());
            }
        });

        btnNoNewGame.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRestoreOption();
                Util.playButtonClickSoundEffect(getContext());
            }
        });

        // Any failure here is swallowed and leaves both values at 0, for example a null or
        // malformed response or a missing "u", "l" or "hS" key.
        int level = 0;
        int highScore = 0;
        try {
            JSONObject parsedObject = new JSONObject(mRestoreResponse);
            JSONObject gameStatObject = parsedObject.getJSONObject("u");

            level = gameStatObject.getInt("l");
            highScore = gameStatObject.getInt("hS");
        } catch (Exception e) {
        }

        // The summary label is shown only for a non-zero level or high score; otherwise it is
        // hidden and this flag records that.
        mLevelLabelHidden = level == 0 && highScore == 0;
        if (level != 0 || highScore != 0) {
            String text = "";
            String restoreLvlText = getContext().getResources().getString(R.string.restore_lvl_text);
            // For example, level 5 and high score 1200 give the level text followed by 5, a
            // newline, then the high-score text followed by 1200. With level 0 only the high-score
            // line appears and no newline is added. An empty level text also drops the level line
            // and the newline.
            if (level > 0 && !restoreLvlText.isEmpty())
                text = text + (getContext().getResources().getString(R.string.restore_lvl_text) + level);

            if (highScore > 0) {
                if (level > 0 && !restoreLvlText.isEmpty())

                    text = text + ("\n");
                text = text + (getContext().getResources().getString(R.string.restore_hiscore_text) + highScore);
            }
            // A negative level with a zero high score passes the check above but appends nothing,
            // which leaves the label empty.
            dlgRestoreStateLoadPreviousLevel.setText(text);
        } else
            dlgRestoreStateLoadPreviousLevel.setVisibility(View.GONE);
    }

    /**
     * Confirmation step: hides both options, the separator and both saved-game labels, and shows
     * the yes/no row.
     */
    private void showYesNoOption() {
        btnRestore.setVisibility(View.GONE);
        btnNew.setVisibility(View.GONE);
        viewSeparatorRestore.setVisibility(View.GONE);
        dlgSavedGameFound.setVisibility(View.GONE);
        dlgRestoreStateLoadPreviousLevel.setVisibility(View.GONE);
        llRestoreYesNo.setVisibility(View.VISIBLE);
    }

    /**
     * Reverses showYesNoOption, but shows the summary label again only if onCreate did not hide
     * it.
     */
    private void showRestoreOption() {
        llRestoreYesNo.setVisibility(View.GONE);
        btnRestore.setVisibility(View.VISIBLE);
        btnNew.setVisibility(View.VISIBLE);
        viewSeparatorRestore.setVisibility(View.VISIBLE);
        dlgSavedGameFound.setVisibility(View.VISIBLE);
        if (!mLevelLabelHidden)
            dlgRestoreStateLoadPreviousLevel.setVisibility(View.VISIBLE);
    }

    /**
     * Read only in onCreate, so it must be set before the dialog is shown; later calls do not
     * change the label.
     */
    public void setRestoreResponse(String response) {
        mRestoreResponse = response;
    }
}

/*
 * Queueable popup that tells the user there is no internet connection; both the close icon and the
 * OK button dismiss it, and only OK plays the click sound.
 */
package com.ixtenix.vessel;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtenix.o7vessel.R;
import com.ixtenix.vessel.dialogs.VesselQueueableDialog;

public class NoInternetConnectionDialog extends VesselQueueableDialog {
    NoInternetConnectionDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Util.fixPopupWindowBackground(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_no_internet);

        ImageView bntCloseDialog = findViewById(R.id.btnCloseDialog);
        bntCloseDialog.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Dismisses without the click sound, unlike the OK button below.
                NoInternetConnectionDialog.this.dismiss();
            }
        });

        TextView title = findViewById(R.id.txbNoInternetTitle);
        title.setTypeface(Util.getDefaultFont(getContext()));

        Button btnOk = findViewById(R.id.btnOk);
        btnOk.setTypeface(Util.getDefaultFont(getContext()));
        // The white text colour is set in code after the font, overriding whatever the layout
        // gives the button.
        btnOk.setTextColor(Color.WHITE);
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                NoInternetConnectionDialog.this.dismiss();
                Util.playButtonClickSoundEffect(getContext());
            }
        });
    }
}

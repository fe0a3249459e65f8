// Stand-in for the full-page ad activities of the ad SDKs (interstitials and rewarded videos):
// a plain coloured screen with the network's name and a close button (id ad_stub_close); it
// reports shown, clicked and closed (with "watched to the end" for videos) to the SDK stand-in
// that started it.
package com.ixtenix.adstub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class AdStubActivity extends Activity {

    /** What the SDK stand-in is told about its ad. */
    public interface Listener {
        void onShown();

        void onClicked();

        /** @param completed a video was watched to the end ({@link AdStubConfig#videoCompleted}) */
        void onClosed(boolean completed);
    }

    private static final String EXTRA_TOKEN = "adstub.token";
    private static final String EXTRA_TITLE = "adstub.title";
    private static final Map<Integer, Listener> LISTENERS = new HashMap<>();
    private static int lastToken;

    private Listener listener;

    /** Starts the ad screen; a context that is not an activity starts it in a new task. */
    public static void show(Context context, String title, Listener listener) {
        int token;
        synchronized (LISTENERS) {
            token = ++lastToken;
            LISTENERS.put(token, listener);
        }
        Intent intent = new Intent(context, AdStubActivity.class)
                .putExtra(EXTRA_TOKEN, token).putExtra(EXTRA_TITLE, title);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        synchronized (LISTENERS) {
            listener = LISTENERS.get(getIntent().getIntExtra(EXTRA_TOKEN, 0));
        }
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(0x33, 0x1a, 0x66));

        TextView body = new TextView(this);
        body.setText(getIntent().getStringExtra(EXTRA_TITLE));
        body.setTextColor(Color.WHITE);
        body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        body.setGravity(Gravity.CENTER);
        body.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClicked();
                }
            }
        });
        root.addView(body, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        Button close = new Button(this);
        close.setId(com.ixtenix.ads.R.id.ad_stub_close);
        close.setText("X");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        root.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(root);

        if (savedInstanceState == null && listener != null) {
            listener.onShown();
        }
    }

    @Override
    public void onBackPressed() {
        close();
    }

    private void close() {
        synchronized (LISTENERS) {
            LISTENERS.remove(getIntent().getIntExtra(EXTRA_TOKEN, 0));
        }
        finish();
        if (listener != null) {
            Listener closed = listener;
            listener = null;
            closed.onClosed(AdStubConfig.videoCompleted);
        }
    }
}

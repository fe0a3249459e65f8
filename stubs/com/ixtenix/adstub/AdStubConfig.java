// Shared switches and helpers of the ad SDK stand-ins (AdMob, Facebook, Millennial Media,
// Chartboost, AppLovin, Leadbolt, Vungle): load answers are posted on the main thread after a
// short delay, and a network answers no-fill while its switch is on.
package com.ixtenix.adstub;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class AdStubConfig {

    public static final String ADMOB = "admob";
    public static final String FACEBOOK = "facebook";
    public static final String MILLENNIAL = "millennial";
    public static final String CHARTBOOST = "chartboost";
    public static final String APPLOVIN = "applovin";
    public static final String LEADBOLT = "leadbolt";
    public static final String VUNGLE = "vungle";

    /** Delay of every load answer. */
    private static final long LOAD_DELAY_MS = 100;
    /** Whether a video ad counts as watched to the end when its close button is pressed. */
    public static boolean videoCompleted = true;

    private static final Set<String> NO_FILL = new HashSet<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    static {
        // e.g. -Dadstub.nofill=admob,vungle
        String list = System.getProperty("adstub.nofill", "");
        for (String network : list.split(",")) {
            if (!network.trim().isEmpty()) {
                NO_FILL.add(network.trim().toLowerCase(Locale.US));
            }
        }
    }

    private AdStubConfig() {
    }

    public static synchronized void setNoFill(String network, boolean noFill) {
        if (noFill) {
            NO_FILL.add(network);
        } else {
            NO_FILL.remove(network);
        }
    }

    public static synchronized boolean isNoFill(String network) {
        return NO_FILL.contains(network);
    }

    /** Runs the answer on the main thread after {@link #LOAD_DELAY_MS}. */
    public static void answer(Runnable answer) {
        MAIN.postDelayed(answer, LOAD_DELAY_MS);
    }

    /** A banner: a plain coloured strip of the given height with the network's name on it. */
    public static TextView bannerView(Context context, String word, int colour, int heightDp) {
        TextView view = new TextView(context);
        view.setText(word);
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(colour);
        int height = Math.round(heightDp * context.getResources().getDisplayMetrics().density);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        return view;
    }
}

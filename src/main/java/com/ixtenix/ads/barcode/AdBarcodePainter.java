package com.ixtenix.ads.barcode;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Draws a banner's fingerprint as a row of bars (white = 1, black = 0, most significant bit
 * first) between start and end guards (1 0 1), so that screen recordings tell which network
 * served a banner.
 */
public final class AdBarcodePainter {

    private static final int BAR_WIDTH_DP = 2;
    private static final int BAR_HEIGHT_DP = 8;

    private AdBarcodePainter() {
    }

    /** Guard, fingerprint (8 bits), guard. */
    public static LinearLayout setupShortBarCode(Activity activity, int fingerPrint) {
        LinearLayout bars = newRow(activity);
        addBits(bars, 5, 3);
        addBits(bars, fingerPrint, 8);
        addBits(bars, 5, 3);
        return bars;
    }

    /**
     * Guard, fingerprint (8 bits), zero field (8 bits), payload (16 bits, 0..65535), timestamp
     * (35 bits, ms since 1 January 00:00 UTC of this year), guard.
     */
    public static LinearLayout setupExtendedBarCode(Activity activity, int fingerPrint, int zero,
                                                    int payload, long timestamp) {
        LinearLayout bars = newRow(activity);
        addBits(bars, 5, 3);
        addBits(bars, fingerPrint, 8);
        addBits(bars, zero, 8);
        addBits(bars, payload, 16);
        addBits(bars, timestamp, 35);
        addBits(bars, 5, 3);
        return bars;
    }

    private static LinearLayout newRow(Activity activity) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackgroundColor(Color.BLACK);
        return row;
    }

    private static void addBits(LinearLayout row, long value, int bits) {
        float density = row.getResources().getDisplayMetrics().density;
        for (int i = bits - 1; i >= 0; i--) {
            View bar = new View(row.getContext());
            bar.setBackgroundColor(((value >> i) & 1) == 1 ? Color.WHITE : Color.BLACK);
            row.addView(bar, new LinearLayout.LayoutParams(Math.round(BAR_WIDTH_DP * density),
                    Math.round(BAR_HEIGHT_DP * density)));
        }
    }
}

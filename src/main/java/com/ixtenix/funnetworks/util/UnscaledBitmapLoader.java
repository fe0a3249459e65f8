package com.ixtenix.funnetworks.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes bitmaps at their stored pixel size, without density scaling.
 */
public class UnscaledBitmapLoader {

    private static BitmapFactory.Options unscaled() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        return options;
    }

    public static Bitmap decodeResource(Resources resources, int resId) {
        return BitmapFactory.decodeResource(resources, resId, unscaled());
    }

    /** The bitmap, or null for missing or undecodable data. */
    public static Bitmap decodeByteArray(byte[] data) {
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length, unscaled());
    }
}

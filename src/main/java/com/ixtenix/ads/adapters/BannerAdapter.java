package com.ixtenix.ads.adapters;

import android.content.Context;
import android.view.View;

import com.ixtenix.ads.interfaces.O7AdType;

/**
 * An adapter whose loaded ad is a view placed in the banner placeholder.
 */
public abstract class BannerAdapter<T extends BaseAdapter.GridParams> extends BaseAdapter<T> {

    /** Width of a banner that fills the screen width (smart banner). */
    public static final int SMART_BANNER_WIDTH = -1;

    private int fingerPrint;

    public BannerAdapter(Context context, String adapterId, O7AdType adType) {
        super(context, adapterId, adType);
    }

    /** The view of the last loaded ad, null before the first fetch. */
    public abstract View getView();

    /** Banner width in dp, or {@link #SMART_BANNER_WIDTH}. */
    public int getWidth() {
        return isTablet() ? 728 : 320;
    }

    /** The number drawn as the debug barcode under this network's banners. */
    public BannerAdapter setFingerPrint(int fingerPrint) {
        this.fingerPrint = fingerPrint;
        return this;
    }

    public int getFingerPrint() {
        return fingerPrint;
    }
}

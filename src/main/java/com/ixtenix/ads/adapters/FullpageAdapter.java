package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;

/**
 * An adapter whose ad covers the screen (interstitial or rewarded video); shown only after it
 * reported a load.
 */
public abstract class FullpageAdapter<T extends BaseAdapter.GridParams> extends BaseAdapter<T> {

    public FullpageAdapter(Context context, String adapterId, O7AdType adType) {
        super(context, adapterId, adType);
    }

    public abstract void show(Activity activity);
}

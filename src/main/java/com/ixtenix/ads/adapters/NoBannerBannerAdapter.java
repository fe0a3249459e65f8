package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.ixtenix.ads.interfaces.O7AdType;

/**
 * The banner waterfall's terminator: it "loads" at once, so the waterfall stops there, and has no
 * view, so the placeholder stays empty until the next refresh.
 */
public class NoBannerBannerAdapter extends BannerAdapter<PlacementParams> {

    public NoBannerBannerAdapter(Context context, String adapterId, O7AdType adType) {
        super(context, adapterId, adType);
    }

    @Override
    public void fetch(Activity activity) {
        super.onAdLoadSuccess();
    }

    @Override
    public View getView() {
        return null;
    }

    @Override
    public String getPlacementId() {
        return null;
    }

    @Override
    protected PlacementParams newGridParams() {
        return new PlacementParams();
    }
}

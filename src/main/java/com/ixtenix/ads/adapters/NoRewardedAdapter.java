package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;

/**
 * The rewarded waterfall's terminator ("NoClips"): it never has a video, so every fetch answers
 * no fill and a show fails.
 */
public class NoRewardedAdapter extends FullpageAdapter<PlacementParams> {

    public NoRewardedAdapter(Context context, String adapterId, O7AdType adType) {
        super(context, adapterId, adType);
    }

    @Override
    public void fetch(Activity activity) {
        super.onAdLoadFailed(O7LoadStatus.NO_FILL);
    }

    @Override
    public void show(Activity activity) {
        super.onAdShowFail();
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

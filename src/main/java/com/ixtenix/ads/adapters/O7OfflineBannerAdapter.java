package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.widget.ImageView;

import com.ixtenix.ads.R;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.talkingfriends.ad.AdParams;

/**
 * The offline house-ad banner: one image view that shows the next house-ad picture on each fetch,
 * starting over after the last. The pictures are the app's (AdParams.O7Offline.bgndRes, as for
 * the old offline banner), or the placeholders of the array resource adapters_o7offline_banners
 * when the app set none. It needs no network, so it always loads; a tap is a click on the house
 * ad.
 */
public class O7OfflineBannerAdapter extends BannerAdapter<PlacementParams> {

    private ImageView adView;
    private int currBgnd;

    public O7OfflineBannerAdapter(Context context, String adapterId, O7AdType adType) {
        super(context, adapterId, adType);
    }

    private static int[] getPictures(Context context) {
        if (AdParams.O7Offline.bgndRes.length > 0) {
            return AdParams.O7Offline.bgndRes;
        }
        TypedArray array = context.getResources().obtainTypedArray(R.array.adapters_o7offline_banners);
        int[] pictures = new int[array.length()];
        for (int i = 0; i < pictures.length; i++) {
            pictures[i] = array.getResourceId(i, 0);
        }
        array.recycle();
        return pictures;
    }

    @Override
    public void fetch(Activity activity) {
        if (adView == null) {
            adView = new ImageView(activity);
            adView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // 50 dp high for a 320 dp banner, 90 dp for the wider one.
            float height = getWidth() == 320 ? 50f : 90f;
            adView.setMinimumHeight(Math.round(height * activity.getResources().getDisplayMetrics().density));
            adView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    O7OfflineBannerAdapter.super.onAdClicked();
                }
            });
        }
        int[] pictures = getPictures(activity);
        if (currBgnd >= pictures.length) {
            currBgnd = 0;
        }
        adView.setImageResource(pictures[currBgnd++]);
        super.onAdLoadSuccess();
    }

    @Override
    public View getView() {
        return adView;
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

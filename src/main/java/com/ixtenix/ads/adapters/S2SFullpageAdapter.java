package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.ixtenix.ads.configuration.BaseConfig;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.utils.s2s.DeviceSizeProvider;

/**
 * A server-to-server full-page ad (interstitial, rewarded or any type but banner): each fetch runs
 * the template of the S2S placement (see S2STemplate) for a screen-sized ad, and show puts the ad
 * it stored on a full-screen dialog with a close button. The page cannot be skipped, so closing a
 * rewarded one rewards. Built on demand by AdapterList.createS2SAdapter under the app's placement
 * id.
 */
public class S2SFullpageAdapter extends FullpageAdapter<PlacementParams> {

    private final S2STemplate.Source source;
    private S2STemplate template;

    public S2SFullpageAdapter(Context context, String appPlacement, O7AdType adType, Handler handler,
                              String s2sPlacement, BaseConfig baseConfig, DeviceSizeProvider deviceSizeProvider) {
        super(context, appPlacement, adType);
        source = new S2STemplate.Source(handler, s2sPlacement, deviceSizeProvider);
        setGridParams(null, baseConfig);
    }

    @Override
    public void fetch(Activity activity) {
        getLogger().debug("fetch()");
        template = source.load(this, source.sizes.getScreenWidth(), source.sizes.getScreenHeight());
    }

    @Override
    public void show(Activity activity) {
        getLogger().debug("show()");
        if (template == null || !template.hasAd()) {
            super.onAdShowFail();
            return;
        }
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(activity);
        root.addView(template.newAdView(activity));
        Button close = new Button(activity);
        close.setText("X");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        root.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        dialog.setContentView(root);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                S2SFullpageAdapter.super.onAdShowSuccess();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                S2SFullpageAdapter.super.onAdClosed(getAdType() == O7AdType.REWARDED);
            }
        });
        // The ad is used up by this show.
        template = null;
        dialog.show();
    }

    @Override
    public String getPlacementId() {
        return source.s2sPlacement;
    }

    @Override
    protected PlacementParams newGridParams() {
        return new PlacementParams();
    }
}

package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.ixtenix.ads.configuration.BaseConfig;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.utils.s2s.DeviceSizeProvider;

/**
 * A server-to-server banner: each fetch runs the template of the S2S placement (see S2STemplate)
 * for a banner of the adapter's size, and the ad it stores is shown in a WebView. Built on demand
 * by AdapterList.createS2SAdapter under the app's placement id.
 */
public class S2SBannerAdapter extends BannerAdapter<PlacementParams> {

    private final S2STemplate.Source source;
    private S2STemplate template;
    private View adView;

    public S2SBannerAdapter(Context context, String appPlacement, O7AdType adType, Handler handler,
                            String s2sPlacement, BaseConfig baseConfig, DeviceSizeProvider deviceSizeProvider) {
        super(context, appPlacement, adType);
        source = new S2STemplate.Source(handler, s2sPlacement, deviceSizeProvider);
        setGridParams(null, baseConfig);
    }

    @Override
    public void fetch(Activity activity) {
        getLogger().debug("fetch()");
        adView = null;
        template = source.load(this, getWidth(), isTablet() ? 90 : 50);
    }

    /** The stored ad, made into a view on the first call after the load. */
    @Override
    public View getView() {
        if (adView == null && template != null && template.hasAd()) {
            adView = template.newAdView(getApplicationContext());
        }
        return adView;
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

package com.ixtenix.ads.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixtenix.ads.configuration.BaseConfig;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.utils.s2s.DeviceSizeProvider;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.S2SProtocol;

import java.util.List;

/**
 * One load of a server-to-server ad for an S2S adapter: the template named by the S2S placement is
 * downloaded (on the adapter's handler) from the first of the grid's template URLs
 * (ad.s2sTemplateURLs) that serves it, and run by S2SProtocol in a hidden WebView. The template
 * asks the network for the ad itself and answers with storeAd(markup), which loads the adapter,
 * or fail(), a no-fill. The stored markup is then shown in a WebView whose links open in the
 * browser as clicks.
 */
class S2STemplate extends S2SProtocol.JSInterface {

    /** The part of the stored grid that names the template locations. */
    public static class Grid implements NonObfuscatable {
        public Ad ad;

        public static class Ad implements NonObfuscatable {
            public List<String> s2sTemplateURLs;
        }
    }

    /** What an S2S adapter loads from: its S2S placement, the handler to download on, the screen sizes. */
    static class Source {
        final String s2sPlacement;
        final DeviceSizeProvider sizes;
        private final Handler handler;

        Source(Handler handler, String s2sPlacement, DeviceSizeProvider sizes) {
            this.handler = handler;
            this.s2sPlacement = s2sPlacement;
            this.sizes = sizes;
        }

        /** Starts a load for the adapter of an ad of the given size; the template answers it. */
        S2STemplate load(BaseAdapter adapter, int adWidth, int adHeight) {
            S2STemplate template = new S2STemplate(adapter, this, adWidth, adHeight);
            template.run(handler);
            return template;
        }
    }

    private final BaseAdapter adapter;
    private final Context context;
    private final String s2sPlacement;
    private final String params;
    private volatile String baseUrl;
    private volatile String markup;
    private boolean answered;

    private S2STemplate(BaseAdapter adapter, final Source source, final int adWidth, final int adHeight) {
        super(new S2SProtocol.JSCallback() {
            public int getAdWidth() {
                return adWidth;
            }

            public int getAdHeight() {
                return adHeight;
            }

            public int getScreenWidth() {
                return source.sizes.getScreenWidth();
            }

            public int getScreenHeight() {
                return source.sizes.getScreenHeight();
            }

            public float getDPI() {
                return source.sizes.getDPI();
            }
        });
        this.adapter = adapter;
        this.context = adapter.getApplicationContext();
        this.s2sPlacement = source.s2sPlacement;
        this.params = adapter.getGridJson();
    }

    /** Downloads the template on the handler, then runs it. */
    private void run(Handler handler) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String template = download();
                if (template == null) {
                    answer(false, O7LoadStatus.OTHER);
                    return;
                }
                S2SProtocol.pinJSInterface(S2STemplate.this);
                S2SProtocol.execJS(context, template, S2STemplate.this);
            }
        });
    }

    private String download() {
        try {
            Grid grid = Util.JSONToObj(context, BaseConfig.GRID_FILE, Grid.class);
            if (grid != null && grid.ad != null && grid.ad.s2sTemplateURLs != null) {
                for (String url : grid.ad.s2sTemplateURLs) {
                    String template = RESTClient.getString(url + s2sPlacement, null, RESTClient.RequestType.GET,
                            null, new StringBuilder(), true, null, true);
                    if (template != null) {
                        return template;
                    }
                }
            }
        } catch (Exception e) {
            adapter.getLogger().error("S2STemplate", "no template for " + s2sPlacement, e);
        }
        return null;
    }

    /** Reports the load once; later answers of the template are ignored. */
    private synchronized void answer(boolean filled, O7LoadStatus status) {
        if (answered) {
            return;
        }
        answered = true;
        if (filled) {
            adapter.onAdLoadSuccess();
        } else {
            adapter.onAdLoadFailed(status);
        }
    }

    boolean hasAd() {
        return markup != null;
    }

    /** A new view of the stored ad; a followed link opens in the browser and counts as a click. */
    View newAdView(Context context) {
        WebView view = new WebView(context);
        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                adapter.onAdClicked();
                try {
                    v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception e) {
                    adapter.getLogger().error("S2STemplate", "cannot open " + url, e);
                }
                return true;
            }
        });
        view.loadDataWithBaseURL(baseUrl, markup, "text/html", "utf-8", null);
        return view;
    }

    @JavascriptInterface
    @Override
    public void storeAd(String ad) {
        markup = ad;
        answer(true, null);
    }

    @JavascriptInterface
    @Override
    public void fail() {
        answer(false, O7LoadStatus.NO_FILL);
    }

    @JavascriptInterface
    @Override
    public void logEvent(String s) {
        adapter.getLogger().debug("template event " + s);
    }

    @JavascriptInterface
    @Override
    public void logEventData(String name, String data) {
        adapter.getLogger().debug("template event " + name + ": " + data);
    }

    /** Load time (ms) and a payload that tells this load apart, "time:payload". */
    @JavascriptInterface
    @Override
    public String getTimestampAndPayload() {
        return System.currentTimeMillis() + ":" + (hashCode() & 0xFFFF);
    }

    /** The params of the adapter's grid entry, as JSON. */
    @JavascriptInterface
    @Override
    public String getParams() {
        return params == null ? "{}" : params;
    }

    @JavascriptInterface
    @Override
    public void setFingerPrint(int x) {
        if (adapter instanceof BannerAdapter) {
            ((BannerAdapter) adapter).setFingerPrint(x);
        }
    }

    @JavascriptInterface
    @Override
    public void setBaseUrl(String url) {
        baseUrl = url;
    }

    @Override
    protected void destroy() {
        S2SProtocol.unpinJSInterface(this);
    }
}

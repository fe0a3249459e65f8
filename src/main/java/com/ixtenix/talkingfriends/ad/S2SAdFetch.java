package com.ixtenix.talkingfriends.ad;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.ui.dialog.ImmersiveDialog;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.RESTClient;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One server-to-server ad request. The partner's JS template ("NAME_VERSION.html" under the grid's
 * template URLs, tried in order) runs in a hidden WebView through S2SProtocol with the partner's
 * params; it asks for the ad with get/post and hands it back with setBaseUrl, setFingerPrint and
 * storeAd(html), or gives up with fail(). Template events go to the EventLogger, if any.
 */
public class S2SAdFetch extends S2SProtocol.JSInterface {

    private static final String TAG = "S2SAdFetch";

    private final String name, params;
    private final int index;
    private final EventLogger eventLogger;
    private final CountDownLatch done = new CountDownLatch(1);
    private final AdProviderBase.FingerprintPayload fpPayload = new AdProviderBase.FingerprintPayload();
    private volatile String ad, baseUrl;
    private volatile int fingerPrint;

    public S2SAdFetch(S2SProtocol.JSCallback callback, String name, String params, int index,
                      EventLogger eventLogger) {
        super(callback);
        this.name = name;
        this.params = params;
        this.index = index;
        this.eventLogger = eventLogger;
    }

    /** The partner's template from the first template URL that has it; null when none has. */
    public static String template(String name, String version) {
        for (String prefix : AdManager.getAdManagerCallback().getAdManager().getS2STemplateURLs()) {
            try {
                String template = RESTClient.getString(prefix + name + "_" + version + ".html", null,
                        RESTClient.RequestType.GET, FunNetworks.getUserAgent(), new StringBuilder(), true, null, true);
                if (template != null) {
                    return template;
                }
            } catch (IOException e) {
                Logger.debug(TAG, "no template at " + prefix + ": " + e);
            }
        }
        return null;
    }

    /**
     * Runs the template and blocks (off the UI thread) until it stored an ad (true), failed or
     * timed out; its WebView is then let go.
     */
    public boolean run(Activity activity, String template, long timeoutMillis) {
        S2SProtocol.pinJSInterface(this);
        try {
            S2SProtocol.execJS(activity, template, this);
            done.await(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        } finally {
            S2SProtocol.unpinJSInterface(this);
            if (wv != null) {
                finish();
            }
        }
        return ad != null;
    }

    public String getAd() {
        return ad;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public int getFingerPrint() {
        return fingerPrint;
    }

    @Override
    @JavascriptInterface
    public void storeAd(String ad) {
        this.ad = ad;
        done.countDown();
    }

    @Override
    @JavascriptInterface
    public void fail() {
        done.countDown();
    }

    @Override
    @JavascriptInterface
    public void logEvent(String event) {
        if (eventLogger != null) {
            eventLogger.logEvent(event, name, index);
        }
    }

    @Override
    @JavascriptInterface
    public void logEventData(String event, String data) {
        if (eventLogger != null) {
            eventLogger.logEvent(event, name, index, data);
        }
    }

    @Override
    @JavascriptInterface
    public String getTimestampAndPayload() {
        return "{\"timestamp\":" + fpPayload.timestamp + ",\"payload\":" + fpPayload.payload + "}";
    }

    @Override
    @JavascriptInterface
    public String getParams() {
        return params;
    }

    @Override
    @JavascriptInterface
    public void setFingerPrint(int x) {
        fingerPrint = x;
    }

    @Override
    @JavascriptInterface
    public void setBaseUrl(String url) {
        baseUrl = url;
    }

    /** Sizes for the template of a full-screen ad: the screen of the ad manager at each call. */
    public abstract static class FullScreenSizes implements S2SProtocol.JSCallback {

        protected abstract AdManager getAdManager();

        @Override
        public int getAdWidth() {
            return getAdManager().getScreenWidthLP();
        }

        @Override
        public int getAdHeight() {
            return getAdManager().getScreenHeightLP();
        }

        @Override
        public int getScreenWidth() {
            return getAdManager().getScreenWidth();
        }

        @Override
        public int getScreenHeight() {
            return getAdManager().getScreenHeight();
        }

        @Override
        public float getDPI() {
            return getAdManager().getDPI();
        }
    }

    /** What a full-screen S2S ad reports; called on the UI thread. */
    public interface FullScreenListener {
        void onClicked();

        void onClosed(boolean completed);
    }

    /**
     * Shows the ad page (html on baseUrl, or the page at baseUrl when html is null) full screen
     * with a close button, on the UI thread. The page may call
     * o7s2s.clicked(), o7s2s.completed() (a video watched to the end) and o7s2s.close().
     */
    public static void showFullScreen(final Activity activity, final String baseUrl, final String html,
                                      final FullScreenListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ImmersiveDialog dialog = new ImmersiveDialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                final boolean[] completed = new boolean[1];
                FrameLayout root = new FrameLayout(activity);
                final WebView wv = new WebView(activity);
                wv.getSettings().setJavaScriptEnabled(true);
                wv.addJavascriptInterface(new Object() {
                    @JavascriptInterface
                    public void clicked() {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                listener.onClicked();
                            }
                        });
                    }

                    @JavascriptInterface
                    public void completed() {
                        completed[0] = true;
                    }

                    @JavascriptInterface
                    public void close() {
                        dialog.dismiss();
                    }
                }, "o7s2s");
                if (html == null) {
                    wv.loadUrl(baseUrl);
                } else {
                    wv.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
                }
                root.addView(wv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                Button close = new Button(activity);
                close.setText("X");
                close.setTextColor(Color.WHITE);
                close.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {
                        dialog.dismiss();
                    }
                });
                root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
                dialog.setContentView(root);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        listener.onClosed(completed[0]);
                        wv.destroy();
                    }
                });
                dialog.show();
            }
        });
    }
}

/*
 * Each grid entry gets its own S2S banner in the waterfall. requestFreshAd is called off the UI
 * thread: it downloads the partner's template, runs it through S2SAdFetch and waits up to
 * AdManager.AD_REFRESH_TIMEOUT. On success it keeps the template's fingerprint and posts the HTML
 * into the WebView that newAdView built during setup. The provider is its own JSCallback, giving
 * the template its banner size and the manager's screen size and DPI. It is also its own
 * EventLogger, turning template events into simple events and template clicks into ad clicks,
 * while link taps inside the banner are caught by its WebViewClient and sent to openClick.
 */
package com.ixtenix.talkingfriends.ad;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.ixtenix.funnetworks.util.Logger;

import java.util.Locale;

/**
 * Banner of a server-to-server partner ("s2s:NAME:VERSION:{params}" in the grid): the partner's
 * template fetches the ad (S2SAdFetch) and its HTML is shown in this provider's WebView. A tap
 * opens the link in the built-in browser, the system browser, or (an .apk) the download manager.
 */
public class S2SAdProvider extends OwnViewAdProvider<S2SAdProvider.GridParams>
        implements S2SProtocol.JSCallback, EventLogger {

    private static final String TAG = "S2SAdProvider";

    /** Taps open in a full-screen WebView of the app rather than the system browser. */
    public static boolean useBuiltInBrowser = true;
    /**
     * Static, so one call affects every S2S banner; only openClick reads it.
     */
    private static boolean downloadManagerDisabled;

    private final String partner, s2sVersion, params;
    private WebView webView;
    /**
     * Volatile because requestFreshAd writes it on the waterfall's worker thread while
     * getFingerPrint may be called from another thread.
     */
    private volatile int fingerPrint;

    public S2SAdProvider(BaseAdManager adManager, int width, String name, String s2sVersion, String params) {
        super(adManager, width);
        this.partner = name;
        this.s2sVersion = s2sVersion;
        this.params = params;
        this.name = "s2s:" + name;
    }

    /** Disabled: .apk links open like any other link. */
    public static void setDownloadManagerDisabled(boolean disabled) {
        downloadManagerDisabled = disabled;
    }

    @Override
    protected RelativeLayout newAdView() {
        // Assigned on the UI thread during the first setup; requestFreshAd relies on it, so setup
        // must run before any request.
        webView = new WebView(adManager.getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                openClick(url);
                // Returning true keeps every navigation out of the banner WebView, so the ad page
                // itself never changes; the URL goes to openClick instead.
                return true;
            }
        });
        RelativeLayout top = createTopLevel(webView);
        top.addView(webView);
        return top;
    }

    @Override
    public boolean requestFreshAd() {
        String template = S2SAdFetch.template(partner, s2sVersion);
        if (template == null) {
            // No template at any URL means the partner was never asked, so this counts as OTHER
            // rather than no fill.
            failReason = OTHER;
            return false;
        }
        long start = System.currentTimeMillis();
        final S2SAdFetch fetch = new S2SAdFetch(this, partner, params, index, this);
        if (!fetch.run(adManager.getActivity(), template, AdManager.AD_REFRESH_TIMEOUT)) {
            // A failed fetch that used up the whole AD_REFRESH_TIMEOUT is reported as TIMEOUT. One
            // that ended sooner, because the template called fail(), is NO_FILL.
            failReason = System.currentTimeMillis() - start >= AdManager.AD_REFRESH_TIMEOUT ? TIMEOUT : NO_FILL;
            return false;
        }
        fingerPrint = fetch.getFingerPrint();
        // WebView calls must happen on the UI thread, so the load is posted and not awaited; true
        // is returned before the page has rendered.
        adManager.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadDataWithBaseURL(fetch.getBaseUrl(), fetch.getAd(), "text/html", "utf-8", null);
            }
        });
        return true;
    }

    private void openClick(String url) {
        Logger.debug(TAG, "click " + url);
        adClicked();
        Activity activity = adManager.getActivity();
        try {
            // The click is counted before opening, even if opening then fails. Lower-casing with
            // Locale.US keeps the .apk check independent of the device locale, for example the
            // Turkish dotted I.
            if (url.toLowerCase(Locale.US).endsWith(".apk") && !downloadManagerDisabled) {
                ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(
                        new DownloadManager.Request(Uri.parse(url)).setNotificationVisibility(
                                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED));
            } else if (useBuiltInBrowser) {
                // A null html makes showFullScreen load the URL itself; for a banner's link, the
                // browser's clicks and close need no handling.
                S2SAdFetch.showFullScreen(activity, url, null, new S2SAdFetch.FullScreenListener() {
                    public void onClicked() {
                    }

                    public void onClosed(boolean completed) {
                    }
                });
            } else {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        } catch (Exception e) {
            // Any failure, such as a missing download service, no activity for the intent or a bad
            // URI, is only logged.
            Logger.error(TAG, "cannot open " + url, e);
        }
    }

    /** The fingerprint the template reported with its ad. */
    @Override
    public int getFingerPrint() {
        return fingerPrint;
    }

    @Override
    public String getName() {
        return super.getName() + "-" + partner;
    }

    @Override
    public void finish() {
        // The view is taken out of the ad container before the WebView is destroyed.
        if (getAdView() != null) {
            removeView(getAdView());
        }
        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    public int getAdWidth() {
        // The template is told this banner's own size, while the screen values below come from the
        // ad manager.
        return getWidth();
    }

    @Override
    public int getAdHeight() {
        return getHeight();
    }

    @Override
    public int getScreenWidth() {
        return adManager.getScreenWidth();
    }

    @Override
    public int getScreenHeight() {
        return adManager.getScreenHeight();
    }

    @Override
    public float getDPI() {
        return adManager.getDPI();
    }

    @Override
    public void logEvent(String event, String provider, int index) {
        // Provider and index are dropped because this provider is the one reporting; the
        // template's data, or null, goes to logSimpleEvent.
        logSimpleEvent(event, null);
    }

    @Override
    public void logEvent(String event, String provider, int index, String jsonData) {
        logSimpleEvent(event, jsonData);
    }

    @Override
    public void logClickedEvent() {
        // A click the template reports counts the same as a tapped link in openClick.
        adClicked();
    }

    /**
     * A banner is never closed, so there is nothing to record.
     */
    @Override
    public void logClosedEvent() {
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    /** S2S params go to the template as they are, so none are parsed here. */
    public static class GridParams extends BaseAdManager.GridParams {
    }
}

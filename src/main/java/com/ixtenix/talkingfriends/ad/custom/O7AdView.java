/*
 * Shows one banner image ad inside a layout that holds two WebViews used as a double buffer, plus
 * a transparent cover view on top that catches touches. nextAd posts a request to the ad server on
 * a background thread, builds an ImageAd from the JSON reply, and renders it into the hidden
 * WebView. It then reports onOk or onFailed to the listener, and the caller then calls switchViews
 * to show the new view and swap ad with pendingAd. A touch on the cover shades it on press and
 * opens the current ad's action URL on release. Volatile flags keep loads and clicks from
 * overlapping across threads, and setURL must run before nextAd because URL assembly reads
 * adServerUrl.
 */
package com.ixtenix.talkingfriends.ad.custom;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.ActionOpenType;
import com.ixtenix.funnetworks.util.ActionUtils;
import com.ixtenix.funnetworks.util.IntentCallback;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.UserIdConverter;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.O7AdInfo;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Displays ads on Android devices for talkingfriends
 *
 */
public class O7AdView extends RelativeLayout implements View.OnTouchListener {

	private static final String TAG = O7AdView.class.getName();

	private static final int BACKGROUND_COLOR = Color.TRANSPARENT;

	/**
	 * Banner size in dp, chosen in the constructor and multiplied by screen density when the
	 * layout is resized.
	 */
	private int AD_HEIGHT;
	private int AD_WIDTH;

	private WebView webView1;
	private WebView webView2;
	private View webViewCover;
	private Activity activity;
	private O7AdListener listener;

	private String adServerUrl;

	/**
	 * Set for the whole of processAdClick, so a second click arriving meanwhile returns at once.
	 */
	private volatile boolean adRedirectionInProgress = false;

	private volatile boolean processingAdClick = false;

	/**
	 * True from the start of nextAd until its worker finishes; it blocks new requests, press
	 * shading and in-ad link clicks.
	 */
	private volatile boolean downloadingAd;

	private boolean provideAdditionalParameters;

	/**
	 * Prepended to the device ID before hashing it into the cid parameter.
	 */
	private static final String DID_HASH_PREFIX = "DID_HASH_PREFIX_PLACEHOLDER";

	/**
	 * Selects the WebView that the next ad loads into: true means webView1. It starts false, so
	 * the first ad renders into the already visible webView2.
	 */
	private boolean loadingWebView1;

	private Ad ad;

	/**
	 * Written by the loader thread and swapped with ad on the UI thread in switchViews.
	 */
	private volatile Ad pendingAd;

	public O7AdView(Activity activity, O7AdListener listener, int maxAdWidth) {
		super(activity);
		this.activity = activity;
		this.listener = listener;
		
		// Picks the largest standard banner that fits: a maxAdWidth of 500 gives 468x60, and
		// anything below 468 gives 320x50.
		if (maxAdWidth >= 728) {
			AD_WIDTH = 728;
			AD_HEIGHT = 90;
		} else if (maxAdWidth >= 468) {
			AD_WIDTH = 468;
			AD_HEIGHT = 60;
		} else {
			AD_WIDTH = 320;
			AD_HEIGHT = 50;
		}
		
		webView1 = createWebView();
		webView2 = createWebView();
		if (Build.VERSION.SDK_INT >= 11) {
			webView1.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			webView2.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		addView(webView1);
		webView1.setVisibility(View.GONE);
		addView(webView2);
		
		// Added last so it lies above both WebViews and receives ad taps.
		webViewCover = new View(activity);
		webViewCover.setBackgroundColor(BACKGROUND_COLOR);
		webViewCover.setOnTouchListener(this);
		addView(webViewCover);

	}

	public void setURL(String adServerUrl, boolean provideAdditionalParameters) {
		this.adServerUrl = adServerUrl;
		this.provideAdditionalParameters = provideAdditionalParameters;
	}

	public void nextAd() {
		// A refused request is reported through onFailed without starting any thread.
		if (downloadingAd) {
			Log.v(TAG, "Cannot request new ad. Some ad loading is already in progress.");
			listener.onFailed(this, "Cannot request new ad. Some ad loading is already in progress.", null);
			return;
		} else if (processingAdClick) {
			Log.v(TAG, "Cannot request new ad. Ad click processing is in progress.");
			listener.onFailed(this, "Cannot request new ad. Ad click processing is in progress.", null);
			return;
		}
		downloadingAd = true;
		// The outer thread only waits on the task, so nextAd returns to the caller at once.
		new Thread () {
			public void run() {
				FutureTask<Ad> adFutureTask = new FutureTask<Ad>(new Callable<Ad>() {
					public Ad call() throws Exception {
						Ad ad = getAdFromAdServer();
						if (ad != null && !Thread.currentThread().isInterrupted()) {
							displayAdInWebView(ad);
						}
						return ad;
					}
				});
				try {
					// The task runs on its own thread, so get waits at most the timeout for its
					// result or rethrows its exception into the catch. A loaded ad is kept in
					// pendingAd until switchViews moves it into ad, which onTouch reads.
					new Thread(adFutureTask).start();
					Ad loadedAd = adFutureTask.get(AdManager.AD_REFRESH_TIMEOUT, TimeUnit.MILLISECONDS);
					if (loadedAd == null) {
						listener.onFailed(O7AdView.this, null, null);
					} else {
						pendingAd = loadedAd;
						listener.onOk(O7AdView.this);
					}
				} catch (Exception e) {
					listener.onFailed(O7AdView.this, "An exception occured while loading ad.", e);
					Log.e(TAG, "An exception occured while loading ad.", e);
				} finally {
					// Interrupts the worker if it is still running, for example after a timeout,
					// which ends the render wait in displayAdInWebView; this has no effect once
					// the task has completed.
					adFutureTask.cancel(true);
					downloadingAd = false;
				}
			}
		}.start();
	}

	/**
	 * Returns null on a "no ad" reply or on any request or parse failure; if gridData cannot be
	 * read it stays null and is still passed on.
	 */
	private Ad getAdFromAdServer() {
		String userAgent = AdManager.getAdManagerCallback().getUserAgent();
		String postBody = null;

		String gridData = null;
		try {
			gridData = Util.retrieveData(AdManager.getAdManagerCallback().getActivity(), "gridData");
		} catch (IOException e) {}

		postBody = "ia=" + Util.getIas(activity, gridData);
		String url = assembleAdRequestUrl();
		Log.v(TAG, "Outfit7 ad server URL: " + url + ", postBody: "+postBody);
		
		String json = null;
		try {
			json = RESTClient.getString(FunNetworks.replaceApps2Maybe(url, FunNetworks.getBaseUrl(activity), activity), postBody, RESTClient.RequestType.POST, userAgent);
			JSONObject jsonResponse = new JSONObject(json);

			try {
				// A reply without a "code" key throws here and is ignored, so a normal ad reply
				// goes on to parsing.
				String code = jsonResponse.getString("code");
				if ("no ad".equals(code)) {
					return null;
				}
			} catch (Exception e) {
				/* IGNORE */
			}

			JSONObject jsonAd = jsonResponse.getJSONObject("ad");
			String actionUrl = FunNetworks.replaceApps2Maybe(jsonAd.getString("actionURL"), FunNetworks.getBaseUrl(activity), activity);
			String imgUrl = FunNetworks.replaceApps2Maybe(jsonAd.getString("imageURL"), FunNetworks.getBaseUrl(activity), activity);
			return new ImageAd(imgUrl, actionUrl);
		} catch (Exception e) {
			String message = "Exception occured while obtaining ad data from: " + url;
			if (json != null) {
				message += "\nJSON: " + json;
			}
			Log.v(TAG, message, e);
			return null;
		}
	}

	private String assembleAdRequestUrl() {

		StringBuilder b = new StringBuilder();
		b.append(adServerUrl);
		// Starts the query with "?" for a URL that has none yet, and otherwise appends with "&".
		b.append(adServerUrl.indexOf("?") == -1? "?" : "&");
		if (provideAdditionalParameters) {
			// Renames the shared parameters, such as "&w=" to "&width=", so they don't clash with
			// this method's own w and h.
			b.append(FunNetworks.parameterString(0,0,activity, false, false, false).replace("/?appname=", "appid=").replace("&w=", "&width=").replace("&h=", "&height="));
			b.append("&platform=Android" + AdManager.getAdManagerCallback().getAdManager().getMarketSpecificGridString());
			b.append("&cid=" + sha1(DID_HASH_PREFIX + Util.getUDID(activity, false)));
			b.append("&");
		}
		b.append("w=" + Integer.toString(AD_WIDTH));
		b.append("&h=" + Integer.toString(AD_HEIGHT));

		String clientId = Util.getReportingID(activity);
		if (clientId != null) {
			b.append("&rId=" + URLEncoder.encode(clientId));
		}

		O7AdInfo adInfo = AdManager.getAdInfo(activity);
		// Sends the converted advertising ID when its use is allowed and it is present; otherwise
		// the Android ID parameter is sent.
		if (adInfo.canUse && adInfo.ID != null) {
			b.append("&aid=");
			b.append(URLEncoder.encode(UserIdConverter.udidToUid(adInfo.ID, activity)));
		} else {
			b.append(FunNetworks.getAndroidIdParam(activity));
		}

		Logger.debug("==766==", "url = " + b);
		return b.toString();
	}

	private static String sha1(String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			digest.reset();
			digest.update(s.getBytes("UTF-8"));
			byte[] hash = digest.digest();
	     
			// BigInteger drops leading zeros, so the hex is padded to two characters per byte; a
			// SHA-1 digest starting with byte 0x0a yields 39 digits and gets one "0" prepended,
			// giving 40.
			String hex = new BigInteger(1, hash).toString(16);
			final int hexLength = hash.length << 1;		
			int nFillZeros = hexLength - hex.length();
			for (int i = 0; i < nFillZeros; i++) {
				hex = "0" + hex;
			}
			return hex;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Blocks the calling background thread until the WebView reports progress 100 or the thread is
	 * interrupted, then resizes on
	 * the UI thread. Loads into the view chosen by loadingWebView1, which switchViews flips.
	 */
	private void displayAdInWebView(Ad ad) {
		ImageAd a = (ImageAd) ad;
		// HTML-encodes both URLs so that quotes or ampersands stay inside the attribute values.
		String body = "<a href=\""+ TextUtils.htmlEncode(a.getActionUrl()) +"\"><img src=\"" + TextUtils.htmlEncode(a.getImageUrl()) + "\" border=\"0\" height=\"" + AD_HEIGHT + "\" width=\"" + AD_WIDTH + "\"/></a>";
		Log.v(TAG, "HTML Ad string: " + body);
		
		final StringBuilder b = new StringBuilder();
		b.append("<html>");
		b.append("<meta http-equiv=\"Content-Type\" content=\"text/html charset=UTF-8\">");
		b.append("<body style=\"margin: 0;\">");
		b.append(body);
		b.append("</body>");
		b.append("</html>");

		// The target view is fixed when the method is called, so a later switchViews does not
		// redirect this load.
		final WebView webView = loadingWebView1 ? webView1 : webView2;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				webView.loadData(b.toString(), "text/html", null);
			}
		});
		
		// wait for webView to render its content
		class ProgressHolder {
			int progress;
		}
		final ProgressHolder holder = new ProgressHolder();
		// Each round posts a read of getProgress to the UI thread and waits for its notify. The
		// lock is taken before posting, and the UI runnable can only notify after wait releases
		// it, so the notify cannot be lost. Rounds are spaced 500 ms apart.
		while (holder.progress < 100) {
			synchronized (holder) {
				final WebView wv = webView;
				
				activity.runOnUiThread(new Runnable() {
					public void run() {
						holder.progress = wv.getProgress();
						synchronized (holder) {
							holder.notify();
						}
					}
				});
				
				try {
					holder.wait();
				} catch (InterruptedException e) { return; }
			}
			
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Log.e(TAG, null, e);
				return;
			}
		}
		
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Converts dp to pixels: at density 2, a 320x50 ad becomes 640x100.
				if (webView.getProgress() >= 100) {
					DisplayMetrics metrics = new DisplayMetrics();
					activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
					
					int width = (int) (metrics.density * AD_WIDTH);
					int height = (int) (metrics.density * AD_HEIGHT);
					
					ViewGroup.LayoutParams params = getLayoutParams();
					params.width = width;
					params.height = height;
					setLayoutParams(params);
					
					// When the view is visible, it is hidden and shown again through two runnables
					// queued in order on its handler.
					if (getVisibility() == View.VISIBLE) {
						post(new Runnable() {
							public void run() {
								setVisibility(View.GONE);
							}
						});
						post(new Runnable() {
							public void run() {
								setVisibility(View.VISIBLE);
							}
						});
					}
				}
			}
		});
	}
	
	private WebView createWebView() {
		WebView webView = new WebView(activity);
		webView.setBackgroundColor(BACKGROUND_COLOR);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		
		LinearLayout.LayoutParams layout_params = new android.widget.LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		webView.setLayoutParams(layout_params);
		
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		
		webView.setOnTouchListener(this);
		
		// route link clicks inside the ad through processAdClick
		webView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				// The o7urlhttp scheme is mapped to http before the URL is handled as a click.
				if (url.startsWith("o7urlhttp://")) {
					url = url.replace("o7urlhttp://", "http://");
				}
				// During a download, link loads are swallowed without counting as a click.
				// Returning true in every case keeps the WebView from navigating away from the ad.
				if (downloadingAd) {
					return true;
				}
				
				view.stopLoading();
				processAdClick(url);
				return true;
			}
		});
		return webView;
	}

	public boolean onTouch(View view, MotionEvent event) {
		
		// touches on the web views only request focus; clicks are handled through the cover view
		if(view.equals(webView1) || view.equals(webView2)) {
			view.requestFocusFromTouch();
			return false;
		}
		
		if (event.getAction() == MotionEvent.ACTION_UP) {
			unshadeAdArea();
			// A release opens the shown ad's action URL; with no ad it passes null, which only
			// clears the shade.
			processAdClick(ad == null? null : ad.getActionUrl());
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// While busy, the press is refused and the area stays unshaded.
			if (downloadingAd || processingAdClick || adRedirectionInProgress) {
				unshadeAdArea();
				return false;
			}
			shadeAdArea();
			// Consuming the press is what makes the later release and cancel events reach this
			// listener.
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
			unshadeAdArea();
		}
		return false;
	}

	private void processAdClick(String url) {
		if (adRedirectionInProgress) {
			return;
		}
		// Set before anything else, and cleared on every path, including the finally block.
		adRedirectionInProgress = true;
		
		if (processingAdClick || url == null) {
			adRedirectionInProgress = false;
			unshadeAdArea();
			return;
		}
		// The listener hears of the click before the URI is opened; a failed open is only logged.
		listener.onClick();
		processingAdClick = true;
		try {
			ActionOpenType type = ActionUtils.openByUri(activity, Uri.parse(url), new IntentCallback() {
				public void setProperties(Intent intent) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
			}, null, -1);

			if (type == ActionOpenType.O7MSG) {
				AdManager.getAdManagerCallback().logEvent("SmsOpened", "source", "ad");
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception occured while processing ad click", e);
		} finally {
			processingAdClick = false;
			adRedirectionInProgress = false;
		}
	}
	
	/**
	 * Shows the view that was just loaded, hides the other, and flips loadingWebView1. For
	 * example, the first ad goes into webView2, and after this call webView2 is shown and the next
	 * load goes into the hidden webView1. Swapping ad with pendingAd makes ad the one now shown,
	 * so call this only after onOk.
	 */
	public void switchViews() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (loadingWebView1) {
					webView2.setVisibility(View.GONE);
					webView1.setVisibility(View.VISIBLE);
				} else {
					webView1.setVisibility(View.GONE);
					webView2.setVisibility(View.VISIBLE);
				}
				loadingWebView1 = !loadingWebView1;
				Ad shownAd = ad;
				ad = pendingAd;
				pendingAd = shownAd;
				unshadeAdArea();
			}
		});
	}
	
	private void shadeAdArea() {
		// Black at alpha 100 of 255 shades the ad while it is pressed.
		int color = Color.argb(100, 0, 0, 0);
		webViewCover.setBackgroundColor(color);
	}
	
	private void unshadeAdArea() {
		webViewCover.setBackgroundColor(BACKGROUND_COLOR);
	}
}

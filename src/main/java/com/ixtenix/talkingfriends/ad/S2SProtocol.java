/*
 * Runs server-to-server ad scripts in a hidden WebView and gives them a JavaScript bridge. execJS
 * builds a WebView on the main thread, registers a JSInterface subclass under the name "o7s2s" and
 * loads the script HTML into it. The script reads device, network, locale, ad-size and user data
 * through the bridge, and issues HTTP requests with get or post; these run on the interface's own
 * handler thread, push status line, headers and body into a shared queue, then call a named
 * JavaScript function on the main thread so the script can drain the queue with getResult. finish
 * later destroys the WebView and thread, while pinJSInterface and unpinJSInterface hold or release
 * a strong reference to the interface.
 */
package com.ixtenix.talkingfriends.ad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.AgeGenderCheckHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import o7.org.nexage.sourcekit.mraid.internal.MRAIDHtmlProcessor;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class S2SProtocol {

  private static final String TAG = "==800==";

  /**
   * Supplies the ad slot and screen metrics that the script reads through adWidth, adHeight,
   * screenWidth, screenHeight and dpi; each bridge call forwards to it unchanged.
   */
  static public interface JSCallback {
    int getAdWidth();
    int getAdHeight();
    int getScreenWidth();
    int getScreenHeight();
    float getDPI();
  }

  /**
   * Base of the object exposed to the script; subclasses supply logging, failure reporting,
   * payload, params, fingerprint and base URL, while the rest is shared here. Each instance starts
   * its own handler thread in the constructor, and only the delayed task scheduled by finish quits
   * it.
   */
  public abstract static class JSInterface {
    protected WebView wv;

    // There are two queues, one for the UI thread, the other for the async
    // message sending. Some methods run on the UI thread (exec()), whereas
    // others (s2sq-* thread) run on a separate thread.
    protected Handler handler, qhandler;
    /**
     * Besides running qhandler, its liveness is what finish checks before tearing down, so the
     * teardown work is skipped once the thread has stopped.
     */
    private HandlerThread handlerThread;
    private JSCallback adProvider;

    /**
     * handler is the shared main-looper handler; qhandler runs on a new thread named after
     * hashCode, so the requests of one interface run one at a time in the order they were posted.
     */
    public JSInterface(JSCallback p) {
      adProvider = p;
      handler = S2SProtocol.handler;

      handlerThread = new HandlerThread("s2sq-" + hashCode());
      handlerThread.start();
      qhandler = new Handler(handlerThread.getLooper());
    }

    /**
     * Must run before any method that uses wv or userAgent; execJS calls it while registering the
     * interface. It captures the WebView's default user agent, which setUserAgent may later
     * replace, and returns this so it can be passed straight to addJavascriptInterface.
     */
    public JSInterface setup(WebView wv) {
      this.wv = wv;
      this.userAgent = wv.getSettings().getUserAgentString();
      return this;
    }

    @JavascriptInterface
    public abstract void logEvent(String s);

    @JavascriptInterface
    public abstract void logEventData(String name, String data);

    /**
     * Hook for subclasses, called from finish's delayed task after the WebView is destroyed and
     * the handler thread is told to quit; the default does nothing.
     */
    protected void destroy() {

    }

    @JavascriptInterface
    public void finish() {
      Logger.debug(TAG, "finish()");
      // Schedule webView destroy in 3s
      Handler mainHandler = new Handler(Looper.getMainLooper());
      // WebView must be used on the UI thread, so the teardown is posted to the main looper; after
      // 3000 ms it destroys wv, quits the request thread and calls destroy.
      mainHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          Logger.debug(TAG, "Destroying template WebView.");
          if (handlerThread.isAlive()) {
            Logger.debug(TAG, "destroy = " + wv);
            wv.destroy();
            // Also kill handler thread
            handlerThread.quit();
            // Let subclasses clean up
            destroy();
          }
        }
      }, 3000L);
    }

    @JavascriptInterface
    public abstract void fail();

    @JavascriptInterface
    public String getDeviceID() {
      // The advertising ID is preferred; the app's own unique user ID is used only when getAAID
      // returns null. When the advertising ID may not be used getAAID returns an empty string, and
      // that is returned as is.
      String s = getAAID();
      if (s == null) {
        s = Util.getUniqueUserID(AdManager.getAdManagerCallback().getActivity());
      }
      Logger.debug(TAG, "getDeviceID = " + s);
      return s;
    }

    @JavascriptInterface
    public String getIPAddress() {
      String s = Util.getIPAddress();
      Logger.debug(TAG, "ip = " + s);
      return s;
    }

    @JavascriptInterface
    public String urlEncode(String s) {
      if( s == null ) return null;
      // The one-argument encoder uses the platform default charset and turns spaces into '+', so
      // "a b/c" becomes "a+b%2Fc"; null in gives null out.
      return URLEncoder.encode(s);
    }

    protected String userAgent;

    @JavascriptInterface
    public String getUserAgent() {
      Logger.debug(TAG, "userAgent = " + userAgent);
      // Encoded so the script can place it into a query string; null if setup has not run and
      // setUserAgent was never called.
      return urlEncode(userAgent);
    }

    @JavascriptInterface
    public String getUserAgentUnencoded() {
      Logger.debug(TAG, "userAgent = " + userAgent);
      return userAgent;
    }

    @JavascriptInterface
    public boolean isTestMode() {
      BaseAdManager am = AdManager.getAdManagerCallback().getAdManager();
      boolean b = am.runAdsInTestMode();
      Logger.debug(TAG, "testMode = " + b);
      return b;
    }

    @JavascriptInterface
    public String getPackageName() {
      Activity a = AdManager.getAdManagerCallback().getActivity();
      String s = a.getPackageName();
      Logger.debug(TAG, "package = " + s);
      return s;
    }

    @JavascriptInterface
    public String getCountryCode() {
      Activity a = AdManager.getAdManagerCallback().getActivity();
      String s = Util.getCountryCode(a);
      Logger.debug(TAG, "cc = " + s);
      return s;
    }

    @JavascriptInterface
    public String getSIMOperator() {
      Activity a = AdManager.getAdManagerCallback().getActivity();
      String s = Util.getSIMOperator(a);
      Logger.debug(TAG, "SIM operator = " + s);
      return s;
    }

    @JavascriptInterface
    public String getNetworkOperator() {
      Activity a = AdManager.getAdManagerCallback().getActivity();
      String s = Util.getNetworkOperator(a);
      Logger.debug(TAG, "Net operator = " + s);
      return s;
    }

    @JavascriptInterface
    public String getConnTypeName() {
      Activity a = AdManager.getAdManagerCallback().getActivity();
      String s = Util.getConnTypeName(a);
      Logger.debug(TAG, "getConnTypeName = " + s);
      return s;
    }

    @JavascriptInterface
    public String getConnSubtypeName() {
      Activity a = AdManager.getAdManagerCallback().getActivity();
      String s = Util.getConnSubtypeName(a);
      Logger.debug(TAG, "getConnSubtypeName = " + s);
      return s;
    }

    @JavascriptInterface
    public boolean canTrackUser() {
      // Device can track a user?
      AdManager.getAdManagerCallback().getAdManager();
      O7AdInfo ai = AdManager.getAdInfo(AdManager.getAdManagerCallback().getActivity());
      // Tracking needs all three: usable advertising info, limit-ad-tracking off and app-level
      // tracking not disabled. For example canUse true with isLAT true gives false regardless of
      // the app setting.
      boolean deviceCanTrackUser = ai.canUse && !ai.isLAT;
      Logger.debug(TAG, "deviceCanTrackUser = " + deviceCanTrackUser);

      // App is allowed to track a user?
      boolean appCanTrackUser = !AdManager.isAdTrackingDisabled();
      Logger.debug(TAG, "appCanTrackUser = " + appCanTrackUser);

      // Allowed to track...
      boolean canTrackUser = deviceCanTrackUser && appCanTrackUser;
      Logger.debug(TAG, "canTrackUser = " + canTrackUser);

      return canTrackUser;
    }

    @JavascriptInterface
    public int adWidth() {
      return adProvider.getAdWidth();
    }

    @JavascriptInterface
    public int adHeight() {
      return adProvider.getAdHeight();
    }

    @JavascriptInterface
    public int screenWidth() {
      return adProvider.getScreenWidth();
    }

    @JavascriptInterface
    public int screenHeight() {
      return adProvider.getScreenHeight();
    }

    @JavascriptInterface
    public float dpi() {
      return adProvider.getDPI();
    }

    /**
     * Returns the S2S version.
     */
    @JavascriptInterface
    public int getVersion() {
      return S2S_VERSION;
    }

    @JavascriptInterface
    public abstract String getTimestampAndPayload();

    @JavascriptInterface
    public abstract String getParams();

    /**
     * No-op hook; subclasses may override it to receive the tracker URLs from the script.
     */
    @JavascriptInterface
    public void setImpressionTrackers(final String[] a) {
      // do nothing
    }

    @JavascriptInterface
    public void setClickTrackers(final String[] a) {
      // do nothing
    }

    @JavascriptInterface
    public void jsLog(final String msg) {
      // Log in chunks of 100 chars.
      for (int i = 0; i < msg.length(); i = i + 100) {
        Logger.debug(TAG, "==JSLOG== " +
            msg.substring(i, (i + 100 >= msg.length() ? msg.length() : i + 100)));
      }
    }

    @JavascriptInterface
    public String getLocale() {
      return Locale.getDefault().toString();
    }

    @JavascriptInterface
    public boolean isCoppaCompliant() {
      BaseAdManager am = AdManager.getAdManagerCallback().getAdManager();
      // Reports the ad manager's useCMAds flag unchanged.
      return am.useCMAds();
    }

    @JavascriptInterface
    public abstract void setFingerPrint(int x);

    @JavascriptInterface
    public abstract void setBaseUrl(final String url);

    @JavascriptInterface
    public String getAndroidID() {
      String androidId = Util.getAndroidId(AdManager.getAdManagerCallback().getActivity());

      // Prepend 0 so the value has a length of at least 16
      while (androidId != null && androidId.length() < 16) androidId = "0" + androidId;

      return androidId;
    }

    @JavascriptInterface
    public String SHA1(String s) {
      return Util.SHA1(s);
    }

    @JavascriptInterface
    public void storeAd(String ad) {
      // do nothing
    }

    @JavascriptInterface
    public void loadAd(String fnUrl) {
      // do nothing
    }

    /**
     * Resolves the request host on a separate thread so the wait can be bounded by
     * AD_REFRESH_TIMEOUT, since InetAddress.getByName takes no timeout. A failed lookup, a timeout
     * or an interrupted wait all leave addr null and throw UnknownHostException, which get and
     * post catch and turn into O7ERROR entries; a timed-out lookup thread keeps running on its
     * own.
     */
    private void checkHostName(HttpUriRequest req) throws UnknownHostException {
      // The host name of the request URI
      final String host = req.getURI().getHost();

      class HostNameLookup extends Thread {
        InetAddress addr;
        @Override
        public void run() {
          try {
            Logger.debug(TAG, "host = " + host);
            addr = InetAddress.getByName(host);
            Logger.debug(TAG, "addr = " + addr);
          } catch (Exception e) {
          }
        }
      }

      HostNameLookup hnl = new HostNameLookup();
      hnl.start();
      try {
        hnl.join((int) AdManager.AD_REFRESH_TIMEOUT);
      } catch (InterruptedException e) {
      }
      if( hnl.addr == null ) {
        throw new UnknownHostException(host);
      }
    }

    @JavascriptInterface
    public void setUserAgent(String ua) {
      userAgent = ua;
    }

    /**
     * Reads the whole entity into memory, inflates it 1024 bytes at a time and decodes the result
     * as UTF-8; read returns -1 at end of stream, which stops the loop. The output stream is
     * closed before the gzip stream.
     */
    private String unzipContent(HttpEntity e) throws IOException {
      Logger.debug(TAG, "Unzipping content");
      byte[] content = EntityUtils.toByteArray(e);
      ByteArrayInputStream is = new ByteArrayInputStream(content);
      GZIPInputStream gzis = new GZIPInputStream(is);
      byte[] buf = new byte[1024];

      try {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
          int bytesRead = 0;
          while ((bytesRead = gzis.read(buf)) > 0) {
            baos.write(buf, 0, bytesRead);
          }
          return new String(baos.toByteArray(), "UTF-8");
        }
        finally {
          baos.close();
        }
      }
      finally {
        gzis.close();
      }
    }

    @JavascriptInterface
    public void get(final String url, final String nextFunction) {
      Logger.debug(TAG, "get, nextFunction = " + nextFunction);

      Logger.debug(TAG, "get, url = " + url);
      // A mutable holder, because the anonymous Runnable can only capture final locals; it counts
      // the entries offered so the finally block knows how many O7ERROR to add.
      final class ResultCounter {
        int expectedResults = 3;
        int nResults = 0;
      }
      final ResultCounter resultCounter = new ResultCounter();

      qhandler.post(new Runnable() {
        @Override
        public void run() {
          // A new client per request, shut down in the finally block once the results are queued.
          HttpClient c = new DefaultHttpClient();
          try {

            HttpParams p = c.getParams();
            p.setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
            Logger.debug(TAG, "get, ua = " + userAgent);
            // set connection established timeout
            HttpConnectionParams.setConnectionTimeout(p, AdManager.getAdManagerCallback()
                .getAdManager().getConnectionEstablishedTimeout());
            // set socket timeout
            HttpConnectionParams.setSoTimeout(p, AdManager.getAdManagerCallback().getAdManager()
                .getSocketTimeout());
            HttpUriRequest req = new HttpGet(url);
            // Asks for gzip; the body is inflated only when the response's Content-Encoding header
            // actually says gzip.
            req.setHeader("Accept-Encoding", "gzip");

            // Resolving first bounds the DNS wait; an unresolvable host throws before execute and
            // ends up as three O7ERROR entries.
            checkHostName(req);

            HttpResponse res = c.execute(req);

            final StatusLine statusLine = res.getStatusLine();
            Logger.debug(TAG, "statusLine = " + statusLine);

            // Locked because getResult is called from the WebView's JavaScript bridge thread while
            // this runs on the request thread.
            synchronized (results) {
              results.offer(statusLine.toString());
              resultCounter.nResults++;
            }

            // Only a 200 response yields headers and body; any other status leaves two slots for
            // the O7ERROR padding, as does a null entity.
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
              HttpEntity content = res.getEntity();

              if (content != null) {
                try {
                  final Header[] headers = res.getAllHeaders();
                  Logger.debug(TAG, "headers = " + Arrays.asList(headers));

                  synchronized (results) {
                    results.offer(Arrays.asList(headers).toString());
                    resultCounter.nResults++;
                  }

                  String resultContent = null;

                  // check if response is gzipped
                  final Header contentEncoding = res
                      .getFirstHeader(HTTP.CONTENT_ENCODING);
                  if (contentEncoding != null
                      && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                    resultContent = unzipContent(content);
                  } else {
                    resultContent = EntityUtils.toString(content, "UTF-8");
                  }
                  Logger.debug(TAG, "content = " + resultContent);

                  synchronized (results) {
                    results.offer(resultContent);
                    resultCounter.nResults++;
                  }

                } finally {
                  // Releases the entity even when decoding failed, so the connection is freed
                  // before shutdown.
                  content.consumeContent();
                }
              }
            }
          } catch (Exception e) {
            // Exceptions are only logged; the script learns of them through the O7ERROR entries
            // added below.
            Logger.debug(TAG, "" + e, e);
          } finally {
            // Fill missing results with O7ERROR so the JSInterface object does
            // not wait for other results.
            synchronized (results) {
              // For example an exception after the status line leaves nResults at 1, so two
              // O7ERROR entries are added to make three.
              for (int i = resultCounter.nResults; i < resultCounter.expectedResults; i++) {
                results.offer("O7ERROR");
              }
            }

            c.getConnectionManager().shutdown();
            // The callback goes to the main thread because wv may only be used there; if loadUrl
            // throws, the interface reports fail and schedules its own teardown.
            handler.post(new Runnable() {
              @Override
              public void run() {
                try {
                  Logger.debug(TAG, "+ loadUrl = " + wv);
                  wv.loadUrl("javascript:" + nextFunction + "();");
                  Logger.debug(TAG, "- loadUrl");
                } catch (Throwable e) {
                  fail();
                  finish();
                }
              }
            });

          }
        }
      });
    }

    @JavascriptInterface
    public void post(final String url,
                     final String[] headers,
                     final String postData,
                     final String nextFunction){
      Logger.debug(TAG, "post, nextFunction = " + nextFunction);
      Logger.debug(TAG, "post, url = " + url);
      Logger.debug(TAG, "post, headers = " + Arrays.asList(headers));
      Logger.debug(TAG, "post, body = " + postData);

      final class ResultCounter {
        int expectedResults = 3;
        int nResults = 0;
      }
      final ResultCounter resultCounter = new ResultCounter();

      qhandler.post(new Runnable() {
        @Override
        public void run() {
          HttpClient c = new DefaultHttpClient();
          try {

            HttpParams p = c.getParams();
            p.setParameter(CoreProtocolPNames.USER_AGENT, userAgent);

            Logger.debug(TAG, "post, ua = " + userAgent);
            HttpConnectionParams.setConnectionTimeout(p, (int) AdManager.AD_REFRESH_TIMEOUT);
            HttpConnectionParams.setSoTimeout(p, (int) AdManager.AD_REFRESH_TIMEOUT);

            HttpPost req = new HttpPost(url);
            req.setHeader("Accept-Encoding", "gzip");

            checkHostName(req);

            // Pairs are read as name, value, so ["A","1","B","2"] sets A and B. An empty or
            // odd-length array sets no pair at all. They are set after Accept-Encoding, so a pair
            // with that name replaces it.
            if (headers.length > 0 && headers.length % 2 == 0) {
              for (int i = 0; i < headers.length; i = i + 2) {
                req.setHeader(headers[i], headers[i+1]);
              }
            }

            req.setEntity(new StringEntity(postData, "UTF-8"));
            HttpResponse res = c.execute(req);

            final StatusLine statusLine = res.getStatusLine();
            Logger.debug(TAG, "statusLine = " + statusLine);

            synchronized (results) {
              results.offer(statusLine.toString());
              resultCounter.nResults++;
            }

            // In debug mode the error body of a non-200 response is also returned to the script.
            if (statusLine.getStatusCode() == HttpStatus.SC_OK
                || AdManager.getAdManagerCallback().isInDebugMode()) {
              HttpEntity content = res.getEntity();

              if (content != null) {
                try {
                  // This local hides the headers parameter; from here on headers means the
                  // response headers.
                  final Header[] headers = res.getAllHeaders();
                  Logger.debug(TAG, "headers = " + Arrays.asList(headers));

                  synchronized (results) {
                    results.offer(Arrays.asList(headers).toString());
                    resultCounter.nResults++;
                  }

                  String resultContent = null;

                  // Check if response is gzipped
                  final Header contentEncoding = res
                      .getFirstHeader(HTTP.CONTENT_ENCODING);
                  if (contentEncoding != null
                      && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                    resultContent = unzipContent(content);
                  } else {
                    resultContent = EntityUtils.toString(content, "UTF-8");
                  }
                  Logger.debug(TAG, "content = " + resultContent);

                  synchronized (results) {
                    results.offer(resultContent);
                    resultCounter.nResults++;
                  }

                } finally {
                  content.consumeContent();
                }
              }
            }
          } catch (Exception e) {
            Logger.debug(TAG, "" + e, e);
          } finally {
            // Fill missing results with O7ERROR so the JSInterface object does
            // not wait for other results.
            synchronized (results) {
              for (int i = resultCounter.nResults; i < resultCounter.expectedResults; i++) {
                results.offer("O7ERROR");
              }
            }

            c.getConnectionManager().shutdown();
            handler.post(new Runnable() {
              @Override
              public void run() {
                try {
                  wv.loadUrl("javascript:" + nextFunction + "();");
                } catch (Throwable e) {
                  fail();
                  finish();
                }
              }
            });
          }
        }
      });
    }

    /**
     * FIFO shared by every get and post of this interface; request threads add to it and getResult
     * removes from it, always under its own lock.
     */
    private Queue<String> results = new LinkedList<String>();

    @JavascriptInterface
    public String getResult() {
      synchronized (results) {
        Logger.debug(TAG, "getResult, results = " + results);
        // Returns null once the queue is empty, so reading more entries than were queued gives
        // null.
        if (results.isEmpty()) return null;
        return results.poll();
      }
    }

    @JavascriptInterface
    public String getBuildInfo(String clazz, String key) {
      try {
        // clazz is appended to "android.os.Build", so "" with key "MODEL" reads Build.MODEL and
        // "$VERSION" with key "SDK_INT" reads Build.VERSION.SDK_INT, both as strings. Any
        // reflection error or null field value ends in null.
        Class<?> c = Class.forName("android.os.Build" + clazz);
        return c.getDeclaredField(key).get(null).toString();
      } catch (Throwable e) {
        Logger.debug(TAG, "" + e, e);
      }
      return null;
    }

    @JavascriptInterface
    public String getTelephonyInfo(String key) {
      try {
        Activity a = AdManager.getAdManagerCallback().getActivity();
        TelephonyManager telmgr = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
        // Calls the no-argument method named key, such as "getNetworkOperatorName", on the
        // TelephonyManager's runtime class; getDeclaredMethod finds only methods declared on that
        // exact class. Any failure, including a null return, gives null.
        return telmgr.getClass().getDeclaredMethod(key, (Class[]) null)
            .invoke(telmgr, (Object[]) null).toString();
      } catch (Throwable e) {
        Logger.debug(TAG, "" + e, e);
      }
      return null;
    }

    @JavascriptInterface
    public String getLatestIP() {
      Activity a = AdManager.getAdManagerCallback().getActivity();
      BaseAdManager.JSONResponse gridAdResponse = null;

      try {
        // A missing or unreadable stored "jsonResponse" leaves gridAdResponse null, so gridIp is
        // null too.
        gridAdResponse = Util.JSONToObj(a, "jsonResponse", BaseAdManager.JSONResponse.class);
      } catch (IOException e) {
        Logger.debug(TAG, "could not read jsonResponse");
      }

      BaseAdManager.JSONResponse periodicAdResponse = BaseAdManager.usePeriodicAdsOverGridAds(a,
          BaseAdManager.JSONResponse.class);
      String gridIp = gridAdResponse != null ? gridAdResponse.ip : null;
      // The periodic ad response's IP is used only when that response exists and its ip is not
      // null; otherwise the grid response's IP is returned, which may itself be null.
      if (periodicAdResponse == null) {
        Logger.debug(TAG, "using gridAdResponse to acquire IP address: " + gridIp);
        // use grid ad response
        return gridIp;
      } else {
        Logger.debug(TAG, "using periodicAdResponse to acquire IP address: " +
            periodicAdResponse.ip);
        // use periodic ad response
        if (periodicAdResponse.ip == null) {
          return gridIp;
        } else {
          return periodicAdResponse.ip;
        }
      }
    }

    @JavascriptInterface
    public String getJSONData(String name) {
      String s = null;
      try {
        // Any failure is turned into a null result for the script.
        s = Util.retrieveData(AdManager.getAdManagerCallback().getActivity(), name);
      } catch (Exception e) {
        // do nothing, just return null
      }
      return s;
    }

    @JavascriptInterface
    public String getLocation() {
      String result = null;

      final Location loc = AdManager.getAdManagerCallback().getAdManager().getLocation();
      Logger.debug(TAG, "location = " + loc);
      // With no known location the script gets null instead of JSON.
      if (loc == null) return null;

      try {
        // Serialized as JSON with fields lat, lon and acc; latitude and longitude are narrowed to
        // float. A serialization failure returns null.
        class LocationInfo {
          public float lat = (float) loc.getLatitude();
          public float lon = (float) loc.getLongitude();
          public float acc = loc.getAccuracy();
        }

        result = Util.ObjToJSONString(new LocationInfo());
      } catch (Throwable e) {
      }
      return result;
    }

    /**
     * Not exposed to the script; lets Java code run the given JavaScript, without the
     * "javascript:" prefix, in wv on the main thread. Only valid after setup.
     */
    public void exec(final String js) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          wv.loadUrl("javascript:" + js);
        }
      });
    }

    @JavascriptInterface
    public String getPref(String fileName, String key) {
      Activity a = AdManager.getAdManagerCallback().getActivity();
      SharedPreferences pref = a.getSharedPreferences(fileName, Context.MODE_PRIVATE);
      // Reading through getAll accepts any stored type and returns its string form, so an Integer
      // 5 gives "5"; a missing key gives null.
      Object o = pref.getAll().get(key);
      if (o != null) {
        return o.toString();
      }
      return null;
    }

    @JavascriptInterface
    public String getAAID() {
      AdManager.getAdManagerCallback().getAdManager();
      O7AdInfo ai = AdManager.getAdInfo(AdManager.getAdManagerCallback().getActivity());
      // Returns an empty string when the advertising info may not be used, and null only if canUse
      // is true while ID is null.
      String s = ai.canUse ? ai.ID : "";
      Logger.debug(TAG, "getIDFA = " + s);
      return s;
    }

    @JavascriptInterface
    public String processHtml(String s) {
      return MRAIDHtmlProcessor.processRawHtml(s);
    }

    @JavascriptInterface
    public String getAppName() {
      return AdManager.getAdManagerCallback().getAppName();
    }

    @JavascriptInterface
    public int getUserAge() {
      BaseAdManager.AdManagerCallback amc = AdManager.getAdManagerCallback();
      int userAge = -1;
      boolean canPassAge = AgeGenderCheckHelper.canPassAge(amc.getActivity());
      if (canPassAge) {
        BaseAdManager am = amc.getAdManager();
        int yearOfBirth = am.getAgeGateYearOfBirth();
        if (yearOfBirth > 0) {
          Calendar calendar = Calendar.getInstance();
          int year = calendar.get(Calendar.YEAR);
          userAge = year - yearOfBirth;
          Logger.debug(TAG, "getUserAge() = " + userAge);
        } else {
          Logger.debug(TAG, "getUserAge() = yearOfBirth <= 0");
        }
      } else {
        Logger.debug(TAG, "getUserGender() = -1  canPassAge = " + canPassAge);
      }
      return userAge;
    }

    @JavascriptInterface
    public int getUserGender() {
      BaseAdManager.AdManagerCallback amc = AdManager.getAdManagerCallback();
      int userGender = -1;
      boolean canPassGender = AgeGenderCheckHelper.canPassGender(amc.getActivity());
      if (canPassGender) {
        amc.getAdManager();
        userGender = AdManager.getAgeGateUserGender(amc.getActivity());
        Logger.debug(TAG, "getUserGender() = " + userGender);
      } else {
        Logger.debug(TAG, "getUserGender() = -1  canPassGender = " + canPassGender);
      }
      return userGender;
    }

  }

  /**
   * A single thread, so pin and unpin run in the order they were submitted and the HashSet is only
   * ever touched from that one thread.
   */
  private static ExecutorService tpool = Executors.newFixedThreadPool(1);
  /**
   * Main-looper handler shared by execJS and every JSInterface for work that must touch a WebView.
   */
  private static Handler handler = new Handler(Looper.getMainLooper());

  // Strong references to pinned JSInterface objects (and through their wv
  // field to their WebViews), so they are not garbage collected while pinned.
  private static Set<JSInterface> jsInterfaces = new HashSet<JSInterface>();

  /**
   * Built on the application context so the WebView does not keep an Activity alive; JavaScript is
   * enabled because the loaded content is a script. finalize only logs.
   */
  private static class S2SWebView extends WebView {
    public S2SWebView(Context c) {
      super(c.getApplicationContext());

      getSettings().setJavaScriptEnabled(true);
    }

    @Override
    protected void finalize() throws Throwable {
      super.finalize();
      Logger.debug(TAG, "finalize = " + this);
    }
  }

  /**
   * Returned to the script by getVersion.
   */
  private static final int S2S_VERSION = 29;

  /**
   * Each call builds a new WebView on the main thread, so the caller's JSInterface ends up holding
   * the only reference to it through wv; pinning keeps both reachable.
   */
  public static void execJS(final Context c, final String content, final JSInterface jsInterface) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        WebView wv = new S2SWebView(c);
        Logger.debug(TAG, "new wv = " + wv);

        wv.setWebViewClient(new WebViewClient() {
          @Override
          public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.debug(TAG, "shouldOverrideUrlLoading = " + url);
            // Returning true keeps the WebView from navigating to any URL the page requests, so
            // the script page stays loaded.
            return true;
          }
        });

        wv.addJavascriptInterface(jsInterface.setup(wv), "o7s2s");

        // clear content
        wv.loadData("", "text/html", null);
        // load new content
        wv.loadDataWithBaseURL(null, content, "text/html", "utf-8", "");
      }
    });
  }

  /**
   * Adds the interface to the pinned set on the pool thread; pinning the same object twice keeps
   * one entry, since it is a Set. init copies the argument into the Runnable's own field.
   */
  public static void pinJSInterface(JSInterface jsInterface) {
    tpool.execute(new Runnable() {
      JSInterface jsInterface;

      Runnable init(JSInterface jsInterface) {
        this.jsInterface = jsInterface;
        return this;
      }

      @Override
      public void run() {
        jsInterfaces.add(jsInterface);
        Logger.debug("==1600==", "pin jsInterface " + jsInterface);
        Logger.debug(TAG, "+ jsInterfaces = " + jsInterfaces);
      }
    }.init(jsInterface));
  }

  /**
   * Removal runs on the same single thread as pinning, so an unpin submitted after a pin always
   * runs after it; removing an interface that is not pinned does nothing.
   */
  public static void unpinJSInterface(JSInterface jsInterface) {
    tpool.execute(new Runnable() {
      JSInterface jsInterface;

      Runnable init(JSInterface jsInterface) {
        this.jsInterface = jsInterface;
        return this;
      }

      @Override
      public void run() {
        jsInterfaces.remove(jsInterface);
        Logger.debug("==1600==", "unpin jsInterface " + jsInterface);
        Logger.debug(TAG, "- jsInterfaces = " + jsInterfaces);
      }
    }.init(jsInterface));

  }
}

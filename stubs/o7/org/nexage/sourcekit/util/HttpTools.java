// Stand-in for the VAST library's HttpTools: fires a tracking GET on its own thread through the
// project's RESTClient (which maps placeholder hosts to the local server) and drops the answer.
package o7.org.nexage.sourcekit.util;

import com.ixtenix.funnetworks.util.MyHttpResponse;
import com.ixtenix.funnetworks.util.RESTClient;

public class HttpTools {

    private static final String TAG = "HttpTools";

    public static void httpGetURL(final String url) {
        if (url == null || url.trim().isEmpty()) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    MyHttpResponse response = RESTClient.getResponse(url.trim(), null, RESTClient.RequestType.GET,
                            null, new StringBuilder());
                    VASTLog.d(TAG, url + " -> " + response.getResponseCode());
                    response.closeConnection();
                } catch (Exception e) {
                    VASTLog.e(TAG, url + " failed: " + e);
                }
            }
        }.start();
    }
}

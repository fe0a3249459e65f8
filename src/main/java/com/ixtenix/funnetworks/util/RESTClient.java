package com.ixtenix.funnetworks.util;

import android.content.Context;
import android.net.Uri;

import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.FunNetworks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

/**
 * HTTP requests to the backend over HttpURLConnection. Every URL goes through
 * {@link AppConfig#serverUrl(String)} first.
 * <p>
 * Failure rules: a request that gets no answer at all (bad URL, no connection, timeout) throws
 * an IOException and its text is appended to the {@code error} builder. {@link #getResponse}
 * returns any answer with its status; {@link #getString} returns null for a status outside 2xx
 * and appends "HTTP code message" to {@code error}; {@link #getJSONObject} throws an IOException
 * with that text instead, and a JSONException for a body that is not a JSON object.
 */
public class RESTClient {

    private static final String TAG = "RESTClient";
    private static final int DEFAULT_TIMEOUT_MILLIS = 30000;

    public enum RequestType {
        GET, POST, PUT, DELETE
    }

    public static MyHttpResponse getResponse(String url, String body, RequestType type, String userAgent,
            StringBuilder error) throws IOException {
        return getResponse(url, body, type, userAgent, error, null, null);
    }

    /**
     * Sends the request and returns the answer whatever its status; the caller closes it.
     *
     * @param timeoutMillis connect and read timeout, null for 30 s
     * @param headers       extra request headers, or null
     */
    public static MyHttpResponse getResponse(String url, String body, RequestType type, String userAgent,
            StringBuilder error, Integer timeoutMillis, Map<String, String> headers) throws IOException {
        return send(url, body, type, userAgent, error, timeoutMillis, headers, true, false);
    }

    public static String getString(String url, String body, RequestType type, String userAgent) throws IOException {
        return getString(url, body, type, userAgent, new StringBuilder(), true, null, false);
    }

    /**
     * The answer's body as text (gzip decoded), or null for a status outside 2xx.
     *
     * @param useCaches  whether an installed HTTP response cache may answer
     * @param acceptGzip asks the server for a gzip-compressed answer
     */
    public static String getString(String url, String body, RequestType type, String userAgent, StringBuilder error,
            boolean useCaches, Map<String, String> headers, boolean acceptGzip) throws IOException {
        MyHttpResponse response = send(url, body, type, userAgent, error, null, headers, useCaches, acceptGzip);
        try {
            int code = response.getResponseCode();
            if (code < 200 || code > 299) {
                error.append("HTTP ").append(code).append(' ').append(response.getResponseMessage());
                Logger.warning(TAG, type + " " + url + " failed: HTTP " + code);
                return null;
            }
            InputStream in = response.getResponse();
            if (in == null) {
                return "";
            }
            if ("gzip".equalsIgnoreCase(response.getHeaderContentEncoding())) {
                in = new GZIPInputStream(in);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            response.closeConnection();
        }
    }

    public static JSONObject getJSONObject(String url, String body, RequestType type, String userAgent,
            StringBuilder error, boolean useCaches) throws IOException, JSONException {
        return getJSONObject(url, body, type, userAgent, error, useCaches, null, false);
    }

    public static JSONObject getJSONObject(String url, String body, RequestType type, String userAgent,
            StringBuilder error, boolean useCaches, Map<String, String> headers) throws IOException, JSONException {
        return getJSONObject(url, body, type, userAgent, error, useCaches, headers, false);
    }

    /** The answer as a JSON object; a status outside 2xx throws (see the class rules). */
    public static JSONObject getJSONObject(String url, String body, RequestType type, String userAgent,
            StringBuilder error, boolean useCaches, Map<String, String> headers, boolean acceptGzip)
            throws IOException, JSONException {
        int start = error.length();
        String text = getString(url, body, type, userAgent, error, useCaches, headers, acceptGzip);
        if (text == null) {
            throw new IOException(error.substring(start));
        }
        return new JSONObject(text);
    }

    private static MyHttpResponse send(String url, String body, RequestType type, String userAgent,
            StringBuilder error, Integer timeoutMillis, Map<String, String> headers, boolean useCaches,
            boolean acceptGzip) throws IOException {
        String target = AppConfig.serverUrl(url);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(target).openConnection();
            int timeout = timeoutMillis != null ? timeoutMillis : DEFAULT_TIMEOUT_MILLIS;
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod(type.name());
            connection.setUseCaches(useCaches);
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (acceptGzip) {
                connection.setRequestProperty("Accept-Encoding", "gzip");
            }
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // POST and PUT always send a body (empty without one), so that a length goes out.
            if (body != null || type == RequestType.POST || type == RequestType.PUT) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body == null ? new byte[0] : body.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            }
            MyHttpResponse response = new MyHttpResponse(connection);
            Logger.debug(TAG, type + " " + target + " -> " + response.getResponseCode());
            return response;
        } catch (IOException | RuntimeException e) {
            if (connection != null) {
                connection.disconnect();
            }
            if (error != null) {
                error.append(e);
            }
            Logger.warning(TAG, type + " " + target + " failed", e);
            throw e;
        }
    }

    /** The value under {@code key} as an array: an array as it is, one value wrapped, none empty. */
    public static JSONArray JSONArrayOrJSONObjectToJSONArray(JSONObject json, String key) {
        Object value = json.opt(key);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        JSONArray array = new JSONArray();
        if (value != null && value != JSONObject.NULL) {
            array.put(value);
        }
        return array;
    }

    /** The first object of {@code array} whose {@code key} has {@code value}, or null. */
    public static JSONObject findJSONObjectWithId(JSONArray array, String key, String value) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && item.has(key) && item.optString(key).equals(value)) {
                return item;
            }
        }
        return null;
    }

    /**
     * The signed query ("?aId=...") that the push and player endpoints take:
     * {@code s = SHA1(uid + t + signatureMagic)}, as the receipts request signs it.
     */
    public static String getCommonQueryParams(Context context, String signatureMagic, String packageName) {
        String uid = FunNetworks.getUDID();
        long t = System.currentTimeMillis();
        String prefix = FunNetworks.getGridURLPrefix();
        String params = "?aId=" + encode(packageName) + "&u=" + encode(uid)
                + "&s=" + Util.SHA1(uid + t + signatureMagic) + "&t=" + t
                + "&aV=" + encode(Util.getVersionName(context)) + "&lV=" + FunNetworks.LIBRARY_VERSION
                + "&p=" + (prefix == null ? "" : encode(prefix.substring(prefix.lastIndexOf('/') + 1)))
                + "&tZO=" + TimeZone.getDefault().getRawOffset() / 1000
                + "&lC=" + Util.getO7LanguageCodeParam();
        String accountId = FunNetworks.getAccountId();
        if (accountId != null && accountId.length() > 0) {
            params += "&acId=" + encode(accountId);
        }
        return params;
    }

    private static String encode(String value) {
        return value == null ? "" : Uri.encode(value);
    }
}

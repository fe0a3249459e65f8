/*
 * Exercises RESTClient's request helpers against a loopback HttpServer with three paths. /json
 * records the request into seen and answers a 204 JSON; /gzip returns gzip-compressed JSON only
 * when the request asks for gzip; /fail answers status 500 with the body "boom".
 * AppConfig.SERVER_URL is swapped to the server for each test and restored afterwards. The tests
 * call RESTClient with URLs on other hosts yet expect this server to receive the calls with path
 * and query kept. A last test covers the JSON array and id-lookup helpers on an in-memory object.
 */
package com.ixtenix.funnetworks.util;

import android.app.Application;

import com.ixtenix.funnetworks.AppConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RESTClientTest {

    private HttpServer server;
    private String savedServerUrl;
    /**
     * Summary of the last /json request, written on the server thread: "METHOD uri Content-Type
     * User-Agent body".
     */
    private String seen;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/json", ex -> {
            // getRequestURI keeps the query, so a call to ".../json?x=1" is recorded as
            // "/json?x=1".
            seen = ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Content-Type")
                    + " " + ex.getRequestHeaders().getFirst("User-Agent") + " " + new String(readAll(ex.getRequestBody()), "UTF-8");
            answer(ex, 200, "{\"responseCode\":204}".getBytes("UTF-8"));
        });
        server.createContext("/gzip", ex -> {
            // Any other Accept-Encoding value, or none, yields the text "plain", so the gzip test
            // only passes if the client asked for gzip and then decoded the answer.
            if (!"gzip".equals(ex.getRequestHeaders().getFirst("Accept-Encoding"))) {
                answer(ex, 200, "plain".getBytes("UTF-8"));
                return;
            }
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            // Closing the GZIPOutputStream writes the gzip trailer, so toByteArray is only called
            // after the try block.
            try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                gz.write("{\"a\":1}".getBytes("UTF-8"));
            }
            // Response headers must be added before answer calls sendResponseHeaders.
            ex.getResponseHeaders().add("Content-Encoding", "gzip");
            answer(ex, 200, zipped.toByteArray());
        });
        server.createContext("/fail", ex -> answer(ex, 500, "boom".getBytes("UTF-8")));
        server.start();
        // SERVER_URL is static and shared with other tests, so its previous value is kept here and
        // put back in tearDown.
        savedServerUrl = AppConfig.SERVER_URL;
        AppConfig.SERVER_URL = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        AppConfig.SERVER_URL = savedServerUrl;
        server.stop(0);
    }

    @Test
    public void postToPlaceholderHostSendsBodyAndHeadersAndReturnsJson() throws Exception {
        // The expected seen value shows where each argument lands: POST as the method, "/json?x=1"
        // from the URL, the map entry as the Content-Type header, "UA/1" as User-Agent, and
        // {"k":"v"} as the body.
        JSONObject json = RESTClient.getJSONObject("https://apps.vendor.example/json?x=1", "{\"k\":\"v\"}",
                RESTClient.RequestType.POST, "UA/1", new StringBuilder(), false,
                Collections.singletonMap("Content-Type", "application/json"), true);
        assertEquals(204, json.getInt("responseCode"));
        assertEquals("POST /json?x=1 application/json UA/1 {\"k\":\"v\"}", seen);
    }

    @Test
    public void gzipAnswerIsDecoded() throws Exception {
        // A GET with a null body; the result must equal {"a":1}, which is only possible if the
        // gzip bytes were decoded.
        String text = RESTClient.getString("https://be.gridhost.example/gzip", null, RESTClient.RequestType.GET, "UA",
                new StringBuilder(), false, null, true);
        assertEquals("{\"a\":1}", text);
    }

    @Test
    public void failingStatusGivesNullAndTextOrThrows() throws Exception {
        StringBuilder error = new StringBuilder();
        // On status 500, getString returns null and writes a message beginning "HTTP 500" into the
        // StringBuilder it was given.
        assertNull(RESTClient.getString("https://apps.vendor.example/fail", null, RESTClient.RequestType.GET, "UA",
                error, false, null, true));
        assertTrue(error.toString(), error.toString().startsWith("HTTP 500"));
        try {
            // getJSONObject handles the same failure differently: it throws an IOException whose
            // message begins "HTTP 500".
            RESTClient.getJSONObject("https://apps.vendor.example/fail", "{}", RESTClient.RequestType.POST, "UA",
                    new StringBuilder(), false, null, true);
            fail("a failed host must throw");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("HTTP 500"));
        }
        // getResponse does not treat 500 as an error: it returns the status code and the raw body
        // stream, which reads "boom". The connection is closed once the body is read.
        MyHttpResponse response = RESTClient.getResponse("https://apps.vendor.example/fail", null,
                RESTClient.RequestType.DELETE, "UA", new StringBuilder());
        assertEquals(500, response.getResponseCode());
        assertEquals("boom", new String(readAll(response.getResponse()), "UTF-8"));
        response.closeConnection();
    }

    @Test
    public void jsonHelpers() throws Exception {
        JSONObject json = new JSONObject("{\"arr\":[{\"id\":\"a\"},{\"id\":7}],\"one\":{\"id\":\"b\"},\"s\":\"x\"}");
        // A key holding an array comes back as that array (2 entries), an object is wrapped as a
        // one-element array, a string becomes ["x"], and a missing key gives an empty array.
        assertEquals(2, RESTClient.JSONArrayOrJSONObjectToJSONArray(json, "arr").length());
        assertEquals("[{\"id\":\"b\"}]", RESTClient.JSONArrayOrJSONObjectToJSONArray(json, "one").toString());
        assertEquals("[\"x\"]", RESTClient.JSONArrayOrJSONObjectToJSONArray(json, "s").toString());
        assertEquals(0, RESTClient.JSONArrayOrJSONObjectToJSONArray(json, "missing").length());
        JSONArray arr = json.getJSONArray("arr");
        // The id 7 is stored as a number yet matches the string "7"; a value that no element has,
        // such as "c", gives null.
        assertEquals(7, RESTClient.findJSONObjectWithId(arr, "id", "7").getInt("id"));
        assertNull(RESTClient.findJSONObjectWithId(arr, "id", "c"));
    }

    private static void answer(HttpExchange ex, int code, byte[] body) throws IOException {
        // Sends a fixed length equal to the body size, for example 4 bytes for "boom", then writes
        // and closes the body.
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1; the caller closes the stream.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}

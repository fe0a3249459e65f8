package com.ixtenix.funnetworks.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * An answer of {@link RESTClient#getResponse}: status, message and content encoding are read at
 * once (they stay readable after {@link #closeConnection()}); the body is the raw stream, still
 * gzip-encoded when {@link #getHeaderContentEncoding()} says so.
 */
public class MyHttpResponse {

    private final HttpURLConnection connection;
    private final int responseCode;
    private final String responseMessage;
    private final String contentEncoding;
    private final InputStream response;

    MyHttpResponse(HttpURLConnection connection) throws IOException {
        this.connection = connection;
        responseCode = connection.getResponseCode();
        responseMessage = connection.getResponseMessage();
        contentEncoding = connection.getContentEncoding();
        InputStream in;
        if (responseCode >= 400) {
            in = connection.getErrorStream();
        } else {
            try {
                in = connection.getInputStream();
            } catch (IOException e) {
                in = connection.getErrorStream();
            }
        }
        response = in;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    /** The body (the error body for a status of 400 or more); null when there is none. */
    public InputStream getResponse() {
        return response;
    }

    public String getHeaderContentEncoding() {
        return contentEncoding;
    }

    public void closeConnection() {
        try {
            if (response != null) {
                response.close();
            }
        } catch (IOException e) {
            // Nothing left to read.
        }
        connection.disconnect();
    }
}

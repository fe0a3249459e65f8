/*
 * Stand-in for the Google Play services API client that the Play Games calls take (the real one
 * lives in com.google.android.gms.common.api; only the games code uses it here). There is no
 * sign-in service behind it: connect() answers signed in, or failed when the device has no network,
 * on the main thread.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class GoogleApiClient {

    /** Told when a connect() has signed the player in. */
    public interface ConnectionCallbacks {
        void onConnected();
    }

    /** Told when a connect() could not sign the player in. */
    public interface OnConnectionFailedListener {
        void onConnectionFailed();
    }

    final Context context;
    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;
    private volatile boolean connected;

    public GoogleApiClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        this.context = context.getApplicationContext();
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                if (network == null || !network.isConnected()) {
                    failedListener.onConnectionFailed();
                    return;
                }
                connected = true;
                callbacks.onConnected();
            }
        });
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }
}

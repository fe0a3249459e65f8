/*
 * Stand-in for the Google Play services API client that the Play Games calls take (the real one
 * lives in com.google.android.gms.common.api; only the games code uses it here). There is no
 * sign-in service behind it: connect() always answers signed in, on the main thread.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class GoogleApiClient {

    /** Told when a connect() has signed the player in. */
    public interface ConnectionCallbacks {
        void onConnected();
    }

    final Context context;
    private final ConnectionCallbacks callbacks;
    private volatile boolean connected;

    public GoogleApiClient(Context context, ConnectionCallbacks callbacks) {
        this.context = context.getApplicationContext();
        this.callbacks = callbacks;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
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

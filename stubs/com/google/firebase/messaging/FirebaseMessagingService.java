/*
 * Stand-in for the FCM messaging service base class. The app subclasses it and declares it in the
 * manifest with the action com.google.firebase.MESSAGING_EVENT; FirebaseMessaging builds that
 * service and hands it new tokens and received messages.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    /** A message arrived for this app. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** The install got a new token, to be sent to the app's backend. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void attach(Context base) {
        attachBaseContext(base);
    }
}

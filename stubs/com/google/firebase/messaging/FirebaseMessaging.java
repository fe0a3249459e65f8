/*
 * Stand-in for FCM's token source and delivery. No messaging server is reached: the token is made
 * once per install and kept in prefs, and a message that a run or a test gives to deliverMessage
 * is handed to the app's messaging service (the service declared with the action
 * com.google.firebase.MESSAGING_EVENT), as FCM would hand it a received push.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FirebaseMessaging {

    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    private static final String TAG = "FirebaseMessaging";

    private FirebaseMessaging() {
    }

    /** The install's token; when it is made, the app's service gets it through onNewToken. */
    public static synchronized String getToken(Context context) {
        android.content.SharedPreferences prefs = context.getSharedPreferences("firebase_messaging_stand_in", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).commit();
            FirebaseMessagingService service = createService(context);
            if (service != null) {
                service.onNewToken(token);
                service.onDestroy();
            }
        }
        return token;
    }

    /** Hands a received data message to the app's messaging service. */
    public static void deliverMessage(Context context, Map<String, String> data) {
        FirebaseMessagingService service = createService(context);
        if (service != null) {
            service.onMessageReceived(new RemoteMessage(data));
            service.onDestroy();
        }
    }

    private static FirebaseMessagingService createService(Context context) {
        Intent intent = new Intent(ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) {
            Log.w(TAG, "no service declared for " + ACTION_MESSAGING_EVENT);
            return null;
        }
        try {
            FirebaseMessagingService service = (FirebaseMessagingService) Class.forName(services.get(0).serviceInfo.name).newInstance();
            service.attach(context.getApplicationContext());
            service.onCreate();
            return service;
        } catch (Exception e) {
            Log.e(TAG, "cannot create the messaging service", e);
            return null;
        }
    }
}

package com.ixtenix.funnetworks.push;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ixtenix.funnetworks.util.Logger;

import java.util.Map;

/**
 * FCM for {@link PushHandler}: the prefs-backed token and user subscribe status (built with
 * {@code new}, no service lifecycle needed), and in {@link MessagingService} the FCM service that
 * keeps new tokens and hands pushes on. The service is nested because a Context subclass cannot
 * declare {@code String getToken(Context)}: the platform's Context has a hidden static one.
 */
public class O7FirebaseMessagingService {

    private static final String TAG = O7FirebaseMessagingService.class.getSimpleName();
    private static final String PREFS = "fcm_prefs";
    private static final String KEY_TOKEN = "fcmToken";
    private static final String KEY_SUBSCRIBED = "fcmUserSubscribed";

    /** The user's own choice to get pushes, set by PushHandler.register / unregister. */
    public void setUserSubscribeStatus(Context context, boolean subscribed) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_SUBSCRIBED, subscribed).apply();
    }

    public boolean getUserSubscribeStatus(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_SUBSCRIBED, false);
    }

    /** The last FCM token, or null before FCM has handed one. */
    public String getToken(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TOKEN, null);
    }

    /** The FCM service (manifest: action com.google.firebase.MESSAGING_EVENT). */
    public static class MessagingService extends FirebaseMessagingService {

        /** Stores the token and, when the user has subscribed, registers it with the backend. */
        @Override
        public void onNewToken(String token) {
            Logger.debug(TAG, "new FCM token");
            getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_TOKEN, token).apply();
            if (new O7FirebaseMessagingService().getUserSubscribeStatus(this)) {
                PushHandler.onRegistered(this, "FCM|" + token);
            }
        }

        /** The data payload becomes the extras that PushHandler.onMessage reads. */
        @Override
        public void onMessageReceived(RemoteMessage message) {
            Intent intent = new Intent();
            for (Map.Entry<String, String> e : message.getData().entrySet()) {
                intent.putExtra(e.getKey(), e.getValue());
            }
            PushHandler.onMessage(this, intent);
        }
    }
}

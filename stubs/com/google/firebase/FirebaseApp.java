/*
 * Stand-in for the Firebase app entry point. Initialising it starts the messaging stand-in, which
 * hands the install's token to the app's messaging service the first time (see
 * messaging.FirebaseMessaging).
 */
package com.google.firebase;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

public class FirebaseApp {

    private static FirebaseApp instance;

    private FirebaseApp() {
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp();
            FirebaseMessaging.getToken(context);
        }
        return instance;
    }
}

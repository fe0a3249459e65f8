/*
 * Stand-in for Amazon Device Messaging, for compiling only: the build deletes its compiled class,
 * because PushHandler takes the FCM path only when this class cannot be loaded at run time. If it
 * is ever loaded, it registers nothing and says so by throwing, which PushHandler catches.
 */
package com.amazon.device.messaging;

import android.content.Context;

public class ADM {

    public ADM(Context context) {
    }

    public void startRegister() {
        throw new IllegalStateException("Amazon Device Messaging is not available in this build");
    }

    public void startUnregister() {
        throw new IllegalStateException("Amazon Device Messaging is not available in this build");
    }
}

package com.ixtenix.ads.utils;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Handlers on background threads of their own, for work that must stay off the main thread.
 */
public final class HandlerFactory {

    private HandlerFactory() {
    }

    /** Starts a HandlerThread named after the owner and returns a Handler on it. */
    public static Handler createHandler(Class<?> owner) {
        HandlerThread thread = new HandlerThread(owner.getSimpleName());
        thread.start();
        return new Handler(thread.getLooper());
    }
}

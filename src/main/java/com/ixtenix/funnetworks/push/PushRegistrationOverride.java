package com.ixtenix.funnetworks.push;

import android.app.Activity;

/**
 * Replaces the FCM and ADM paths of {@link PushHandler#register} and {@link PushHandler#unregister};
 * it reports back through PushHandler.onRegistered, onUnregistered or onError.
 */
public interface PushRegistrationOverride {

    void register(Activity activity);

    void unregister(Activity activity);
}

package com.ixtenix.funnetworks.push;

/**
 * Told by {@link PushHandler} how a push (un)registration with the backend ended.
 */
public interface PushRegistrationObserver {

    void onRegistered(String registrationId);

    void onUnregistered();

    void onError(String errorId);
}

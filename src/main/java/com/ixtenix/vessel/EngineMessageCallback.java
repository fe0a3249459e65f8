package com.ixtenix.vessel;

/**
 * Delivery target of {@link EngineMessageQueue}: hands one message to the game engine.
 */
public interface EngineMessageCallback {

    void sendEngineMessage(String gameObject, String method, String message);
}

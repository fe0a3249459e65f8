package com.ixtenix.talkingfriends.ad;

/**
 * Receives the custom events of an S2S clip (from its template) and its click and close.
 */
public interface EventLogger {

    void logEvent(String event, String provider, int index);

    void logEvent(String event, String provider, int index, String jsonData);

    void logClickedEvent();

    void logClosedEvent();
}

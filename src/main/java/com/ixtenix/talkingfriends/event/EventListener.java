package com.ixtenix.talkingfriends.event;

/**
 * Receives the events of {@link EventBus} it was added for.
 */
public interface EventListener {

    void onEvent(int eventId, Object data);
}

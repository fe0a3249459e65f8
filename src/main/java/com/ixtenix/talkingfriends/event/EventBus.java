package com.ixtenix.talkingfriends.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide event bus keyed by integer event ids. Events are delivered synchronously on the
 * thread that fires them, in the order the listeners were added; callers that need the main
 * thread post there first.
 */
public class EventBus {

    private static final EventBus instance = new EventBus();

    private final Map<Integer, List<EventListener>> listeners = new ConcurrentHashMap<>();

    public static EventBus getInstance() {
        return instance;
    }

    public void addListener(int eventId, EventListener listener) {
        List<EventListener> list = listeners.get(eventId);
        if (list == null) {
            synchronized (listeners) {
                list = listeners.get(eventId);
                if (list == null) {
                    list = new CopyOnWriteArrayList<>();
                    listeners.put(eventId, list);
                }
            }
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public void removeListener(int eventId, EventListener listener) {
        List<EventListener> list = listeners.get(eventId);
        if (list != null) {
            list.remove(listener);
        }
    }

    public void fireEvent(int eventId) {
        fireEvent(eventId, null);
    }

    public void fireEvent(int eventId, Object data) {
        List<EventListener> list = listeners.get(eventId);
        if (list == null) return;
        for (EventListener listener : list) {
            listener.onEvent(eventId, data);
        }
    }
}

package com.ixtenix.vessel;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Messages for the game engine. While the engine runs they are delivered at once; while it is
 * paused (and from start until it first resumes) they are held and delivered in order when it
 * resumes.
 */
public class EngineMessageQueue {

    private static final Queue<String[]> pending = new ArrayDeque<>();
    private static EngineMessageCallback callback;
    private static boolean engineRunning = false;

    public static synchronized void setEngineMessageCallback(EngineMessageCallback engineMessageCallback) {
        callback = engineMessageCallback;
    }

    public static synchronized void sendMessage(String gameObject, String method, String message) {
        pending.add(new String[]{gameObject, method, message});
        flush();
    }

    public static synchronized void enginePaused() {
        engineRunning = false;
    }

    public static synchronized void engineResumed() {
        engineRunning = true;
        flush();
    }

    private static void flush() {
        while (engineRunning && callback != null && !pending.isEmpty()) {
            String[] m = pending.poll();
            callback.sendEngineMessage(m[0], m[1], m[2]);
        }
    }
}

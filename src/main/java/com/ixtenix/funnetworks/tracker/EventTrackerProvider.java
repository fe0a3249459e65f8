package com.ixtenix.funnetworks.tracker;

/**
 * Implemented by an activity that hands its EventTracker to the screens it starts.
 */
public interface EventTrackerProvider {
    EventTracker getEventTracker();
}

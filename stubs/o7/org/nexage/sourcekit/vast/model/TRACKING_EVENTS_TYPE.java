// Stand-in for the VAST library's tracking event names (the "event" attribute of <Tracking>).
package o7.org.nexage.sourcekit.vast.model;

public enum TRACKING_EVENTS_TYPE {
    creativeView, start, midpoint, firstQuartile, thirdQuartile, complete, mute, unmute, pause, rewind,
    resume, fullscreen, exitFullscreen, expand, collapse, acceptInvitation, close, skip, progress
}

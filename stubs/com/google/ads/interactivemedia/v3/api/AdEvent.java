// Stand-in for the IMA SDK's AdEvent: its type and listener.
package com.google.ads.interactivemedia.v3.api;

public interface AdEvent {

    enum AdEventType { LOADED, STARTED, CONTENT_PAUSE_REQUESTED, CONTENT_RESUME_REQUESTED, ALL_ADS_COMPLETED }

    interface AdEventListener {
        void onAdEvent(AdEvent event);
    }

    AdEventType getType();
}

package com.ixtenix.funnetworks.ui.videogallery;

/**
 * Told when the video gallery opened through O7SDK.openVideoGallery starts and when it closes.
 */
public interface VideoGalleryCallback {

    void onVideoGalleryStart();

    void onVideoGalleryFinish();
}

package com.ixtenix.talkingfriends.clips;

/**
 * The app's rewarded-clip manager: the waterfall of BaseClipManager over the clip providers
 * registered in it. After {@link #setup()}, {@link #loadClip()} fills it and {@link #showClip()}
 * (off the UI thread) plays a clip; the reward reaches the host's gotClipPoints.
 */
public class ClipManager extends BaseClipManager {
}

package com.ixtenix.talkingfriends;

/**
 * Session of the W3i offer network. The app bundles no W3i offers, so the host hands out none.
 */
public class W3iSessionManager {
}

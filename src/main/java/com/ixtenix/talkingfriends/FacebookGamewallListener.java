package com.ixtenix.talkingfriends;

/**
 * Told by FacebookGamewallAdsSource whether its native ads for the game wall arrived.
 */
public interface FacebookGamewallListener {

    void onAdsLoaded();

    void onAdsFailed(String message);
}

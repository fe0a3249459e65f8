package com.ixtenix.talkingfriends.ad.custom;

/**
 * A house ad from the ad server: where a click on it leads.
 */
public abstract class Ad {

    private final String actionUrl;

    protected Ad(String actionUrl) {
        this.actionUrl = actionUrl;
    }

    public String getActionUrl() {
        return actionUrl;
    }
}

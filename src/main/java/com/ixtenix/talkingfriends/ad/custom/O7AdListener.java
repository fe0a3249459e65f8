package com.ixtenix.talkingfriends.ad.custom;

/**
 * Told by an O7AdView whether its house ad loaded and when it is clicked.
 */
public interface O7AdListener {

    void onOk(O7AdView view);

    void onFailed(O7AdView view, String message, Exception e);

    void onClick();
}

package com.ixtenix.ads.utils.s2s;

/**
 * Screen facts that server-to-server ad templates ask for.
 */
public interface DeviceSizeProvider {

    int getScreenWidth();

    int getScreenHeight();

    float getDPI();
}

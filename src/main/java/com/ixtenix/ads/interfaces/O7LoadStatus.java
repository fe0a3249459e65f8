package com.ixtenix.ads.interfaces;

/**
 * Why an adapter failed to load: the network had no ad for us, or anything else went wrong.
 */
public enum O7LoadStatus {
    NO_FILL,
    OTHER
}

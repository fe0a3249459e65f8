package com.ixtenix.talkingfriends.ad;

/**
 * The version string of the ads library, kept as a compile-time constant.
 */
public interface AdVersions {
    /**
     * Version of ads library.
     */
    static final String LIBRARY_VERSION = "12.9.9";
    
}

package com.ixtenix.funnetworks.util;

/**
 * How {@link ActionUtils#openByUri} opened a uri.
 */
public enum ActionOpenType {
    /** market: link, opened in the store app. */
    MARKET,
    /** http(s) link, opened in the browser. */
    WEB,
    /** o7msg: link, opened as a text message draft. */
    O7MSG,
    /** Any other scheme, handed to whatever app views it. */
    OTHER
}

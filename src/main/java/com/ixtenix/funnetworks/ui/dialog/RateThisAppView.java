package com.ixtenix.funnetworks.ui.dialog;

/**
 * The rate-this-app prompt of the funnetworks layer. Only its debug flag is used: FunNetworks
 * sends it as {@code devel} with each rating, so test ratings can be told from real ones.
 */
public class RateThisAppView {

    /** True marks ratings sent from this install as development ratings. */
    public static boolean debugMode = false;
}

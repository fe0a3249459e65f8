package com.ixtenix.talkingfriends;

/**
 * The Smaato banner positions; each is also the grid id of its provider list.
 */
public class SmaatoManager {

    public static final String SMAATO = "smaato";
    public static final String SMAATO_13PLUS = "smaato-13plus";
    public static final String SMAATO_2ND = "smaato-2nd";
}

package com.ixtenix.talkingfriends.offers;

/**
 * Implemented by the activity that shows offer walls (see Offers.getOffersCallback).
 */
public interface OffersCallback {

    /** Offer points are shown divided by this (an offer worth less than one unit is left out). */
    int offersPointsDivisor();
}

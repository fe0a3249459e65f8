package com.ixtenix.talkingfriends.offers;

/**
 * Marks the offers front end (Offers); it holds no members of its own.
 */
public interface OffersCommon {
}

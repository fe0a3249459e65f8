package com.ixtenix.talkingfriends.exceptions;

/**
 * Thrown when an ad provider that needs a passed age gate is set up before it is passed.
 */
public class AgeGateNotPassedException extends RuntimeException {

    public AgeGateNotPassedException(Object provider) {
        super("Age gate not passed for provider: " + provider.getClass().getSimpleName());
    }
}

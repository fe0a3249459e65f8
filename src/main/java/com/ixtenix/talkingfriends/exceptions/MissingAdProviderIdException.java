package com.ixtenix.talkingfriends.exceptions;

/**
 * Thrown when an ad provider is set up without the id (app id, placement...) it needs.
 */
public class MissingAdProviderIdException extends RuntimeException {

    public MissingAdProviderIdException(String message) {
        super(message);
    }

    public MissingAdProviderIdException(Object provider) {
        super("Missing ID for provider: " + provider.getClass().getSimpleName());
    }
}

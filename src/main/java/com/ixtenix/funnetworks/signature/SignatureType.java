package com.ixtenix.funnetworks.signature;

/**
 * The backend calls that are signed, each with its own magic in assets/signature.json.
 */
public enum SignatureType {
    PLAYER_ID,
    EXCEPTION,
    PUSH_NOTIFICATION
}

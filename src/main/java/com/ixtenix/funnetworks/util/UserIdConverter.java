package com.ixtenix.funnetworks.util;

import android.content.Context;

/**
 * Turns a device id (advertising id or ANDROID_ID) into the opaque id sent to the backend.
 */
public class UserIdConverter {

    /** A one-way id derived from {@code id}: its lowercase hex SHA-1. */
    public static String udidToUid(String id, Context context) {
        return Util.SHA1(id);
    }
}

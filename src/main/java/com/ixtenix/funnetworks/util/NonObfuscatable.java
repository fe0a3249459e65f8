package com.ixtenix.funnetworks.util;

/**
 * Marker for classes whose field names are mapped to JSON and must keep their names.
 */
public interface NonObfuscatable {
}

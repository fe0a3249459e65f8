// Stand-in for Google Play services' "services missing" exception, declared by the
// AdvertisingIdClient stand-in (which never throws it) and caught by BaseAdManager.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}

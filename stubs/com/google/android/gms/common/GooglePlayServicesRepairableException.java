// Stand-in for Google Play services' "services need an update" exception, declared by the
// AdvertisingIdClient stand-in (which never throws it) and caught by BaseAdManager.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}

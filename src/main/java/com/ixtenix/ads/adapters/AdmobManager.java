package com.ixtenix.ads.adapters;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import com.google.android.gms.ads.AdRequest;
import com.ixtenix.ads.O7Ads;
import com.ixtenix.ads.adproviders.AdProvidersRegistry;

import java.security.MessageDigest;
import java.util.Locale;

/**
 * Request settings shared by the Google (AdMob / AdX) adapters.
 */
public final class AdmobManager {

    private AdmobManager() {
    }

    /**
     * Puts the interest-based-ads filters into the request extras: non-personalised ads ("npa")
     * for an IBA-mode adapter, or any adapter whose filters the grid forces, unless the network
     * has the user's consent and ad tracking is not limited; with the grid's COPPA mode "eval" an
     * unconsented request is also tagged child-directed.
     */
    public static void setIBA(BaseAdapter adapter, AdRequest.Builder builder, Bundle extras, String coppa) {
        AdNetworkName network = adapter.getNetworkName();
        AdProvidersRegistry registry = O7Ads.getRegistry();
        boolean limited = registry != null && registry.getO7AdInfo().isLimitAdTrackingEnabled();
        boolean consented = !limited && adapter.isIBAMode() && network != null
                && adapter.getAgeGateInfo().haveConsentForProvider(network.toString());
        if ((adapter.isIBAMode() || adapter.isForceIBAFilters()) && !consented) {
            extras.putString("npa", "1");
        }
        if ("eval".equals(coppa) && !consented) {
            extras.putInt("tag_for_child_directed_treatment", 1);
        }
        adapter.getLogger().debug("IBA extras " + extras);
    }

    /** The test-device id the Google SDK expects: upper-case MD5 of ANDROID_ID. */
    public static String getAndSetDeviceIdinMD5(Context context, String cachedId) {
        if (cachedId != null) {
            return cachedId;
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(androidId).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format(Locale.US, "%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}

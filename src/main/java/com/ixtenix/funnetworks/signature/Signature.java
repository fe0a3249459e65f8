package com.ixtenix.funnetworks.signature;

import android.content.Context;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * Request signatures for the backend: user id + timestamp + the type's magic, which the caller
 * hashes. The magics are read once from assets/signature.json, an object keyed by SignatureType
 * name ({"PLAYER_ID": "...", ...}); without that file every magic is empty.
 */
public class Signature {
    private static final String TAG = "Signature";
    private static JSONObject magics;

    public static String getSignatureMagic(SignatureType type, Context context) {
        return load(context).optString(type.name(), "");
    }

    /** uid (as the requests send it) + ts + magic. */
    public static String getSignature(SignatureType type, long ts, Context context) {
        return Util.getUID(context) + ts + getSignatureMagic(type, context);
    }

    private static synchronized JSONObject load(Context context) {
        if (magics == null) {
            try {
                InputStream in = context.getAssets().open("signature.json");
                try {
                    magics = new JSONObject(Util.textStreamAsString(in));
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                Logger.warning(TAG, "No signature magic (assets/signature.json): " + e);
                magics = new JSONObject();
            }
        }
        return magics;
    }
}

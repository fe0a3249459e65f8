package com.ixtenix.vessel;

import android.content.Context;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.signature.Signature;
import com.ixtenix.funnetworks.signature.SignatureType;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.RESTClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Keeps the user state on the game's server, under the user's id. A sync sends the local state;
 * when the server holds a different save that this install did not upload or restore (its known
 * save, the last accepted upload or restored save, is kept in "prefs"), the restore dialog lets the
 * user take the server's save (restore) or keep the local one and overwrite the server's (new game).
 */
public class UserStateManager {

    private static final String TAG = "VUserState";
    private static final String USER_STATE_URL = "https://apps.vendor.example/rest/user-state/v1/Android/";
    /** Fields the vessel adds to the stored state; they don't make two saves different. */
    private static final String[] COMMON_PARAMS = {"pU", "rId", "acId"};
    private static final String PREF_KNOWN_STATE = "vessel_user_state_uploaded";

    private static O7VesselCallbacks callbacks;
    /** The server's save found by the last sync, for a restore. */
    private static volatile String serverState;

    static void setCallbacks(O7VesselCallbacks vesselCallbacks) {
        callbacks = vesselCallbacks;
    }

    static void syncUserState() {
        final Context context = ActivityTracker.getInstance().getCurrentRunningActivity().getApplicationContext();
        final String url = getUrl(context);
        final String localState = UserState.getUserStateInternal();
        final String known = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString(PREF_KNOWN_STATE, null);
        new Thread() {
            @Override
            public void run() {
                try {
                    // A 404 (no save yet) gives null.
                    String answer = RESTClient.getString(url, null, RESTClient.RequestType.GET,
                            FunNetworks.getUserAgent(), new StringBuilder(), false, null, false);
                    JSONObject saved = answer == null ? null : new JSONObject(answer).optJSONObject("u");
                    if (saved != null && !isSameState(new JSONObject(saved.toString()), new JSONObject(localState))
                            && (known == null || !isSameState(new JSONObject(saved.toString()), new JSONObject(known)))) {
                        Logger.debug(TAG, "Server holds a different save: " + saved);
                        serverState = saved.toString();
                        O7Vessel.openUserStateRestoreDialog(200, answer);
                    } else {
                        upload(context, url, localState);
                    }
                } catch (Exception e) {
                    Logger.warning(TAG, "User state sync failed", e);
                }
            }
        }.start();
    }

    static void userRequestsRestore(int responseCode) {
        Logger.debug(TAG, "Restore (" + responseCode + "): " + serverState);
        if (serverState == null) return;
        UserState.queueUserStateChange(serverState);
        UserState.commitQueuedState();
        keepKnownState(ActivityTracker.getInstance().getCurrentRunningActivity(), serverState);
        if (callbacks != null) {
            callbacks.onUserStateSynced();
        }
    }

    static void userRequestsNewGame(int responseCode) {
        Logger.debug(TAG, "New game (" + responseCode + "), the server's save is overwritten");
        final Context context = ActivityTracker.getInstance().getCurrentRunningActivity().getApplicationContext();
        final String url = getUrl(context);
        final String localState = UserState.getUserStateInternal();
        new Thread() {
            @Override
            public void run() {
                try {
                    upload(context, url, localState);
                } catch (Exception e) {
                    Logger.warning(TAG, "User state upload failed", e);
                }
            }
        }.start();
    }

    /** Puts the state on the server and keeps it as this install's known save once the server took it. */
    private static void upload(Context context, String url, String state) throws Exception {
        if (RESTClient.getString(url, state, RESTClient.RequestType.PUT, FunNetworks.getUserAgent(),
                new StringBuilder(), false, null, false) != null) {
            keepKnownState(context, state);
        }
    }

    /** Keeps the save as this install's known one: a sync overwrites it on the server without asking. */
    private static void keepKnownState(Context context, String state) {
        context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString(PREF_KNOWN_STATE, state).apply();
    }

    private static String getUrl(Context context) {
        return FunNetworks.replaceApps2Maybe(USER_STATE_URL, FunNetworks.getBaseUrl(context), context)
                + RESTClient.getCommonQueryParams(context, Signature.getSignatureMagic(SignatureType.PLAYER_ID, context),
                context.getPackageName());
    }

    /** Compares two saves without their common fields (removed from the objects given). */
    private static boolean isSameState(JSONObject a, JSONObject b) throws JSONException {
        for (String param : COMMON_PARAMS) {
            a.remove(param);
            b.remove(param);
        }
        if (a.length() != b.length()) return false;
        for (Iterator<String> keys = a.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!b.has(key) || !String.valueOf(a.get(key)).equals(String.valueOf(b.get(key)))) return false;
        }
        return true;
    }
}

/*
 * Stores the user state as a JSON string in the shared "prefs" file under "vessel_user_state",
 * each time reached through the current running activity's application context. A state can be
 * written directly, or queued in a static field and written later by commitQueuedState.
 * setUserStateAndAddCommonParams adds pU and rId on the way in, and
 * getUserStateWithoutCommonParams strips pU, rId and acId on the way out.
 */
package com.ixtenix.vessel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserState {

    public final static String defaultUserState = "{\"hS\":0,\"l\":0}";
    /**
     * Holds the last queued state. commitQueuedState does not clear it, so calling that again
     * writes the same value again.
     */
    private static String mUserStateTemporary = null;

    @Nullable
    static String getUserStateInternal(){
        Activity activity = ActivityTracker.getInstance().getCurrentRunningActivity();
        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return prefs.getString("vessel_user_state", UserState.defaultUserState);
    }

    @SuppressLint("ApplySharedPref")
    static void setUserStateInternal(String userState){
        Activity activity = ActivityTracker.getInstance().getCurrentRunningActivity();
        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("vessel_user_state", userState).commit();
    }

    static void queueUserStateChange(String userState){
        mUserStateTemporary = userState;
    }

    static void commitQueuedState(){
        // With nothing queued, the stored state is left as it is.
        if (mUserStateTemporary == null) {
            return;
        }
        setUserStateInternal(mUserStateTemporary);
    }

    static void setUserStateAndAddCommonParams(String userState) {
        try {
            JSONObject jsonObject = new JSONObject(userState);
            jsonObject.put("pU", O7Vessel.getIsPayingUserLocal());

            //google credentials
            if(GameCenterHelper.getPlayerId() != null && GameCenterHelper.getRememberedSignInStatus()){
                // Added only when a player id exists and a sign-in is remembered; otherwise any
                // rId already in the input stays as given.
                jsonObject.put("rId", "GP|" + GameCenterHelper.getPlayerId());
            }

            userState = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UserState.setUserStateInternal(userState);
    }

    static String getUserStateWithoutCommonParams(){
        String userState = UserState.getUserStateInternal();
        try {
            JSONObject jsonObject = new JSONObject(userState);

            if(jsonObject.has("pU")) {
                // Reading pU as true has a side effect: the local user is marked as paying before
                // the field is removed.
                if (jsonObject.getBoolean("pU")) {
                    O7Vessel.setPayingUser();
                }
                jsonObject.remove("pU");
            }
            if(jsonObject.has("rId")){
                jsonObject.remove("rId");
            }
            if(jsonObject.has("acId")){
                jsonObject.remove("acId");
            }

            userState = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userState;
    }
}

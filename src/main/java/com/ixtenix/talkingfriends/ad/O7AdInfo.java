/*
 * Holds an ID, an isLAT flag and a canUse flag that starts true; toString prints all three.
 */
package com.ixtenix.talkingfriends.ad;

public class O7AdInfo {

    public static final String TAG = "O7AdInfo";

    public String ID;
    public boolean isLAT;
    public boolean canUse = true;

    @Override
    public String toString() {
        return "ID = " + ID + ", isLat = " + isLAT + ", canUse = " + canUse;
    }

}

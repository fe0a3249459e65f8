package com.ixtenix.funnetworks.agegate;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.consent.ConsentTool;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.Logger;

import java.util.Calendar;

/**
 * The stored age gate answer (prefs "com.ixtenix.agegate", written by BaseAdManager) and the
 * grid's part in it: the grid switches the age screen on or off ("ageScreen") and its consent
 * data tells whether the user is in a GDPR country, where the age limit is 16 instead of 13.
 */
public class AgeGateInfo {
    private static final String TAG = "AgeGateInfo";
    private static final String PREFS = "com.ixtenix.agegate";
    private static final String PREF_RESPONSE = "ageGateResponse";
    private static final String PREF_FORCE_SHOW = "ageGateForceShow";
    private static final int AGE_LIMIT = 13;
    private static final int AGE_LIMIT_GDPR = 16;

    private final Context context;

    public AgeGateInfo(Context context) {
        this.context = context;
    }

    /** Whether the age gate can be shown and passed: the grid's "ageScreen", on by default. */
    public boolean canPassAge() {
        return context.getSharedPreferences(GridManager.PREFS, Context.MODE_PRIVATE).getBoolean("ageScreen", true);
    }

    public static AgeGateState getAgeGateState(Context context) {
        return AgeGateState.fromValue(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt(PREF_RESPONSE, AgeGateState.AGE_GATE_NEVER_USED.getValue()));
    }

    public static boolean getStoredAgeGatePassed(Context context) {
        return getAgeGateState(context) == AgeGateState.AGE_GATE_PASSED;
    }

    /** True when the age gate must be asked again (sent to the grid as rAG=true). */
    public static boolean getStoredAgeGateForceShow(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(PREF_FORCE_SHOW, false);
    }

    public boolean isGdprCountry() {
        return ConsentTool.getInstance(context).isGdprCountry();
    }

    public boolean haveConsentForProvider(String providerId) {
        return ConsentTool.getInstance(context).haveConsentForProvider(providerId);
    }

    /**
     * After a grid download: decides passed or failed from the stored year of birth against the
     * age limit of the grid's country, logging ("age-gate", "grid-verify") when the state changes.
     * Without a year of birth the age gate is asked again (force show).
     */
    public void verifyAgeGateStateFromGrid(Activity activity, BigQueryTracker bqTracker) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int yearOfBirth = FunNetworks.getAgeGateYearOfBirth(activity);
        prefs.edit().putBoolean(PREF_FORCE_SHOW, yearOfBirth < 0).apply();
        if (yearOfBirth < 0) {
            return;
        }
        int age = Calendar.getInstance().get(Calendar.YEAR) - yearOfBirth;
        AgeGateState state = age >= (isGdprCountry() ? AGE_LIMIT_GDPR : AGE_LIMIT)
                ? AgeGateState.AGE_GATE_PASSED : AgeGateState.AGE_GATE_FAILED;
        AgeGateState old = getAgeGateState(activity);
        if (state == old) {
            return;
        }
        Logger.debug(TAG, "Age gate " + old + " -> " + state);
        prefs.edit().putInt(PREF_RESPONSE, state.getValue()).apply();
        if (bqTracker != null) {
            BigQueryEvent.Builder builder = new BigQueryEvent.Builder("age-gate", "grid-verify");
            builder.setP1(state.name());
            builder.setP2(old.name());
            builder.setP3((long) age);
            bqTracker.addEvent(builder.build(activity), true);
            bqTracker.sendEventsToBackend(true);
        }
    }
}

/*
 * Represents one QA scenario: an ordered list of features that must appear in that order in the
 * recorded history, with other features allowed in between. On a full match, analyseScenario marks
 * the scenario completed. If it is persistent, it also stores true in the "prefs" shared
 * preferences under the scenario id, so later analyses report it complete without scanning. Both
 * preference accesses need a current running activity, and the id must be set before analysis.
 */
package com.ixtenix.vessel.qa;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.vessel.ActivityTracker;

import java.util.ArrayList;
import java.util.List;

public class VesselApiTestScenario {

    private String mScenarioTitle;
    private String mScenarioDescription;
    private List<VesselApiFeature> mFeatureList;
    private boolean mScenarioCompleted;
    private boolean mScenarioPersistent;
    private String mScenarioId;

    public VesselApiTestScenario(String title, String description) {
        mScenarioTitle = title;
        mScenarioDescription = description;
        mFeatureList = new ArrayList<>();
    }

    /**
     * Works the same as mustFollowBy; the call order alone sets the sequence.
     */
    public VesselApiTestScenario setInitialFeature(VesselApiFeature feature) {
        mFeatureList.add(feature);
        return this;
    }

    public VesselApiTestScenario mustFollowBy(VesselApiFeature feature) {
        mFeatureList.add(feature);
        return this;
    }

    public void analyseScenario(List<VesselApiFeature> featureList) {
        if (isPersistentAndCompleted()) {
            mScenarioCompleted = true;
            return;
        }

        // index is the position of the next expected scenario feature, and each history entry that
        // equals it moves it forward. For example, scenario [A,B] with history [A,C,B]: A gives 1,
        // C is skipped, and B gives 2, which equals the size, so the scenario is completed.
        int index = 0;
        for (int i = 0; i < featureList.size(); i++) {
            VesselApiFeature scenarioFeature = mFeatureList.get(index);

            if (featureList.get(i).equals(scenarioFeature)) {
                index++;
            }

            //If the whole scenario got executed
            if (index == mFeatureList.size()) {
                mScenarioCompleted = true;
                savePersistentMaybe();
                // Scanning stops at the first full match.
                break;
            }
        }
    }

    private void savePersistentMaybe() {
        if (mScenarioPersistent && mScenarioCompleted) {
            Activity currentActivity = ActivityTracker.getInstance().getCurrentRunningActivity();
            SharedPreferences preferences = currentActivity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = preferences.edit();
            // commit writes synchronously, so the stored flag is already there for the next
            // isPersistentAndCompleted call.
            prefsEditor.putBoolean(mScenarioId, true).commit();
        }
    }

    private boolean isPersistentAndCompleted() {
        Activity currentActivity = ActivityTracker.getInstance().getCurrentRunningActivity();
        SharedPreferences preferences = currentActivity.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        // Defaults to false when the id was never stored.
        return preferences.getBoolean(mScenarioId, false);
    }

    public boolean isScenarioCompleted() {
        // Set only to true, by analyseScenario; it stays false until a full match or a stored
        // flag.
        return mScenarioCompleted;
    }

    public String getScenarioTitle() {
        return mScenarioTitle;
    }

    public String getScenarioDescription() {
        return mScenarioDescription;
    }


    public void setPersistent(boolean b) {
        mScenarioPersistent = b;
    }

    public void setScenarioId(String id) {
        mScenarioId = id;
    }
}

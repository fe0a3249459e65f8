/*
 * Loads QA test scenarios from the raw resource "test_scenarios" and records, in call order, which
 * API features the app uses. Each scenario then checks whether its sequence appears in that
 * record. The singleton parses the JSON once, when it is first created, and needs a current
 * running activity at that point. When AppConfig.RC is true, nothing is loaded or recorded, so the
 * scenario list stays empty. analyseScenarios is meant to run after features have been marked;
 * getScenarios then exposes each scenario's result.
 */
package com.ixtenix.vessel.qa;

import android.app.Activity;

import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.vessel.ActivityTracker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VesselApiAnalyser {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static VesselApiAnalyser mInstance;
    private List<VesselApiTestScenario> mTestScenarios = new ArrayList<>();
    private List<VesselApiFeature> mUsedFeatures = new ArrayList<>();

    private VesselApiAnalyser() {
        // Returns before any resource is read, leaving both lists empty.
        if (AppConfig.RC) return;

        Activity currentActivity = ActivityTracker.getInstance().getCurrentRunningActivity();
        int resId = currentActivity.getResources().getIdentifier("test_scenarios", "raw", currentActivity.getPackageName());
        String text = readTextFile(currentActivity.getResources().openRawResource(resId));
        JSONArray scenariosArray = null;
        try {
            // Expected shape:
            // {"testScenarios":[{"name","description","id","persistent","sequence":[feature
            // names]}]}.
            JSONObject root = new JSONObject(text);
            scenariosArray = root.getJSONArray("testScenarios");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // If the root object or its array could not be read, no scenarios are loaded.
        if (scenariosArray == null) return;

        for (int i = 0; i < scenariosArray.length(); i++) {
            VesselApiTestScenario scenario = null;
            String name = null;
            try {
                name = scenariosArray.getJSONObject(i).getString("name");
                String description = scenariosArray.getJSONObject(i).getString("description");
                String ID = scenariosArray.getJSONObject(i).getString("id");
                // A missing key among name, description, id, persistent or sequence throws
                // JSONException, and the whole scenario is dropped.
                boolean persistent = scenariosArray.getJSONObject(i).getBoolean("persistent");
                scenario = new VesselApiTestScenario(name, description);
                scenario.setScenarioId(ID);
                scenario.setPersistent(persistent);
                JSONArray sequence = scenariosArray.getJSONObject(i).getJSONArray("sequence");
                for (int j = 0; j < sequence.length(); j++) {
                    String item = sequence.getString(j);
                    // Once the scenario is found corrupted, the remaining items are skipped
                    if (scenario == null) continue;
                    try {
                        // valueOf needs an exact, case-sensitive constant name: "showBanners"
                        // resolves, but "ShowBanners" throws and marks the scenario corrupted.
                        scenario.mustFollowBy(VesselApiFeature.valueOf(item));
                    } catch (IllegalArgumentException exc) {
                        Logger.debug("VesselSDK", "Corrupted scenario definition! Name:" + name);
                        scenario = null;
                    }
                }

            } catch (JSONException e) {
                // A scenario whose sequence could not be read is dropped
                e.printStackTrace();
                scenario = null;
            }

            if (scenario != null) {
                mTestScenarios.add(scenario);
            }
        }
    }

    /**
     * Copies the stream in 1 KB chunks and decodes it with the platform default charset. On an
     * IOException, whatever was read up to that point is returned.
     */
    public String readTextFile(InputStream inputStream) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte buf[] = new byte[1024];
        int len;
        try {
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
            outputStream.close();
            inputStream.close();
        } catch (IOException e) {

        }
        return outputStream.toString();
    }

    public static VesselApiAnalyser getInstance() {
        if (mInstance == null) {
            mInstance = new VesselApiAnalyser();
        }

        return mInstance;
    }

    public void markApiFeatureUsed(VesselApiFeature feature) {
        if (!AppConfig.RC) {
            // Duplicates and call order are kept, because scenarios match against this exact
            // sequence.
            mUsedFeatures.add(feature);
        }
    }

    public void analyseScenarios() {
        if (mTestScenarios == null) return;

        for (VesselApiTestScenario scenario : mTestScenarios) {
            // Each scenario scans the full recorded history on its own.
            scenario.analyseScenario(mUsedFeatures);
        }
    }

    public List<VesselApiTestScenario> getScenarios() {
        return mTestScenarios;
    }
}

/*
 * Builds the QA report when created. It asks the analyser singleton to evaluate its scenarios,
 * then adds one text row per scenario. Each row holds the title, a completed or not-completed
 * label and the description, coloured green or red.
 */
package com.ixtenix.vessel.qa;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtenix.o7vessel.R;

/**
 * The QA report: each test scenario with its description and whether the API calls made so far
 * complete it.
 */
public class QaActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qa);

        VesselApiAnalyser analyser = VesselApiAnalyser.getInstance();
        // Runs on every onCreate, before the scenarios are read.
        analyser.analyseScenarios();

        LinearLayout list = findViewById(R.id.llQaScenarios);
        for (VesselApiTestScenario scenario : analyser.getScenarios()) {
            boolean completed = scenario.isScenarioCompleted();
            TextView row = new TextView(this);
            row.setText(scenario.getScenarioTitle() + " - " + getString(completed ? R.string.qa_completed : R.string.qa_not_completed)
                    + "\n" + scenario.getScenarioDescription());
            row.setTextColor(completed ? Color.rgb(0, 120, 0) : Color.rgb(170, 0, 0));
            // Bottom padding only, separating consecutive rows in the list.
            row.setPadding(0, 0, 0, 24);
            list.addView(row);
        }
    }
}

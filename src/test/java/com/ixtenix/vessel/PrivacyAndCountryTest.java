/*
 * Opens Settings and the privacy dialog and checks that the policy button fires a VIEW intent,
 * then closes both screens. It then opens the country picker from the UI debug panel, drags the
 * list with raw touch events and confirms with OK. Which country ends up chosen is not fixed in
 * advance: it is read back from the SDK, its display name must appear in the picker's printed
 * screen, and the same code must reach the local server in a country-select event after the app
 * pauses.
 */
package com.ixtenix.vessel;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.ixtenix.o7sdk.O7SDK;
import com.ixtenix.o7vessel.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

/** Privacy & legal from Settings and its links; a country chosen in the picker is kept and reported. */
@RunWith(AppTestRunner.class)
public class PrivacyAndCountryTest {

    private AppDriver driver;

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void privacyLinksAndCountryChoice() throws Exception {
        driver = new AppDriver();
        driver.launch();
        driver.passFirstRunGates();

        driver.run("showSettings");
        driver.run("tap btnPrivacyAndLegal");
        assertTrue(driver.printed("SCREEN com.ixtenix.vessel.PrivacyAndLegalDialog [Privacy & legal, Privacy policy, Terms of use"));
        driver.run("tap btnPrivacyPolicy");
        assertTrue(driver.printed("INTENT android.intent.action.VIEW http://links.vendor.example/privacy-policy"));
        driver.run("tap btnCloseDialog");
        driver.run("tap btnCloseSettingsView");

        driver.run("tap btnShowUiDebugPanel");
        driver.run("tap btnUiDebug_CountrySelect");
        assertTrue(driver.printed("SCREEN com.ixtenix.vessel.CountryPickerDialog [Select your country, Afghanistan"));
        // The user swipes the list up; the country that stops in the middle is the choice.
        ListView countries = ShadowDialog.getLatestDialog().findViewById(R.id.lvCountries);
        // All events share t as their down time; only the event time advances, 10 ms per step.
        long t = SystemClock.uptimeMillis();
        // The finger goes down at y=220 and moves up 20 px per step, so i=10 gives y=20, the same
        // as the UP event at t+110. That makes a 200 px drag in 110 ms.
        countries.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 220, 0));
        for (int i = 1; i <= 10; i++) {
            countries.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, 220 - i * 20, 0));
        }
        countries.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 50, 20, 0));
        // Time is let pass so the list can come to rest before OK takes the middle row.
        driver.run("wait 1000");
        driver.run("tap btnOk");
        String chosen = O7SDK.getCountryCode();
        // Only non-null is checked, because which row stops in the middle depends on how the list
        // scrolls.
        assertNotNull(chosen);
        // Locale("", code) gives the country's name in the default locale, which is the form the
        // picker prints.
        String shown = new Locale("", chosen).getDisplayCountry();
        assertTrue(driver.output().stream().anyMatch(l -> l.startsWith("SCREEN com.ixtenix.vessel.CountryPickerDialog") && l.contains(shown)));
        driver.run("pause");
        driver.run("wait 500");
        // The regex needs eId, a numeric ts and p1 in this exact order inside the request body,
        // with p1 equal to the chosen code.
        assertTrue(driver.server.getRequests().stream().anyMatch(r -> r.body.matches(".*\"eId\":\"country-select\",\"ts\":\\d+,\"p1\":\"" + chosen + "\".*")));
    }
}

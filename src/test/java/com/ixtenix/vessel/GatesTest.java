/*
 * Drives a fresh install from game load through the age picker, the gender choice and the consent
 * dialog, checking that each screen is printed in turn and that the answers end up in shared
 * preferences and the SDK. It then sets a child's birth year directly through the SDK to check
 * that the age gate and the gender gate both turn off. The driver is created inside the test and
 * stopped in tearDown.
 */
package com.ixtenix.vessel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.Button;

import com.ixtenix.o7sdk.O7SDK;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** First run: age gate, gender gate, GDPR consent, in that order, and the choices they store. */
@RunWith(AppTestRunner.class)
public class GatesTest {

    private AppDriver driver;

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void gatesRunInOrderAndStoreTheChoices() throws Exception {
        driver = new AppDriver();
        driver.launch();
        driver.run("onGameLoaded");
        // Time is let pass after onGameLoaded before the age gate is expected on screen.
        driver.run("wait 2000");
        assertTrue(driver.printed("SCREEN com.ixtenix.vessel.AgeGateDialog"));

        // The picker starts on the "----" row, which gives no year: OK stays disabled.
        Button ok = ShadowDialog.getLatestDialog().findViewById(driver.app.getResources()
                .getIdentifier("btnOk", "id", driver.app.getPackageName()));
        assertFalse(ok.isEnabled());
        // One step up from the "----" row gives a real year; with OK the stored year becomes 2000,
        // as read back below.
        driver.run("tap imbGoUp");
        driver.run("tap btnOk");
        // The gate counts as passed as soon as OK is tapped, before the gender question is
        // answered.
        assertTrue((Boolean) driver.callEngine("isAgeGatePassed"));
        assertTrue(driver.printed("SCREEN com.ixtenix.vessel.GenderGateDialog"));

        driver.run("tap btnFemale");
        driver.run("wait 100");
        assertTrue(driver.printed("SCREEN com.ixtenix.vessel.GdprConsentInitialDialog"));
        driver.run("tap btnYes");

        SharedPreferences ageGate = driver.app.getSharedPreferences("com.ixtenix.agegate", 0);
        // The -1 defaults tell a missing key apart from a stored value; the female button is
        // expected to store 2.
        assertEquals(2000, ageGate.getInt("ageGateYearOfBirth", -1));
        assertEquals(2, ageGate.getInt("ageGateGender", -1));
        // Answering yes on the initial dialog marks every listed provider as consented, and
        // exactly two providers are expected.
        JSONArray providers = new JSONArray(O7SDK.getGdprConsentProviders(2));
        assertEquals(2, providers.length());
        for (int i = 0; i < providers.length(); i++) {
            assertTrue(providers.getJSONObject(i).getBoolean("consentProvided"));
        }
        assertEquals(0, O7SDK.mustShowGdprConsent());

        // A child's year fails the gate, and no gender is asked then.
        O7SDK.setUserBirthYear(driver.app, Calendar.getInstance().get(Calendar.YEAR) - 6);
        // Setting the birth year replaces the 2000 chosen in the picker, so the gate is judged on
        // the current year minus 6.
        assertFalse(O7SDK.isAgeGatePassed());
        assertFalse(O7SDK.mustShowGenderGate());
    }
}

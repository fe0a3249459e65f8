/*
 * Covers Util's JSON storage and mapping, its device-uid handling, and CountryManager's choice of
 * country code, using Robolectric's application context. One test maps stored JSON text to and
 * from a class with public fields. Another checks that a uid is created only on request and that a
 * later replacement leaves the first uid available. The last checks which stored country
 * preference wins.
 */
package com.ixtenix.funnetworks.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilTest {

    /**
     * Public fields are matched to JSON keys by name; the stored JSON's "unknown" key has no field
     * here, and mapping is expected to skip it.
     */
    public static class Item implements NonObfuscatable {
        public String name;
        public int count;
    }

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void jsonMappingIgnoresUnknownKeysAndMissingFileThrows() throws Exception {
        Util.storeData(ctx, "item", "{\"name\":\"x\",\"count\":3,\"unknown\":{\"b\":1}}");
        Item item = Util.JSONToObj(ctx, "item", Item.class);
        assertEquals("x", item.name);
        assertEquals(3, item.count);

        // Round trip: the object is written under "copy", read back as raw text and parsed again.
        Util.ObjToJSON(ctx, "copy", item);
        assertEquals("x", Util.JSONStringToObj(Util.retrieveData(ctx, "copy"), Item.class).name);

        try {
            // Nothing has been stored under "absent", so mapping must throw FileNotFoundException;
            // the AssertionError is only reached if no exception is thrown.
            Util.JSONToObj(ctx, "absent", Item.class);
            throw new AssertionError("expected FileNotFoundException");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void uidIsMadeOnceAndReplacedUidIsKept() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Before getUDID creates a uid, loadUid reports that none is stored.
        assertFalse(Util.loadUid(activity));
        String first = Util.getUDID(activity, true);
        assertTrue(Util.isUidAvailable());
        assertTrue(Util.loadUid(activity));
        // Once created, the same uid is expected back even when no activity is passed.
        assertEquals(first, Util.getUDID(null));

        // saveUID replaces what getUID returns, while getRuid still gives the first uid made.
        Util.saveUID(activity, "fromGrid");
        assertEquals("fromGrid", Util.getUID(activity));
        assertEquals(first, Util.getRuid(activity));
    }

    @Test
    public void userCountryOverridesGridCountry() {
        assertTrue(CountryManager.isCountryCodeOverrideEnabled(ctx));
        // apply() updates the in-memory preferences at once, so the next read already sees "SI"
        // under "cC".
        ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("cC", "SI").apply();
        assertEquals("SI", CountryManager.getCountryCode(ctx));
        // With both "cC" and "ccUserOverride" set, the override value "DE" is returned.
        ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("ccUserOverride", "DE").apply();
        assertEquals("DE", CountryManager.getCountryCode(ctx));
    }
}

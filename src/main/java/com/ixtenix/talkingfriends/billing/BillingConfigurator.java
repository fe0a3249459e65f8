/*
 * Creates a preferences object with its no-argument constructor and overwrites its public instance
 * fields from the application's manifest meta-data. Only boolean and String fields are filled. A
 * boolean field is parsed with Boolean.parseBoolean, a String field takes the stored value's text,
 * and fields of other types keep their defaults.
 */
package com.ixtenix.talkingfriends.billing;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.ixtenix.funnetworks.util.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Builds billing preferences from the application's manifest meta-data: each public field
 * {@code name} of the preferences class is read from the meta-data key {@code "billing." + name}
 * (for example {@code billing.mustVerify}); a missing key keeps the field's default.
 */
public class BillingConfigurator {

    private static final String TAG = BillingConfigurator.class.getSimpleName();
    private static final String KEY_PREFIX = "billing.";

    public static <T> T setUpBillingPreferences(Activity activity, Class<T> preferencesClass) {
        T preferences;
        try {
            // A class without an accessible no-argument constructor fails here with an unchecked
            // IllegalArgumentException.
            preferences = preferencesClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + preferencesClass.getName(), e);
        }

        Bundle metaData = null;
        try {
            metaData = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warning(TAG, "No application info: " + e.getMessage());
        }
        // No application info, or no meta-data section, leaves every field at its default.
        if (metaData == null) {
            return preferences;
        }

        // getFields yields only public fields, inherited ones included; static ones are skipped so
        // constants are never written.
        for (Field field : preferencesClass.getFields()) {
            String key = KEY_PREFIX + field.getName();
            if (Modifier.isStatic(field.getModifiers()) || !metaData.containsKey(key)) {
                continue;
            }
            // The manifest may store a boolean or a number, so the value is turned into text
            // first; Boolean.parseBoolean then gives false for anything other than "true" in any
            // case.
            String value = String.valueOf(metaData.get(key));
            try {
                if (field.getType() == boolean.class) {
                    field.setBoolean(preferences, Boolean.parseBoolean(value));
                } else if (field.getType() == String.class) {
                    field.set(preferences, value);
                }
            } catch (IllegalAccessException e) {
                // A field that cannot be set is logged and skipped, and the remaining fields still
                // load.
                Logger.warning(TAG, "Cannot set " + key + ": " + e.getMessage());
            }
        }
        return preferences;
    }
}

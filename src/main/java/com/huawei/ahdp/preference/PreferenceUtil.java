package com.huawei.ahdp.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Access to the app's named preference files.
 */
public class PreferenceUtil {
    private PreferenceUtil() {
    }

    /**
     * Returns the private preference file of that name, or null without a context.
     */
    public static SharedPreferences getSharedPreference(Context context, String name) {
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}

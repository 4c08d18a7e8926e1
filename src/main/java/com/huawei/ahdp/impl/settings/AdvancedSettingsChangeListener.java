/*
 * Singleton preference-change listener that passes each new value, with its preference, to
 * AdvancedSettings.access$1200. It always returns true, so Android stores the new value.
 */
package com.huawei.ahdp.impl.settings;

import android.preference.Preference;

public final class AdvancedSettingsChangeListener implements Preference.OnPreferenceChangeListener {
    /**
     * The constructor is private, so this shared instance is the only one.
     */
    public static final AdvancedSettingsChangeListener INSTANCE = new AdvancedSettingsChangeListener();

    private AdvancedSettingsChangeListener() {
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object value) {
        AdvancedSettings.access$1200(preference, value);
        return true;
    }
}

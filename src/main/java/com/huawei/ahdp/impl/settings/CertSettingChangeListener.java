/*
 * Singleton preference-change listener that passes each new value, with its preference, to
 * CertSettingActivity.access$1200. It always returns true, so the change is accepted.
 */
package com.huawei.ahdp.impl.settings;

import android.preference.Preference;

public final class CertSettingChangeListener implements Preference.OnPreferenceChangeListener {
    public static final CertSettingChangeListener INSTANCE = new CertSettingChangeListener();

    private CertSettingChangeListener() {
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object value) {
        CertSettingActivity.access$1200(preference, value);
        return true;
    }
}

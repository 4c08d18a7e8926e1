/*
 * Shows the certificate settings screen. It has a switch for ignoring certificate checks and, on
 * devices not flagged as low-end, an entry that opens SslAuthActivity. The switch is read from
 * HDPSettings in onCreate and written back as 1 or 0 in both onPause and onDestroy, so leaving the
 * screen by any path keeps the user's choice. Resources are pinned to a locale chosen through
 * LocaleHelper, and the list styling and pad/PC dialog size are reapplied after each configuration
 * change.
 */
package com.huawei.ahdp.impl.settings;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.utils.CommonUtils;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.settings.BasePreferenceActivity;
import com.huawei.ahdp.utils.ClientTypeUtil;
import com.huawei.ahdp.utils.LocaleHelper;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.PcModeUtils;

import java.util.Locale;

public class CertSettingActivity extends BasePreferenceActivity implements Preference.OnPreferenceChangeListener {
    
    public void onBackClick(View view) {
        finish();
    }
    
    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        Locale currentLocale = LocaleHelper.getNewLocale();

        if (LocaleHelper.isUseEnglishLanguage(currentLocale.getLanguage())) {
            configuration.setLocale(Locale.US);
        } else {
            configuration.setLocale(currentLocale);
        }
        
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        return resources;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // R.xml.set_ssl_auth is the request code onCreate uses to start SslAuthActivity, so that
        // result is taken here with no action. Every other request code goes to the base class.
        switch (requestCode) {
            case R.xml.set_ssl_auth:
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
    
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        ListView listview = getListView();
        listview.setDivider(getDrawable(R.drawable.settings_divider));
        listview.setDividerHeight(1);
        listview.setVerticalScrollBarEnabled(false);
        if (PcModeUtils.isPadOrPcMode(this)) {
            CommonUtils.setPadSettingDialogSize(this); //pad客户端对话框调平
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Running the window setup again reapplies the divider and the pad/PC dialog size for the
        // new configuration.
        onAttachedToWindow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature and theme style are set before super.onCreate and before any
        // preferences are added, because Android rejects requestWindowFeature once content exists.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int appSettingsActivityStyle = R.style.AppSettingsActivityStyle;
        if (PcModeUtils.isPadOrPcMode(this)) {
            appSettingsActivityStyle = R.style.PadSettingsActivityStyle;
        }
        this.getTheme().applyStyle(appSettingsActivityStyle, true);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.cert_settings);

        // HDPSettings keeps this flag as an int. Only the value 1 turns the switch on, so 0 or any
        // other stored value shows it off.
        int ignoreValue = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_IGNORE_CERTIFICATE);
        SwitchPreference ignorePreference = (SwitchPreference) findPreference("key_ignore_certificate");
        ignorePreference.setChecked(ignoreValue == 1);
        // The listener accepts every toggle without saving it. The value reaches HDPSettings only
        // in onPause or onDestroy.
        ignorePreference.setOnPreferenceChangeListener((pref, newValue) -> true);

        // On low-end devices the SSL authentication entry is removed from the advanced group, so
        // it never gets a click listener.
        if (ClientTypeUtil.GetInstance().IsLowEndDevice()) {
            PreferenceGroup preferenceGroup = (PreferenceGroup) findPreference("advanced_set_title");
            Preference preference = findPreference("set_ssl_auth");
            preferenceGroup.removePreference(preference);
        } else {
            PreferenceScreen sslAuth = (PreferenceScreen) findPreference("set_ssl_auth");
            sslAuth.setOnPreferenceClickListener(preference -> {
                Intent intent = new Intent(CertSettingActivity.this, SslAuthActivity.class);
                // CLEAR_TOP reuses an SslAuthActivity already in the task and clears the
                // activities above it, instead of stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, R.xml.set_ssl_auth);
                return true;
            });
        }

        // A touch outside the window finishes the activity, and onPause still saves the switch on
        // that path.
        this.setFinishOnTouchOutside(true);
    }

    @Override
    protected void onDestroy() {
        SwitchPreference prefer = (SwitchPreference) findPreference("key_ignore_certificate");
        // Stores 1 when the switch is checked and 0 otherwise, matching the read in onCreate.
        HDPSettings.set(CertSettingActivity.this, HDPSettings.Sym.USER_SETTING_IGNORE_CERTIFICATE,
                prefer.isChecked() ? 1 : 0);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        SwitchPreference prefer = (SwitchPreference) findPreference("key_ignore_certificate");
        HDPSettings.set(CertSettingActivity.this,
                HDPSettings.Sym.USER_SETTING_IGNORE_CERTIFICATE,
                prefer.isChecked() ? 1 : 0);
        super.onPause();
    }
    
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            CharSequence[] entries = listPreference.getEntries();
            int curValue = listPreference.findIndexOfValue((String) newValue);
            CharSequence curEntry = entries[curValue];
            listPreference.setSummary(curEntry);
        }
        
        Log.i("CertSettingActivity", "onPreferenceChange begin.");
        
        return true;
    }
}

/*
 * Settings screen that lists the storage, camera and microphone permissions this app has been
 * granted. Each entry opens the system app-details page. On return, onActivityResult re-reads the
 * grant flags and adds or removes entries to match. refreshGrantedPermissions fills three boolean
 * fields from the package manager, and updatePermissionPreference turns one of those booleans into
 * the presence or absence of one preference. onCreate must wire the click listeners before the
 * first update pass, because that pass can remove entries. The screen also forces US English for
 * several languages and resizes itself as a dialog on pad or PC layouts.
 */
package com.huawei.ahdp.impl.settings;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.utils.CommonUtils;
import com.huawei.ahdp.settings.BasePreferenceActivity;
import com.huawei.ahdp.utils.LocaleHelper;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.PcModeUtils;

import java.util.Locale;

public class SystemPermissionActivity extends BasePreferenceActivity implements Preference.OnPreferenceChangeListener {
    /**
     * Grant state for each of the three permissions, written by refreshGrantedPermissions and read
     * by the update passes in onCreate and onActivityResult.
     */
    private boolean mStorageGranted = false;
    private boolean mCameraGranted = false;
    private boolean mMicrophoneGranted = false;

    /**
     * Walks the app's requested permissions and sets a field to true when the matching permission
     * carries the GRANTED flag. If the package lookup fails, the fields keep their current values.
     */
    private void refreshGrantedPermissions() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] permissionsList = packageInfo.requestedPermissions;
            // The flags array runs parallel to requestedPermissions, so index i in both arrays
            // describes the same permission.
            int[] grantProcess = packageInfo.requestedPermissionsFlags;

            if (permissionsList != null) {
                for(int i = 0; i < permissionsList.length; ++i) {
                    boolean isGrant = (grantProcess[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;

                    if (isGrant && permissionsList[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        Log.i("SystemPermissionActivity", "Granted: " + permissionsList[i]);
                        mStorageGranted = true;
                    } else if (isGrant && permissionsList[i].equals(Manifest.permission.CAMERA)) {
                        Log.i("SystemPermissionActivity", "Granted: " + permissionsList[i]);
                        mCameraGranted = true;
                    } else if (isGrant && permissionsList[i].equals(Manifest.permission.RECORD_AUDIO)) {
                        Log.i("SystemPermissionActivity", "Granted: " + permissionsList[i]);
                        mMicrophoneGranted = true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.i("SystemPermissionActivity", "get app permission failed! Exception: " + e.getMessage());
        }
    }

    /**
     * Makes the visibility of one entry match its grant state. If the permission is granted and
     * the entry is missing, a new entry with the given title, summary and key is added to the
     * management group. If it is not granted and the entry exists, the entry is removed. If the
     * state already matches, nothing changes.
     */
    public void updatePermissionPreference(String key, String title, String summary, boolean granted) {
        if (key.isEmpty()) {
            return;
        }

        PreferenceGroup preferenceGroup = (PreferenceGroup) findPreference("system_permission_management_title");
        Preference preference = preferenceGroup.findPreference(key);
        if (granted && preference == null) {
            PreferenceGroup functionPreference =
                    (PreferenceGroup) findPreference("system_permission_management_title");
            Preference serverAddressPreference = new GotoSettingPermissionPreference(getBaseContext());
            serverAddressPreference.setTitle(title);
            serverAddressPreference.setSummary(summary);
            serverAddressPreference.setKey(key);
            functionPreference.addPreference(serverAddressPreference);
            // An entry added here gets the same click behaviour as the ones wired in onCreate. It
            // also uses the same request code, so its result is handled by the refresh branch of
            // onActivityResult.
            findPreference(key).setOnPreferenceClickListener(preference1 -> {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getBaseContext().getPackageName()));
                // A layout resource id serves as the request code. onActivityResult compares
                // against this same value to recognise a return from the settings page.
                startActivityForResult(intent, R.layout.setnexttitleandstep);
                return true;
            });
        }

        if (!granted && preference != null) {
            preferenceGroup.removePreference(preference);
        }
    }

    /**
     * Builds a default configuration and sets its locale. German, Spanish, French, Portuguese and
     * Korean fall back to Locale.US. For example, "fr" yields US English, while any other language
     * keeps LocaleHelper's locale.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        String local = LocaleHelper.getNewLocale().getLanguage();
        boolean isUseEnglish = local.startsWith("de") || local.startsWith("es") || local.startsWith("fr");
        if (isUseEnglish || local.startsWith("pt") || local.startsWith("ko")) {
            config.setLocale(Locale.US);
        } else {
            config.setLocale(LocaleHelper.getNewLocale());
        }

        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    /**
     * The user may have changed grants in system settings, so the flags are re-read before entries
     * are added or removed. Results for any other request code go to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        refreshGrantedPermissions();
        if (requestCode == R.layout.setnexttitleandstep) {
            updatePermissionPreference("allow_storage_permissions",
                    getString(R.string.Allowstoragepermissions), getString(R.string.permission_group_storage), mStorageGranted);
            updatePermissionPreference("allow_camera_permissions",
                    getString(R.string.Allowcamerapermissions), getString(R.string.permission_group_camera), mCameraGranted);
            updatePermissionPreference("allow_microphone_permissions",
                    getString(R.string.Allowmicrophonepermissions), getString(R.string.permission_group_microphone), mMicrophoneGranted);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Applies the list divider and hides the scrollbar. On pad or PC layouts it also sizes the
     * window as a dialog.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        ListView listView = this.getListView();
        Drawable drawable = getDrawable(R.drawable.settings_divider);
        listView.setDivider(drawable);
        listView.setDividerHeight(1);
        listView.setVerticalScrollBarEnabled(false);

        boolean inPCMode = PcModeUtils.isPadOrPcMode(this);
        if (inPCMode) {
            CommonUtils.setPadSettingDialogSize(this);
        }
    }

    public void onBackClick(View vV) {
        this.finish();
    }

    /**
     * Re-runs the window styling so the dialog size and divider follow rotation or resizing.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.onAttachedToWindow();
    }

    /**
     * The no-title feature and the theme are applied before super.onCreate, because window
     * features must be requested before any content is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int style = PcModeUtils.isPadOrPcMode(this) ? R.style.PadSettingsActivityStyle : R.style.AppSettingsActivityStyle;
        getTheme().applyStyle(style, true);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.systemperssionmanagement);
        refreshGrantedPermissions();

        // Listeners go on the XML-declared entries before updatePermissionPreference runs. Once an
        // entry is removed, findPreference would return null here.
        findPreference("allow_storage_permissions").setOnPreferenceClickListener(preference -> {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getBaseContext().getPackageName()));
            startActivityForResult(intent, R.layout.setnexttitleandstep);
            return true;
        });

        findPreference("allow_camera_permissions").setOnPreferenceClickListener(preference -> {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getBaseContext().getPackageName()));
            startActivityForResult(intent, R.layout.setnexttitleandstep);
            return true;
        });

        findPreference("allow_microphone_permissions").setOnPreferenceClickListener(preference -> {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getBaseContext().getPackageName()));
            startActivityForResult(intent, R.layout.setnexttitleandstep);
            return true;
        });

        // On first display the XML entries already exist, so this pass can only remove entries
        // whose permission is not granted.
        updatePermissionPreference("allow_storage_permissions",
                getString(R.string.Allowstoragepermissions), getString(R.string.permission_group_storage), mStorageGranted);
        updatePermissionPreference("allow_camera_permissions",
                getString(R.string.Allowcamerapermissions), getString(R.string.permission_group_camera), mCameraGranted);
        updatePermissionPreference("allow_microphone_permissions",
                getString(R.string.Allowmicrophonepermissions), getString(R.string.permission_group_microphone), mMicrophoneGranted);

        // Touching outside the window closes it when the screen is shown as a dialog.
        setFinishOnTouchOutside(true);
    }

    /**
     * Returning false rejects every value change routed here.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return false;
    }
}

/*
 * Shows the help and support settings screen. It displays the device binding identifier and links
 * to gesture help, system permission management and a personal-information-collection web page. It
 * also offers a version check against the server passed in the "serverurl" extra. The check runs
 * through LoginUtil.checkVersion, and its callback moves to the UI thread to either show an
 * upgrade dialog or mark the client as current. Like the certificate screen, it pins the resource
 * locale, applies pad/PC styling, and on low-end devices removes the gesture help and permission
 * entries.
 */
package com.huawei.ahdp.impl.settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.utils.CommonUtils;
import com.huawei.ahdp.impl.wi.LoginUtil;
import com.huawei.ahdp.impl.wi.UserLoginInfo;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.settings.BasePreferenceActivity;
import com.huawei.ahdp.settings.GestureHelp;
import com.huawei.ahdp.utils.ClientTypeUtil;
import com.huawei.ahdp.utils.CustomProgressDialog;
import com.huawei.ahdp.utils.LocaleHelper;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.NetInfoUtils;
import com.huawei.ahdp.utils.PcModeUtils;
import com.huawei.ahdp.utils.VersionUtils;
import com.huawei.ahdp.wi.cs.GetServerInfoRsp;

import java.util.Locale;

public class HelperSupportActivity extends BasePreferenceActivity implements Preference.OnPreferenceChangeListener,
        CustomProgressDialog.CustomProgressListener {

    public static final String TAG = "HelperActivity";

    /**
     * Starts empty and is replaced in onCreate by the "serverurl" intent extra.
     * onClickUpdateButton sends it as the server address and uses it as the prefix of the download
     * URL.
     */
    private String serverUrl = "";

    static void openGestureHelp(HelperSupportActivity activity) {
        Intent intentGestureHelp = new Intent(activity, GestureHelp.class);
        activity.startActivity(intentGestureHelp);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with LocaleHelper so the activity uses the app-selected locale
        // from the moment it is created.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        // These languages fall back to English resources
        String[] englishFallbackLanguages = {"de", "es", "fr", "pt", "ko"};
        String language = LocaleHelper.getNewLocale().getLanguage();
        boolean useEnglish = false;
        for (int index = 0; index < englishFallbackLanguages.length; index++) {
            if (language.startsWith(englishFallbackLanguages[index])) {
                useEnglish = true;
                break;
            }
        }
        if (useEnglish) {
            configuration.setLocale(Locale.US);
        } else {
            configuration.setLocale(LocaleHelper.getNewLocale());
        }
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return resources;
    }

    public void onBackClick(View view) {
        finish();
    }

    public void onClickUpdateButton(View view) {
        // Asks the server at serverUrl for its info. Only a result code of 0 goes on to the
        // version comparison, and any other code ends the check without a message.
        Log.i(TAG, "Begin check new android client version from wi.");
        final LoginUtil loginUtil = new LoginUtil(this);
        UserLoginInfo loginInfo = new UserLoginInfo();
        loginInfo.serverUrl = serverUrl;
        loginUtil.checkVersion(loginInfo, (GetServerInfoRsp getRSInfoRsp) -> {
            if (getRSInfoRsp.getResultCode() == 0) {
                final String serverVersion = getRSInfoRsp.getAndroidClientVersion();
                // Posts the preference and dialog changes to the UI thread, since the callback is
                // not required to run there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PreferenceScreen upgradeHint = (PreferenceScreen) findPreference("upgrade_hint");
                        // VersionUtils.checkUpdate compares the server's Android client version
                        // with this app. When it reports an update, the dialog gets a download URL
                        // made by joining serverUrl and the relative download path from the
                        // response. Otherwise the upgrade_hint summary changes to hdp_upgrade_new.
                        if (VersionUtils.checkUpdate(HelperSupportActivity.this, serverVersion)) {
                            final String externPrompt = getString(R.string.upgrade_description);
                            loginUtil.showRemoteUpgradeDialog(serverVersion,
                                    serverUrl + getRSInfoRsp.getClientDownloadPath(), externPrompt);
                        } else {
                            upgradeHint.setSummary(getString(R.string.hdp_upgrade_new));
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onCustomProgressCancel() {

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
        onAttachedToWindow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature and theme must be set before super.onCreate and before any
        // preferences are added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int appSettingsActivityStyle = R.style.AppSettingsActivityStyle;
        if (PcModeUtils.isPadOrPcMode(this)) {
            appSettingsActivityStyle = R.style.PadSettingsActivityStyle;
        }
        this.getTheme().applyStyle(appSettingsActivityStyle, true);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.helper_support);

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        serverUrl = getIntent().getStringExtra("serverurl");

        PreferenceScreen prefIdentifier = (PreferenceScreen) findPreference("Identifier");
        // On Android 10 and later the identifier row is titled "UUID", and earlier versions keep
        // the title from the XML. The summary is always the device binding identifier.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            prefIdentifier.setTitle("UUID");
        }
        prefIdentifier.setSummary(NetInfoUtils.getDeviceBindingIdentifier(this));

        PreferenceScreen prefGestureHelp = (PreferenceScreen) findPreference("GestureHelp");
        prefGestureHelp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openGestureHelp(HelperSupportActivity.this);
                return true;
            }
        });

        PreferenceScreen prefSystemPermission = (PreferenceScreen) findPreference("about_workspace");
        prefSystemPermission.setOnPreferenceClickListener(preference -> {
            Intent intent = new Intent(HelperSupportActivity.this, SystemPermissionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // This class does not override onActivityResult, so the result for this request code
            // gets no special handling here.
            startActivityForResult(intent, R.xml.systemperssionmanagement);
            return true;
        });

        // Both privacy URLs come from UserConfigs.ini in the assets. The Chinese key is used only
        // when Locale.getDefault() reports exactly "zh", not LocaleHelper's locale. The choice is
        // fixed once, in onCreate.
        final String PrivacyUrlEn = HDPSettings.Assets.getString(this, "UserConfigs.ini", "PersonalInfoCollectedEn");
        final String languageType = Locale.getDefault().getLanguage();
        String privacyUrl;
        if (languageType.equals("zh")) {
            privacyUrl = HDPSettings.Assets.getString(this, "UserConfigs.ini", "PersonalInfoCollectedZh");
        } else {
            privacyUrl = PrivacyUrlEn;
        }
        // A final copy is needed because the click lambda below captures this value.
        final String privacyUrlFinal = privacyUrl;
        PreferenceScreen prefPrivacyInfoCollected = (PreferenceScreen) findPreference("personal_info_collected");
        prefPrivacyInfoCollected.setOnPreferenceClickListener(preference -> {
            Intent webActivity = new Intent(HelperSupportActivity.this, WebViewActivity.class);
            webActivity.putExtra("webview_url", privacyUrlFinal);
            webActivity.putExtra("menu_text", getString(R.string.PersonalInfoCollected));
            startActivity(webActivity);
            return true;
        });

        this.setFinishOnTouchOutside(true);

        // On low-end devices, GestureHelp is removed from helper_support_title and about_workspace
        // from about_workspace_apk. The click listeners set above then have no row to fire from.
        if (ClientTypeUtil.GetInstance().IsLowEndDevice()) {
            PreferenceGroup preferenceGroup = (PreferenceGroup) findPreference("helper_support_title");
            Preference preference = findPreference("GestureHelp");
            preferenceGroup.removePreference(preference);
            preferenceGroup = (PreferenceGroup) findPreference("about_workspace_apk");
            preference = findPreference("about_workspace");
            preferenceGroup.removePreference(preference);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning false rejects any preference change that reaches this listener.
        return false;
    }
}

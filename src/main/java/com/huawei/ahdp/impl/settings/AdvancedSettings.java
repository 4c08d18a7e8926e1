/*
 * Preference screen for advanced client options. onCreate loads stored HDPSettings integers into
 * switches, and saveSettings writes them back on every pause and on destroy. Entries are pruned by
 * device class and launch context. Low-end devices lose the keyboard, gesture and cursor switches,
 * the certificate manager entry, and the help and update categories, and saveSettings skips the
 * matching keys. The USB device entry stays only when the launching intent carries
 * VmWindowActivity.VM_START as true. Two static helpers, clearWebViewCache and kmcEncryKeyUpgrade,
 * do the work behind onClickButton and onClickUpdateButton.
 */
package com.huawei.ahdp.impl.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.session.VmWindowActivity;
import com.huawei.ahdp.impl.utils.CommonUtils;
import com.huawei.ahdp.impl.wi.ServerListAdapter;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.settings.BasePreferenceActivity;
import com.huawei.ahdp.utils.ClientTypeUtil;
import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.utils.LocaleHelper;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.PcModeUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * 高级设置界面Activity
 */
public class AdvancedSettings extends BasePreferenceActivity implements Preference.OnPreferenceChangeListener {
    private static final String TAG = "AdvancedSettings";

    public void onBackClick(View view) {
        finish();
    }

    private void saveSettings() {
        //保存是否忽略证书的配置
        SwitchPreference certificateSwitchPerf = (SwitchPreference) findPreference("key_ignore_certificate");
        // Switches are encoded as 1 for checked and 0 otherwise, matching the == 1 test onCreate
        // uses when reading them back.
        int cerificateConf = certificateSwitchPerf.isChecked() ? 1 : 0;
        HDPSettings.set(this, HDPSettings.Sym.USER_SETTING_IGNORE_CERTIFICATE, cerificateConf);

        // 使用低端功能开关，低端机不保存此开关对应的配置。
        if (!ClientTypeUtil.GetInstance().IsLowEndDevice()) {
            // 保存是否优化键盘输入的配置
            SwitchPreference unicodeSwitchPerf = (SwitchPreference) findPreference("key_unicode_keyboard");
            // These preferences are removed in onCreate on low-end devices, where findPreference
            // would no longer find them. That is why they are read only inside this branch.
            SwitchPreference qwertSwitchPerf = (SwitchPreference) findPreference("key_qwert_keyboard");
            SwitchPreference gestureOptimize = (SwitchPreference) findPreference("key_gesture_optimize");
            SwitchPreference serverCursorSwitchPerf = (SwitchPreference) findPreference("key_server_cursor");
            int unicodeConf = unicodeSwitchPerf.isChecked() ? 1 : 0;
            HDPSettings.set(this, HDPSettings.Sym.USER_SETTING_UNICODEKB, unicodeConf);

            int qwertConf = qwertSwitchPerf.isChecked() ? 1 : 0;
            HDPSettings.set(this, HDPSettings.Sym.USER_SETTING_QWERT_KEYBOARD, qwertConf);

            int gestureConf = gestureOptimize.isChecked() ? 1 : 0;
            HDPSettings.set(this, HDPSettings.Sym.USER_SETTING_GES_OPTIMIZE, gestureConf);

            int serverCursorConf = serverCursorSwitchPerf.isChecked() ? 1 : 0;
            HDPSettings.set(this, HDPSettings.Sym.USER_SETTING_ENABLE_SERVER_CURSOR, serverCursorConf);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from the SSL auth screen, which was started with R.xml.set_ssl_auth as its
        // request code, are dropped here. Every other result goes to the base class.
        if (requestCode != R.xml.set_ssl_auth) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Clears WebView storage in this order: the two database files, the webviewCache directory
     * under cache and the webcache directory under files, then all cookies and Web Storage data. A
     * toast follows on success. Any exception is logged and ends the sequence early, so later
     * steps are skipped and no toast appears. A null context returns at once.
     */
    public static void clearWebViewCache(Context context) {
        if (context == null) {
            return;
        }
        try {
            context.deleteDatabase("webview.db");
            context.deleteDatabase("webviewCache.db");
            File path = new File(context.getFilesDir().getCanonicalPath() + "/webcache");
            Log.i(TAG, "appCacheDir path=" + path.getCanonicalPath());

            File appCacheDir = new File(context.getCacheDir().getCanonicalPath() + "/webviewCache");
            Log.i(TAG, "webviewCacheDir path=" + appCacheDir.getCanonicalPath());

            if (appCacheDir.exists()) {
                deleteFile(appCacheDir);
            }
            if (path.exists()) {
                deleteFile(path);
            }
            /**
             * 清除掉webView的cookies
             */
            CookieManager cm = CookieManager.getInstance();
            // Both removals are given no callback, and flush is called right after them.
            cm.removeSessionCookies(null);
            cm.removeAllCookies(null);
            cm.flush();
            /**
             * 清除掉webView的缓存
             */
            WebStorage.getInstance().deleteAllData();

            Toast.makeText(context, context.getString(R.string.hdp_clear_cookie_success), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Deletes depth first: a directory's children are removed before the directory itself, since
     * File.delete fails on a non-empty directory. Failures are logged rather than thrown, so a
     * partial delete leaves the rest in place.
     */
    private static void deleteFile(File file) {
        try {
            // Resolving the canonical path for the log can throw an IOException. It is caught so
            // that deletion still proceeds.
            Log.i(TAG, "delete file path=" + file.getCanonicalPath());
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
        if (file.exists()) {
            if (file.isFile()) {
                if (!file.delete()) {
                    Log.e(TAG, "delete file failed");
                }
                // A plain file returns here, so the delete at the end of the block does not run a
                // second time.
                return;
            } else if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (File value : files) {
                    deleteFile(value);
                }
            }
            if (!file.delete()) {
                Log.e(TAG, "delete file failed");
            }
        } else {
            Log.e(TAG, "Error: the delete file not exists.");
        }
    }

    @Override
    public Resources getResources() {
        // This is the same locale override the session window uses: English languages map to
        // Locale.US, and other languages use LocaleHelper's locale.
        Resources resources = super.getResources();
        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        if (LocaleHelper.isUseEnglishLanguage(LocaleHelper.getNewLocale().getLanguage())) {
            configuration.setLocale(Locale.US);
        } else {
            configuration.setLocale(LocaleHelper.getNewLocale());
        }
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return resources;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature and theme have to be set before super.onCreate and before any content
        // is added; requesting a window feature after content exists throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int theme = PcModeUtils.isPadOrPcMode(this) ? R.style.PadSettingsActivityStyle : R.style.AppSettingsActivityStyle;
        // Tablets and PC mode get the pad style. applyStyle with force true overrides attributes
        // the current theme already sets.
        getTheme().applyStyle(theme, true);
        super.onCreate(savedInstanceState);
        // Preferences must be inflated before any of the findPreference calls below, which would
        // otherwise return null.
        addPreferencesFromResource(R.xml.advanced_settings);

        //Unicode键盘设置
        int unicodeConf = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_UNICODEKB);
        int qwertKbConf = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_QWERT_KEYBOARD);
        int certificateValue = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_IGNORE_CERTIFICATE);
        int serverCursorValue = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_ENABLE_SERVER_CURSOR);
        int gestureOptimize = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_GES_OPTIMIZE);
        HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_ENABLE_BS);
        ((SwitchPreference) findPreference("key_unicode_keyboard")).setChecked(unicodeConf == 1 ? true : false);
        ((SwitchPreference) findPreference("key_qwert_keyboard")).setChecked(qwertKbConf == 1 ? true : false);

        //证书认证开关配置
        SwitchPreference certificateSwitchPerf = (SwitchPreference) findPreference("key_ignore_certificate");
        certificateSwitchPerf.setChecked(certificateValue == 1);
        // The listener accepts every change; the value is persisted later by saveSettings, not
        // here.
        certificateSwitchPerf.setOnPreferenceChangeListener((preference, newValue) -> true);

        ((SwitchPreference) findPreference("key_server_cursor")).setChecked(serverCursorValue == 1 ? true : false);
        ((SwitchPreference) findPreference("key_gesture_optimize")).setChecked(gestureOptimize == 1 ? true : false);
        //移除低端机设置的键盘选项
        if (ClientTypeUtil.GetInstance().IsLowEndDevice()) {
            ((PreferenceGroup) findPreference("advanced_set_title")).removePreference(findPreference("key_unicode_keyboard"));
            ((PreferenceGroup) findPreference("advanced_set_title")).removePreference(findPreference("key_qwert_keyboard"));
            ((PreferenceGroup) findPreference("advanced_set_title")).removePreference(findPreference("key_gesture_optimize"));
            ((PreferenceGroup) findPreference("advanced_set_title")).removePreference(findPreference("key_server_cursor"));
        }

        //证书认证管理界面打开方式
        if (ClientTypeUtil.GetInstance().IsLowEndDevice()) {
            ((PreferenceGroup) findPreference("set_cert_group")).removePreference(findPreference("set_ssl_auth"));
        } else {
            ((PreferenceScreen) findPreference("set_ssl_auth")).setOnPreferenceClickListener(preference -> {
                Intent certIntent = new Intent(AdvancedSettings.this, SslAuthActivity.class);
                certIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // This request code is the one onActivityResult filters out.
                startActivityForResult(certIntent, R.xml.set_ssl_auth);
                return true;
            });
        }

        PreferenceScreen usbDevicePPercraen = (PreferenceScreen)findPreference("set_usb_device");
        // VmWindowActivity.reqAdvancedSetting sets this extra. Without it, the USB entry is
        // removed from set_cert_group and no click handler is installed.
        boolean isvmStart = getIntent().getBooleanExtra(VmWindowActivity.VM_START, false)
                || getIntent().getBooleanExtra(VmWindowActivity.VM_START, false);
        if (isvmStart) {
            usbDevicePPercraen.setOnPreferenceClickListener(preference -> {
                Intent usbIntent = new Intent(AdvancedSettings.this, UsbDeviceActivity.class);
                usbIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(usbIntent, R.xml.set_usb_device);
                return true;
            });
        } else {
            PreferenceCategory certPerf = (PreferenceCategory)findPreference("set_cert_group");
            certPerf.removePreference(usbDevicePPercraen);
        }

        // Low-end devices lose both the help category and the update category from the root
        // screen.
        if (ClientTypeUtil.GetInstance().IsLowEndDevice()) {
            PreferenceCategory helperSetGroup = (PreferenceCategory) findPreference("set_helper_group");
            getPreferenceScreen().removePreference(helperSetGroup);
            PreferenceCategory updateSetGroup = (PreferenceCategory) findPreference("update_clear");
            getPreferenceScreen().removePreference(updateSetGroup);
        } else {
            ((PreferenceScreen) findPreference("set_helper_support")).setOnPreferenceClickListener(preference -> {
                // The server URL arrives in the serverurl extra and is passed on to the help
                // screen. getStringExtra returns null when the launching intent did not carry it.
                String url = getIntent().getStringExtra("serverurl");
                Intent helperIntent = new Intent(AdvancedSettings.this, HelperSupportActivity.class);
                helperIntent.putExtra("serverurl", url);
                helperIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(helperIntent, R.xml.helper_support);
                return true;
            });
        }

        // A touch outside the window bounds finishes the activity, which in turn saves the
        // settings through onPause.
        setFinishOnTouchOutside(true);
    }

    @Override
    protected void onPause() {
        // Saving on pause as well as on destroy keeps the stored values current even if the
        // process ends after pausing; the save on destroy writes the same values again.
        saveSettings();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        saveSettings();
        super.onDestroy();
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        CharSequence value = null;
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            // The chosen value is mapped to its position, so the summary shows the human-readable
            // entry label rather than the stored value.
            int index = listPref.findIndexOfValue((String) newValue);
            CharSequence[] entries = listPref.getEntries();
            value = entries[index];
            listPref.setSummary(value);
        }
        Log.i(TAG, "onPreferenceChange begin.");
        // Returning true lets the preference keep the new value.
        return true;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The divider and scrollbar are configured once the window is attached.
        // onConfigurationChanged calls this method again to reapply them and, in pad or PC mode,
        // the dialog size.
        ListView mAdvanSettingsView = getListView();
        mAdvanSettingsView.setDivider(getDrawable(R.drawable.settings_divider));
        // Divider height is given in pixels, so 1 means a single-pixel line at any screen density.
        mAdvanSettingsView.setDividerHeight(1);
        mAdvanSettingsView.setVerticalScrollBarEnabled(false);
        if (PcModeUtils.isPadOrPcMode(this)) {
            CommonUtils.setPadSettingDialogSize(this);
        }
    }

    public void onClickButton(View view) {
        clearWebViewCache(this);
    }

    public void onClickUpdateButton(View view) {
        Log.i(TAG, "Begin update the kmc key.");
        boolean result = kmcEncryKeyUpgrade(this);
        if (result) {
            Toast.makeText(this, R.string.wcc_upgrade_success, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.wcc_upgrade_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * km加密更新接口
     */
    public static boolean kmcEncryKeyUpgrade(Context context) {
        // Returns false when there is no context or the keystore file is missing. Otherwise it
        // re-encrypts the server list and the stored ANDROID_ID and returns true.
        if (context == null) {
            return false;
        }

        String filePath = null;
        // An IOException while resolving the files path is only logged. Execution continues to the
        // keystore check, which reads KmcEncrypter.mAuthKeyPath.
        try {
            filePath = context.getApplicationContext().getFilesDir().getCanonicalPath();
            KmcEncrypter.initEncrypter(filePath);
        } catch (IOException e) {
            Log.i(TAG, "kmcEncryKeyUpgrade failed: " + e.getMessage());
        }
        String treeFile = KmcEncrypter.mAuthKeyPath + "/keystore";
        File keyTree = new File(treeFile);
        if (!keyTree.exists()) {
            Log.e(TAG, "The business key is not exist.");
            return false;
        }
        SharedPreferences sp = context.getSharedPreferences("MainActivityShared", Context.MODE_PRIVATE);
        // When no ANDROID_ID is stored, the empty default skips decryption and is passed to
        // encrypt unchanged.
        String androidId = sp.getString("ANDROID_ID", "");
        String deanroidId = androidId;

        if (!androidId.isEmpty()) {
            // Decryption happens before wccEncryptUpdate runs and encryption only after it. Moving
            // either step across that call changes which encrypter state each one sees.
            deanroidId = KmcEncrypter.decrypt(androidId);
        }

        //更新DB和sp的加密密钥
        ServerListAdapter listAdapter = new ServerListAdapter(context);
        // The adapter is opened just before the static wccEncryptUpdate call, which receives null
        // as its first argument, and closed right after it.
        listAdapter.open();
        ServerListAdapter.wccEncryptUpdate(null, true);
        listAdapter.close();
        String encryAndroidId = KmcEncrypter.encrypt(deanroidId);
        // apply writes asynchronously, so true can be returned before the new value reaches disk.
        sp.edit().putString("ANDROID_ID", encryAndroidId).apply();
        return true;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-running onAttachedToWindow after the base handler reapplies the list styling and, in
        // pad or PC mode, resizes the dialog for the new configuration.
        onAttachedToWindow();
    }
}

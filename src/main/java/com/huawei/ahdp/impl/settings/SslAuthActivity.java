/*
 * Provides a settings screen with a switch that turns SSL on or off and an entry for importing a
 * PKCS12 client certificate. Choosing the import entry asks for storage permission, then opens
 * CertFilePickerActivity with request code 2. onActivityResult takes the returned path and prompts
 * for its password. It then test-loads the file with loadPkcs12 and, only on success, stores the
 * encrypted password and the path in the "keychain" shared preferences; onClickButton removes both
 * entries again. The switch state is held in sslSettings and written to HDPSettings by
 * saveSslSetting on every pause and on destroy.
 */
package com.huawei.ahdp.impl.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.utils.CommonUtils;
import com.huawei.ahdp.impl.utils.HwSwitchPreference;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.permission.PermissionHandler;
import com.huawei.ahdp.permission.Permissions;
import com.huawei.ahdp.settings.BasePreferenceActivity;
import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.utils.LocaleHelper;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.PcModeUtils;
import com.huawei.ahdp.utils.SSLSocketFactoryEx;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The type Ssl auth activity.
 */
public class SslAuthActivity extends BasePreferenceActivity
        implements Preference.OnPreferenceChangeListener {
    /**
     * Opens the file as PKCS12 with the password, and the loaded keystore is discarded. An
     * IOException from opening or reading (a wrong password among them) is logged here and
     * rethrown. CertificateException, KeyStoreException and NoSuchAlgorithmException reach the
     * caller.
     */
    private static void loadPkcs12(SslAuthActivity sslAuthActivity, String file, String pass) throws IOException,
            CertificateException, KeyStoreException, NoSuchAlgorithmException {
        // Declared outside the try so that the finally block can close it.
        InputStream in = null;
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            in = new FileInputStream(file);
            keyStore.load(in, pass.toCharArray());
        } catch (IOException e) {
            Log.e("SslAuthActivity", "Exception: " + e.getMessage());
            throw e;
        } finally {
            // The stream stays null when the FileInputStream constructor throws, so only an opened
            // stream is closed; a failure on close is logged and swallowed.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e("SslAuthActivity", "Exception: " + e);
                }
            }
        }
    }

    /**
     * The Ssl settings.
     */
    SSLSettings sslSettings = null;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    /**
     * Save ssl setting.
     */
    void saveSslSetting() {
        // Reads the switch itself rather than the stored field, so the saved value follows the
        // last toggle: 1 for on, 0 for off.
        sslSettings.enabled = sslSettings.enablePreference.isChecked() ? 1 : 0;
        HDPSettings.set(SslAuthActivity.this, HDPSettings.Sym.USER_SETTING_ENABLE_SSL,
                sslSettings.enabled);
        // Called after every save, whether or not the value changed.
        SSLSocketFactoryEx.destroy();
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        // A fresh Configuration reset to defaults replaces the resources' configuration on every
        // call, so only the locale set here differs from the defaults. Languages that LocaleHelper
        // treats as English are forced to Locale.US; all others use LocaleHelper's new locale.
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

    /**
     * Show toast.
     *
     * @param resid the message resource id
     */
    protected void showToast(int resid) {
        Toast.makeText(this, resid, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker, or any other non-OK result, returns silently without a toast.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // Request code 2 matches the one used when CertFileSelectPermissionHandler starts the
        // picker.
        if (requestCode == 2) {
            String stringExtra = data.getStringExtra("RESULT_FILE");
            // The check is a substring match: a path like /sdcard/client.p12 passes, while a
            // missing result or a path without ".p12" shows the import-failed toast.
            if (stringExtra == null
                    || !stringExtra.contains(".p12")) {
                showToast(R.string.SslCertImportFailedMsg);
                return;
            } else {
                final String filePath = stringExtra;
                EditText editText = new EditText(this);
                // Masks the typed password.
                editText.setInputType(
                        InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.loginwi_pass_hint))
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(editText)
                        .setPositiveButton(
                                getString(R.string.hdp_commons_ok),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The password is encrypted first, then the file is
                                        // test-loaded, and the preferences are written only if
                                        // both succeed. A wrong password therefore leaves any
                                        // stored path and password unchanged.
                                        boolean result = true;
                                        String filepass = editText.getEditableText().toString();
                                        String msg = getString(R.string.SslCertImportSuccessMsg);
                                        try {
                                            // An exception from the encryption step lands in the
                                            // final catch and counts as a failure.
                                            String encodedPass = KmcEncrypter.encrypt(filepass);
                                            loadPkcs12(SslAuthActivity.this, filePath, filepass);
                                            SharedPreferences sp = getSharedPreferences("keychain",
                                                    Context.MODE_PRIVATE);
                                            SharedPreferences.Editor editor = sp.edit();
                                            editor.putString("filepass", encodedPass);
                                            editor.putString("filepath", filePath);
                                            // apply writes asynchronously; the success toast below
                                            // does not wait for it.
                                            editor.apply();
                                        } catch (IOException e) {
                                            msg = e.toString();
                                            result = false;
                                        } catch (CertificateException e) {
                                            msg = e.toString();
                                            result = false;
                                        } catch (KeyStoreException e) {
                                            msg = e.toString();
                                            result = false;

                                        } catch (NoSuchAlgorithmException e) {
                                            msg = e.toString();
                                            result = false;
                                        } catch (Exception e) {
                                            msg = e.toString();
                                            result = false;
                                        }
                                        // On success the import-success text is shown. On failure,
                                        // the password message appears only when the exception
                                        // text contains "wrong password or corrupted file";
                                        // otherwise the generic failure message appears.
                                        if (result) {
                                            Toast.makeText(SslAuthActivity.this, msg, Toast.LENGTH_LONG).show();
                                        } else {
                                            if (msg.contains("wrong password or corrupted file")) {
                                                showToast(R.string.SslCertImportPassFailedMsg);
                                            } else {
                                                showToast(R.string.SslCertImportFailedMsg);
                                            }
                                        }
                                    }
                                })
                        .setNegativeButton(
                                getString(R.string.hdp_commons_cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cancelling the password prompt counts as a failed
                                        // import, and nothing is stored.
                                        showToast(R.string.SslCertImportFailedMsg);
                                    }
                                })
                        .show();
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        ListView listView = getListView();
        listView.setDivider(getDrawable(R.drawable.settings_divider));
        // Divider height is in pixels, so it is 1 px at any density.
        listView.setDividerHeight(1);
        if (PcModeUtils.isPadOrPcMode(this)) {
            // On pads and PCs the activity is sized as a dialog; onConfigurationChanged repeats
            // this.
            CommonUtils.setPadSettingDialogSize(this);
        }
    }

    /**
     * Closes this screen.
     *
     * @param view the clicked view
     */
    public void onBackClick(View view) {
        finish();
    }

    /**
     * Clears the stored client certificate path and password.
     *
     * @param v the clicked view
     */
    public void onClickButton(View v) {
        // Logs only the clicked view's transition name; the removal below is the same whichever
        // view was clicked.
        Log.i("SslAuthActivity", "onAdvancedSettingButton: " + v.getTransitionName());
        SharedPreferences sp = getSharedPreferences("keychain", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        // Removes the path and encrypted password written by the import dialog; the cleared toast
        // is shown even when nothing was stored.
        edit.remove("filepath");
        edit.remove("filepass");
        edit.apply();
        showToast(R.string.SslCertClearMsg);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        onAttachedToWindow();
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        boolean enabled;
        // Must come before super.onCreate adds content, because requestWindowFeature fails once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int resId = R.style.AppSettingsActivityStyle;
        if (PcModeUtils.isPadOrPcMode(this)) {
            resId  = R.style.PadSettingsActivityStyle;
        }

        // Applied before super.onCreate and addPreferencesFromResource so that the preference
        // views use the chosen style.
        getTheme().applyStyle(resId, true);

        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.set_ssl_auth);

        sslSettings = new SSLSettings();
        // The switch starts checked only when the stored value is exactly 1.
        enabled = HDPSettings.get(SslAuthActivity.this,
                HDPSettings.Sym.USER_SETTING_ENABLE_SSL) == 1;
        sslSettings.enablePreference = (HwSwitchPreference) findPreference("ssl_auth_enable");
        // This listener accepts every change; the switch value is persisted later by
        // saveSslSetting, not here.
        sslSettings.enablePreference.setOnPreferenceChangeListener(this);
        sslSettings.enablePreference.setChecked(enabled);

        // The certificate file is picked once storage may be read; the result comes back with
        // request code 2.
        findPreference("ssl_cert_import").setOnPreferenceClickListener(preference -> {
            Permissions.checkStorage(SslAuthActivity.this, null, null, new CertFileSelectPermissionHandler());
            return true;
        });

        // Touching outside the window finishes the activity, which still passes through onPause
        // and so saves the switch.
        setFinishOnTouchOutside(true);
    }

    @Override
    protected void onDestroy() {
        // Saved in both onPause and onDestroy; the second write repeats the same switch state.
        saveSslSetting();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        saveSslSetting();
        super.onPause();
    }

    /**
     * Ssl setting.
     */
    class SSLSettings {
        /**
         * The Enable preference.
         */
        HwSwitchPreference enablePreference = null;

        /**
         * The Enabled.
         */
        int enabled = 0;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Only list preferences get their summary set to the chosen entry; the SSL switch is not
        // one and is simply accepted by returning true.
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue((String) newValue);
            listPreference.setSummary(listPreference.getEntries()[index]);
        }
        return true;
    }

    private class CertFileSelectPermissionHandler extends PermissionHandler {

        @Override
        public void onGranted() {
            // The picker's result returns to onActivityResult under request code 2.
            startActivityForResult(new Intent(SslAuthActivity.this, CertFilePickerActivity.class), 2);
        }

        @Override
        public void onDenied(Context context, ArrayList<String> deniedPermissions) {
        }

    }
}

/*
 * Shows the login form for one configured server and turns a button press into a saved server
 * entry plus a login request. onCreate reads the server settings from the launching intent into
 * the shared loginInfo field. It then picks the domain input: a free-text field, or a dropdown
 * filled from WIInterface.getAuthConfig when uiStyle is 1. Each login press first runs
 * saveServerConfigData, which writes the encrypted entry through ServerListAdapter and records its
 * row id in loginInfo.keyId, and only then builds a fresh UserLoginInfo for LoginUtil.login.
 * onActivityResult closes the screen when the session screen returns, and retries the login after
 * a password change.
 */
package com.huawei.ahdp.impl.wi;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.Toast;

import com.huawei.ahdp.BaseAppCompatActivity;
import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.AhdpApplication;
import com.huawei.ahdp.impl.wi.view.DomainSpinner;
import com.huawei.ahdp.utils.CustomProgressDialog;
import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.utils.LocaleHelper;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.wi.cs.GetAuthInfoRsp;
import com.huawei.ahdp.wi.cs.WIInterface;

import java.util.Arrays;
import java.util.Locale;

public class UserLoginActivity extends BaseAppCompatActivity implements CustomProgressDialog.CustomProgressListener {
    /**
     * Settings taken from the launching intent. A keyId of -1 means no saved row exists yet;
     * saveServerConfigData swaps in the real row id after the first successful insert.
     */
    private UserLoginInfo loginInfo = new UserLoginInfo();

    private CustomProgressDialog progressDialog = null;

    /**
     * Read from the "ui_style" extra, default 0. With a multi-domain server, 0 shows the free-text
     * domain field and 1 asks the server for its domain list.
     */
    int uiStyle;
    DomainSpinner domainSpinner;
    EditText domainEdit;

    /**
     * The caller has already checked that the name array is non-null, because its length is read
     * directly here. An empty array falls back to the free-text field.
     */
    private void loadDomains(GetAuthInfoRsp resp) {
        if (resp.getFormatDomainNames().length > 0) {
            this.domainSpinner.setVisibility(View.VISIBLE);
            this.domainSpinner.setItems(Arrays.asList(resp.getFormatDomainNames()));
        } else {
            this.domainSpinner.setVisibility(View.GONE);
            this.domainEdit.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration conf = new Configuration();
        conf.setToDefaults();
        if (LocaleHelper.isUseEnglishLanguage(LocaleHelper.getNewLocale().getLanguage())) {
            conf.setLocale(Locale.US);
        } else {
            conf.setLocale(LocaleHelper.getNewLocale());
        }
        res.updateConfiguration(conf, res.getDisplayMetrics());
        return res;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is the layout id of the screen that was launched. Coming back from
        // activity_wi ends this screen whatever the result, and returns the saved row id under
        // "_id" with result -1 (RESULT_OK).
        if (requestCode == R.layout.activity_wi) {
            Intent it = new Intent();
            it.putExtra("_id", loginInfo.keyId);
            this.setResult(-1, it);
            finish();
        } else if (requestCode == R.layout.change_user_pwd && resultCode == RESULT_OK && data != null
                && data.hasExtra("CHANGE_PWD")) {
            // The password the server demanded to change is changed: the login resumes with the
            // new one when it is remembered, else the user types it here.
            ((EditText) findViewById(R.id.edit_passwd)).setText(KmcEncrypter.decrypt(data.getStringExtra("CHANGE_PWD")));
            // Re-running the click handler saves the entry again and logs in with the new field
            // contents.
            findViewById(R.id.user_login).callOnClick();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before any content is set, so it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login);

        // FLAG_SECURE blocks screenshots and screen capture of this window, which keeps the typed
        // password out of them.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        // This value stays when the intent or its extras are missing, so the first save inserts a
        // new row.
        loginInfo.keyId = -1;
        AhdpApplication.getInstance().addActivity(this);

        Intent intent = getIntent();
        if (null == intent) {
            Log.w("UserLoginActivity", "get intent failed!");
        } else {
            Bundle extras = null;
            // If getExtras returns null, the next line throws and the catch below logs it.
            // serverUrl then stays null, and the toast branch further down runs.
            try {
                extras = intent.getExtras();
                loginInfo.keyId = extras.getInt("_id", -1);
                loginInfo.serverUrl = extras.getString("serverurl");
                if (TextUtils.isEmpty(loginInfo.serverUrl)) {
                    Log.e("UserLoginActivity", "Read ServerUrl Error!");
                } else {
                    // Lowercasing with Locale.ENGLISH keeps locale-specific case rules, such as
                    // the Turkish dotted I, from changing the URL.
                    loginInfo.serverUrl = loginInfo.serverUrl.toLowerCase(Locale.ENGLISH);
                    loginInfo.serverName = extras.getString("servername");
                    loginInfo.apnSettings = extras.getString("apn_settings");
                    loginInfo.companyId = extras.getString("companyId");
                    loginInfo.userName = extras.getString("username");
                    loginInfo.rememberPassword = extras.getInt("userrememberpassword");
                    loginInfo.ignoreCert = extras.getInt("ignorecert");
                    uiStyle = extras.getInt("ui_style", 0);
                    loginInfo.multipleDomain = extras.getBoolean("is_multiple_domain", false);
                    Log.i("UserLoginActivity", "mApnSetting: " + loginInfo.apnSettings);
                }
            } catch (Exception e) {
                Log.e("UserLoginActivity", "Exception:" + e.toString());
            }
        }

        this.domainSpinner = (DomainSpinner) findViewById(R.id.spinner_multiple_domain);
        this.domainEdit = (EditText) findViewById(R.id.edit_domain);
        // Both domain inputs start hidden, and at most one branch below reveals one. A
        // single-domain server therefore shows neither input, and no domain is sent.
        this.domainSpinner.setVisibility(View.GONE);
        this.domainEdit.setVisibility(View.GONE);

        if (TextUtils.isEmpty(loginInfo.serverUrl)) {
            Toast.makeText(this, getString(R.string.loginwi_login_anyoffice_msg), Toast.LENGTH_SHORT).show();
        } else if (loginInfo.multipleDomain && uiStyle == 0) {
            this.domainEdit.setVisibility(View.VISIBLE);
        } else {
            if (uiStyle == 1) {
                if (loginInfo.multipleDomain) {
                    // UI work is posted to the UI thread because this callback touches views. A
                    // null result or a nonzero result code falls back to the text field and shows
                    // an error toast. Otherwise the server's flag replaces multipleDomain, which
                    // later decides whether saveServerConfigData stores a domain.
                    WIInterface.getAuthConfig(loginInfo.serverUrl, result -> runOnUiThread(() -> {
                        UserLoginActivity.this.hideProgressDialog();
                        if (result == null || result.getResultCode() != 0) {
                            UserLoginActivity.this.domainSpinner.setVisibility(View.GONE);
                            UserLoginActivity.this.domainEdit.setVisibility(View.VISIBLE);
                            Toast.makeText(UserLoginActivity.this, getText(R.string.Unknown_Wi_Error),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            UserLoginActivity.this.loginInfo.multipleDomain = result.isMultiDomainFlag();
                            if (result.isMultiDomainFlag() && result.getFormatDomainNames() != null) {
                                loadDomains(result);
                            } else {
                                UserLoginActivity.this.domainSpinner.setVisibility(View.GONE);
                                UserLoginActivity.this.domainEdit.setVisibility(View.VISIBLE);
                            }
                        }
                    }));
                }
            }
        }

        Button btnBack = (Button) findViewById(R.id.back_button);
        btnBack.setOnClickListener(view -> UserLoginActivity.this.finish());

        Switch autoLoginSwitch = (Switch) findViewById(R.id.auto_login_switch);
        // The hint appears only when the switch is turned on, not when it is turned off.
        autoLoginSwitch.setOnClickListener(view -> {
            if (autoLoginSwitch.isChecked()) {
                Toast.makeText(UserLoginActivity.this, R.string.save_passwd_tips, Toast.LENGTH_LONG).show();
            }
        });

        Button loginButton;
        EditText passwordEdit = (EditText) findViewById(R.id.edit_passwd);
        loginButton = (Button) findViewById(R.id.user_login);
        // Displayed characters are drawn as bullets by the nested class below; the stored text is
        // unchanged.
        passwordEdit.setTransformationMethod(new AsteriskPasswordTransformationMethod());
        // Returning false lets the editor's default Done handling continue after the click.
        passwordEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                Log.i("UserLoginActivity", "setOnEditorActionListener IME_ACTION_DONE");
                loginButton.callOnClick();
            }
            return false;
        });
        passwordEdit.setOnKeyListener((v, keyCode, event) -> {
            // The click fires only on key-up, so one press of Enter submits once; returning true
            // consumes the key.
            if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
                Log.i("UserLoginActivity", "setOnKeyListener KEYCODE_ENTER");
                loginButton.callOnClick();
                return true;
            }
            return false;
        });

        ImageView showPwIcon = (ImageView) findViewById(R.id.iv_show_pwd);
        // Shows the password in plain text while the icon is held down
        showPwIcon.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                showPwIcon.setImageResource(R.drawable.passwd_show);
                passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                showPwIcon.setImageResource(R.drawable.passwd_hide);
                passwordEdit.setTransformationMethod(new AsteriskPasswordTransformationMethod());
            }
            // The cursor goes back to the end of the text after each switch of the transformation.
            // Returning true consumes every touch, so the icon keeps receiving the up and cancel
            // events.
            passwordEdit.setSelection(passwordEdit.getText().toString().length());
            return true;
        });

        // These are the same views looked up above; loginButton1 and loginButton refer to one
        // button.
        final Button loginButton1 = (Button) findViewById(R.id.user_login);
        final EditText usernameText = (EditText) findViewById(R.id.edit_username);
        final EditText passwordText = (EditText) findViewById(R.id.edit_passwd);

        usernameText.setText(loginInfo.userName);
        final Switch autoLoginSwitch1 = (Switch) findViewById(R.id.auto_login_switch);
        // The switch is on only when the stored flag is exactly 1.
        autoLoginSwitch1.setChecked(loginInfo.rememberPassword == 1);

        loginButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entry is saved before the login. A result of -1 (empty fields or a failed
                // save) skips the login, and any other value becomes param.keyId.
                int keyID = UserLoginActivity.saveServerConfigData(UserLoginActivity.this);
                if (keyID == -1) {
                    return;
                }

                LoginUtil loginUtil = new LoginUtil(UserLoginActivity.this);
                UserLoginInfo param = new UserLoginInfo();
                param.keyId = keyID;
                param.serverName = loginInfo.serverName;
                param.serverUrl = loginInfo.serverUrl;
                param.userName = usernameText.getText().toString();
                param.password = passwordText.getText().toString();
                param.ignoreCert = loginInfo.ignoreCert;
                param.apnSettings = loginInfo.apnSettings;
                param.companyId = loginInfo.companyId;
                param.rememberPassword = autoLoginSwitch1.isChecked() ? 1 : 0;
                // Visibility 0 is View.VISIBLE. If both inputs were visible, the spinner value
                // would win because it is assigned second. Empty text leaves domainName null.
                if (UserLoginActivity.this.domainEdit.getVisibility() == 0
                        && !TextUtils.isEmpty(UserLoginActivity.this.domainEdit.getText().toString())) {
                    param.domainName = UserLoginActivity.this.domainEdit.getText().toString();
                }
                if (UserLoginActivity.this.domainSpinner.getVisibility() == 0
                        && !TextUtils.isEmpty(UserLoginActivity.this.domainSpinner.getText().toString())) {
                    param.domainName = UserLoginActivity.this.domainSpinner.getText().toString();
                }
                loginUtil.login(param);
            }
        });
    }

    // Returns the saved row id, or -1 when the input is incomplete or saving fails
    static int saveServerConfigData(UserLoginActivity activity) {
        // Values come from the views rather than from loginInfo. The URL, user name and password
        // are encrypted with KmcEncrypter, and the password is written only when the remember
        // switch is on; otherwise null is stored.
        int result;
        ServerListAdapter serverListAdapter = null;
        try {
            EditText usernameText = (EditText) activity.findViewById(R.id.edit_username);
            EditText passwordText = (EditText) activity.findViewById(R.id.edit_passwd);
            Switch autoLoginSwitch = (Switch) activity.findViewById(R.id.auto_login_switch);
            int rememberPwd = autoLoginSwitch.isChecked() ? 1 : 0;
            serverListAdapter = new ServerListAdapter(activity);
            serverListAdapter.open();
            String username = usernameText.getText().toString();
            String password = passwordText.getText().toString();

            // Both fields are required; nothing is written to the database when either is empty.
            if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                Toast.makeText(activity, R.string.WI_ErrorCode_410239, Toast.LENGTH_SHORT).show();
                result = -1;
            } else {
                String encryptServerUrl = KmcEncrypter.encrypt(activity.loginInfo.serverUrl);
                String encryptPassowrd = KmcEncrypter.encrypt(password);
                String encryptUserName = KmcEncrypter.encrypt(username);
                String companyId = activity.loginInfo.companyId;
                String domainName = null;
                // A domain is stored only for multi-domain servers, and the spinner overrides the
                // text field. Unlike the click handler, an empty field is stored here as an empty
                // string.
                if (activity.loginInfo.multipleDomain) {
                    if (activity.domainEdit.getVisibility() == 0) {
                        domainName = activity.domainEdit.getText().toString();
                    }
                    if (activity.domainSpinner.getVisibility() == 0) {
                        domainName = activity.domainSpinner.getText().toString();
                    }
                }
                int row;
                // On the first press, keyId is -1, so a row is inserted; if its id is 7, keyId
                // becomes 7. Later presses update row 7 instead of inserting a duplicate.
                if (activity.loginInfo.keyId == -1) {
                    Log.i("UserLoginActivity", "Begin insert data.");
                    row = serverListAdapter.insert(activity.loginInfo.serverName, encryptServerUrl, encryptUserName,
                            autoLoginSwitch.isChecked() ? encryptPassowrd : null, rememberPwd, domainName, -1,
                            activity.loginInfo.apnSettings, companyId);
                } else {
                    Log.i("UserLoginActivity", "Begin update data, id: " + activity.loginInfo.keyId);
                    row = serverListAdapter.updateById(activity.loginInfo.keyId, activity.loginInfo.serverName,
                            encryptServerUrl, encryptUserName,
                            autoLoginSwitch.isChecked() ? encryptPassowrd : null, rememberPwd, domainName, -1,
                            activity.loginInfo.apnSettings, companyId);
                }
                if (row < 0) {
                    Log.i("Debug", "EditServer ERROR  " + activity.loginInfo.serverName + " " + activity.loginInfo.serverUrl);
                    result = row;
                } else {
                    Log.i("UserLoginActivity", "Save server config success! " + activity.loginInfo.serverName + " "
                            + activity.loginInfo.serverUrl + ", rowID=" + row);
                    result = row;
                    // On the update path the method returns keyId instead of the updateById
                    // result, so the caller receives the entry's id either way. That id is also
                    // saved as the most recent user.
                    if (activity.loginInfo.keyId == -1) {
                        LoginUtil.saveRecentUserId(activity, row);
                        activity.loginInfo.keyId = row;
                    } else {
                        LoginUtil.saveRecentUserId(activity, activity.loginInfo.keyId);
                        result = activity.loginInfo.keyId;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception yields -1. The finally block closes the adapter whenever it was
            // constructed, including when open or a write threw.
            Log.e("UserLoginActivity", "saveServerConfigData exception: " + e.getCause());
            result = -1;
        } finally {
            if (serverListAdapter != null) {
                serverListAdapter.close();
            }
        }
        return result;
    }

    @Override
    public void onCustomProgressCancel() {
        // Cancelling the progress dialog also cancels the pending WIInterface request.
        WIInterface.cancelRequest();
    }

    public void hideProgressDialog() {
        // The work is posted to the UI thread, so this can be called from any thread. Clearing the
        // field after dismissing makes a repeated call do nothing.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                Log.i("UserLoginActivity", "m_progressDialog.hide()");
            }
        });
    }

    /**
     * The text itself is not changed; only the characters shown are replaced, and the length is
     * kept so cursor and selection positions still match.
     */
    public static final class AsteriskPasswordTransformationMethod extends PasswordTransformationMethod {
        @Override
        public CharSequence getTransformation(
                CharSequence source,
                View view) {
            return new AsteriskPasswordTransformationMethod.PasswordCharSequence(source);
        }

        // Masks every character of the wrapped text with a bullet
        private class PasswordCharSequence implements CharSequence {
            private CharSequence source;

            public PasswordCharSequence(CharSequence source) {
                this.source = source;
            }

            @Override
            public int length() {
                return this.source.length();
            }

            @Override
            public CharSequence subSequence(int start, int end) {
                // Slices of the text stay masked, so any part that is drawn also shows bullets.
                return new PasswordCharSequence(this.source.subSequence(start, end));
            }

            @Override
            public char charAt(int index) {
                return '\u2022';
            }
        }
    }

    static class ThrowingRunnable implements Runnable {

        @Override
        public void run() {
            throw null;
        }

    }
}

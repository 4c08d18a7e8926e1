/*
 * Lets the user enter a server address, an optional display name and a company ID, validates them,
 * asks the server for its version through WIInterface, and then either opens the user-login screen
 * or saves the record and logs in directly. Saved servers are loaded once in onCreate into
 * serverList and shown in a drop-down popup. While the popup is open, a one-second Timer re-checks
 * each server's online state, and checkingStates keeps at most one check pending per entry.
 * currentLoginInfo is the shared record that the text fields, the APN spinner listener, the popup
 * item click, saveServerInfo and the login intent all read or write.
 */
package com.huawei.ahdp.impl.wi;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.ahdp.BaseAppCompatActivity;
import com.huawei.ahdp.R;
import com.huawei.ahdp.control.DisplayUtil;
import com.huawei.ahdp.dialog.CustomAlertDialog;
import com.huawei.ahdp.impl.AhdpApplication;
import com.huawei.ahdp.impl.MainActivity;
import com.huawei.ahdp.impl.settings.AdvancedSettings;
import com.huawei.ahdp.impl.settings.CertSettingActivity;
import com.huawei.ahdp.impl.settings.PolicyActivity;
import com.huawei.ahdp.impl.utils.ApnManager;
import com.huawei.ahdp.impl.utils.CommonUtils;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.utils.ClientTypeUtil;
import com.huawei.ahdp.utils.CustomProgressDialog;
import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.NetInfoUtils;
import com.huawei.ahdp.utils.PcModeUtils;
import com.huawei.ahdp.wi.cs.WIInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Server config page.
 */
public class EditServerActivity extends BaseAppCompatActivity {

    private static final String TAG = "EditServerActivity";

    /**
     * Created with the activity on the main thread, so its posted runnables run there; used only
     * to clear exitPending two seconds after a back press.
     */
    Handler handler = new Handler();

    // next step button
    private Button nextButton = null;

    // APN setting are switched by user, apn setting action will be executed
    boolean apnSwitchedByUser = false;

    // flag of restore default APN
    private boolean hasDefaultApn = false;

    // APN manager
    private ApnManager apnManager;

    // cache the login info of a server
    UserLoginInfo currentLoginInfo = new UserLoginInfo();

    // server list
    List<UserLoginInfo> serverList = new ArrayList<>();

    // server management pop window
    PopupWindow serverPopup;

    /**
     * Reads serverList directly; it is notified from the online-state callbacks in
     * checkAllWiStates, but only while popupShowing is true.
     */
    private ServerInfoAdapter serverInfoAdapter;

    /**
     * Built in onCreate and used as the content view of serverPopup when the popup is first
     * opened.
     */
    private ListView serverListView;

    /**
     * Set to true when toggleServerPopup opens the popup and to false when it closes it; state
     * callbacks refresh the list only while this is true.
     */
    private boolean popupShowing = false;

    /**
     * Set by the first back press and cleared by handler after 2000 ms; a second press inside that
     * window exits.
     */
    private boolean exitPending = false;

    /**
     * A new Timer is created on each popup open to run WiCheckTask every second; stopWiCheckTimer
     * cancels it and sets it to null.
     */
    private Timer wiCheckTimer;

    // all wi's check state flag
    boolean[] checkingStates = null;

    /**
     * Taken from the version check result, forced to 0 when CommonUtils reports an old-style
     * version, and passed to the login screen as "ui_style".
     */
    int uiStyle;

    private String versionName;

    // progress dialog
    private CustomProgressDialog progressDialog = null;

    private void showSaveConfirmDialog() {
        // Shown when the version check fails; "Yes" still opens the login screen with the current
        // field values, and "No" only closes the dialog.
        CustomAlertDialog.DefaultDialog dialog = new CustomAlertDialog.DefaultDialog(this);
        dialog.setMessage("\n" + getString(R.string.usersave_confirm_msg));
        dialog.setPositiveButton(getString(R.string.hdp_commons_yes), v -> openUserLogin());
        dialog.setNegativeButton(getString(R.string.hdp_commons_no), null);
        dialog.create().show();
    }

    /**
     * Saves the current server info.
     *
     * @return the database result, or -1 on failure
     */
    private int saveServerInfo() {
        // The adapter is opened here and closed on both return paths, including the early -1
        // return for an empty or unreadable table.
        ServerListAdapter serverListAdapter = new ServerListAdapter(this);
        serverListAdapter.open();
        String serverUrl = currentLoginInfo.serverUrl;
        String cpyId = currentLoginInfo.companyId;
        int rid = 0;
        boolean isDbError = false;

        // The URL and user name are stored encrypted, while the password and other fields are
        // passed as currentLoginInfo holds them; currentLoginInfo.serverUrl itself stays in plain
        // text.
        serverUrl = KmcEncrypter.encrypt(serverUrl);
        String encryptedUname = KmcEncrypter.encrypt(currentLoginInfo.userName);

        // the record already has a local id
        if (currentLoginInfo.keyId != -1) {
            // For a record with an id, the table is scanned for a row whose server name equals
            // currentLoginInfo.serverName, not for keyId itself, so the matched row decides which
            // row is updated.
            Cursor mCursor = serverListAdapter.queryAll();
            if (mCursor == null || !mCursor.moveToFirst()) {
                Log.e(TAG, "mCursor is null or move To First fail.");
                if (mCursor != null) {
                    mCursor.close();
                }
                serverListAdapter.close();
                return -1;
            }
            // endpoint count
            int rowCount = mCursor.getCount();
            for (int i = 0; i < rowCount; i++) {
                // ID: get record id
                String localidStr = mCursor.getString(mCursor.getColumnIndex("_id"));
                String tempServerName = mCursor.getString(mCursor.getColumnIndex("servername"));
                // a record with the same server name is found
                if (tempServerName != null && currentLoginInfo.serverName.equals(tempServerName)) {
                    // get local id
                    int localid = Integer.parseInt(localidStr);
                    // rid here is whatever updateById returns; the recent-user step below uses
                    // currentLoginInfo.keyId for this case, not rid.
                    rid = serverListAdapter.updateById(localid, currentLoginInfo.serverName, serverUrl, encryptedUname,
                            currentLoginInfo.password, currentLoginInfo.rememberPassword, currentLoginInfo.domainName,
                            currentLoginInfo.ignoreCert, currentLoginInfo.apnSettings, cpyId);
                    // Here isDbError means a matching row was updated; it stops the insert below
                    // from running.
                    isDbError = true;
                    // keyId becomes the id of the row matched by name, which is what the
                    // recent-user step below saves.
                    currentLoginInfo.keyId = localid;
                    break;
                }
                // move to the next record
                mCursor.moveToNext();
            }

            mCursor.close();
            // can not find a match record, add the new server
            if (!isDbError) {
                // No row has this name, so a new row keeps only the name, URL and company ID with
                // empty credentials and ignoreCert -1. The in-memory record is cleared to match,
                // so the login screen starts blank. For example, renaming server "A" (keyId 3) to
                // "B" inserts a new row and leaves row 3 unchanged.
                rid = serverListAdapter.insert(currentLoginInfo.serverName, serverUrl, "", "",
                        0, "", -1, "", cpyId);

                // user id
                currentLoginInfo.keyId = rid;
                // user name
                currentLoginInfo.userName = "";
                // password
                currentLoginInfo.password = "";
                // remember password
                currentLoginInfo.rememberPassword = 0;
                // domain
                currentLoginInfo.domainName = "";
                // ignore cert setting
                currentLoginInfo.ignoreCert = -1;
                // apn setting
                currentLoginInfo.apnSettings = "";
                Log.i(TAG, "add a new address success");
            }
        } else {
            // A record with no id is inserted with all its current fields, including the encrypted
            // user name.
            rid = serverListAdapter.insert(currentLoginInfo.serverName, serverUrl, encryptedUname,
                    currentLoginInfo.password, currentLoginInfo.rememberPassword, currentLoginInfo.domainName,
                    currentLoginInfo.ignoreCert, currentLoginInfo.apnSettings, cpyId);
        }

        // After either insert path currentLoginInfo.keyId equals rid, so the recent id is saved from
        // currentLoginInfo.keyId.
        if (rid >= 0) {
            Log.i(TAG, "Save server config success! " + currentLoginInfo.serverName + " " + currentLoginInfo.serverUrl
                    + ", rowID=" + rid);
            // set the user id to memory, and then can used to jumped to
            // the user login page
            if (currentLoginInfo.keyId == -1) {
                if (rid >= 0) {
                    currentLoginInfo.keyId = rid;
                    LoginUtil.saveRecentUserId(this, rid);
                }
            } else if (currentLoginInfo.keyId >= 0) {
                LoginUtil.saveRecentUserId(this, currentLoginInfo.keyId);
            }
        } else {
            // show DB op failure
            Log.e(TAG, "EditServer ERROR " + currentLoginInfo.serverName + " " + currentLoginInfo.serverUrl);
        }
        serverListAdapter.close();
        // Whatever insert or updateById returned is passed back; callers treat -1 as failure.
        return rid;
    }

    /**
     * Shows the failure text.
     */
    private void showFailInfo(String failStr) {
        // UI 操作需要在UI线程中
        runOnUiThread(() -> {
            // Each call replaces the previous message in the same TextView; nothing in this class
            // hides it again.
            TextView failText = findViewById(R.id.fail_info);
            failText.setText(failStr);
            failText.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Jumps to the user login activity.
     */
    private void openUserLogin() {
        // The URL and name are read from the fields, not from currentLoginInfo, so values typed
        // but not yet saved are passed to the login screen.
        EditText serverUrlEdit = findViewById(R.id.edit_server_url);
        EditText serverNameEdit = findViewById(R.id.edit_server_name);
        Intent loginIntent = new Intent(this, UserLoginActivity.class);
        // If the login activity is already in the task, the activities above it are cleared and it
        // is brought to the front instead of being stacked again.
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        String serverUrl = serverUrlEdit.getText().toString();
        bundle.putString("serverurl", serverUrl);
        bundle.putString("apn_settings", currentLoginInfo.apnSettings);
        bundle.putString("companyId", currentLoginInfo.companyId);
        bundle.putString("username", currentLoginInfo.userName);
        bundle.putInt("userrememberpassword", currentLoginInfo.rememberPassword);
        bundle.putInt("ignorecert", currentLoginInfo.ignoreCert);
        bundle.putInt("ui_style", uiStyle);
        bundle.putBoolean("is_multiple_domain", currentLoginInfo.multipleDomain);

        // A keyId of -1 tells the login screen there is no saved record; it sends back the id it
        // ends up using through onActivityResult.
        bundle.putInt("_id", currentLoginInfo.keyId);

        String serverNameStr = serverNameEdit.getText().toString();
        // An empty display name falls back to the URL, the same rule that checkServerVersion
        // applies to currentLoginInfo.serverName.
        String serverName = TextUtils.isEmpty(serverNameStr) ? serverUrl : serverNameStr;
        // server name
        bundle.putString("servername", serverName);
        loginIntent.putExtras(bundle);
        // The layout resource id serves as the request code, and onActivityResult matches on the
        // same value.
        startActivityForResult(loginIntent, R.layout.activity_user_login);
    }

    /**
     * Called when the popup is dismissed, when a list item is chosen and from onPause. cancel
     * stops later runs, purge drops the cancelled task, and the null lets the next popup open
     * create a fresh Timer. It also cancels any pending WIInterface request. It is package-private
     * so the static nested classes can call it.
     */
    final void stopWiCheckTimer() {
        Log.i(TAG, "Stop check wi connectivity timer.");
        if (wiCheckTimer != null) {
            wiCheckTimer.cancel();
            wiCheckTimer.purge();
            wiCheckTimer = null;
        }
        WIInterface.cancelRequest();
    }

    /**
     * Check whether companyID only contains letters, digits or
     * hyphens/underscores (-,_)
     */
    public static boolean checkValidCompanyId(String str) {
        // The pattern matches zero or more characters, so the empty string passes; the caller
        // checks for empty input separately. For example, "dept_01-a" passes and "a.b" fails.
        return str.matches("^[\\da-zA-Z_-]*$");
    }

    private void checkServerVersion() {
        String url;
        String name;
        // A saved APN setting is applied before the network check, so the version request goes out
        // over that APN.
        ApnManager apnManager = new ApnManager(this);
        if (!TextUtils.isEmpty(currentLoginInfo.apnSettings)) {
            apnManager.switchApn(currentLoginInfo.apnSettings);
        }
        EditText serverUrlEdit = findViewById(R.id.edit_server_url);
        EditText serverNameEdit = findViewById(R.id.edit_server_name);
        url = serverUrlEdit.getText().toString();
        // The field values are copied into currentLoginInfo here, so that saveServerInfo and the
        // direct login both see what the user typed.
        currentLoginInfo.serverUrl = url;
        name = serverNameEdit.getText().toString();
        currentLoginInfo.serverName = TextUtils.isEmpty(name) ? url : name;
        EditText companyIdEdit = findViewById(R.id.edit_companyId);
        currentLoginInfo.companyId = companyIdEdit.getText().toString();

        // The result is handled on the UI thread. The button is re-enabled and the progress dialog
        // dismissed before any branch, so every outcome restores the UI.
        WIInterface.checkVersion(url, info -> runOnUiThread(() -> {
            nextButton.setEnabled(true);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
                Log.i(TAG, "progressDialog.hide()");
            }
            String clientAcType = "";
            // A null result or a non-zero result code counts as failure and goes to the
            // save-confirm dialog; the rest of the handler uses info only after this check.
            if (info != null && info.getResultCode() == 0) {
                uiStyle = info.getUiStyle();
                versionName = info.getVersionName();
                // An old-style version forces uiStyle to 0, so the direct-login branch below can
                // never be taken for such servers.
                if (CommonUtils.isUsingOldStyle(versionName)) {
                    uiStyle = 0;
                }
                clientAcType = info.getClientAcType();
                Log.i(TAG, "---uiStyle:" + (uiStyle) + ", clientType:" + clientAcType);
            } else {
                showSaveConfirmDialog();
                return;
            }
            // UI style 1 with a "bs" client type logs in directly
            if (1 == uiStyle && "bs".equals(clientAcType)) {
                // The record must be saved first, because login uses currentLoginInfo.keyId set by
                // saveServerInfo.
                if (saveServerInfo() == -1) {
                    Log.e(TAG, "failed to save serverInfo");
                    return;
                }
                // LoginUtil logs in with the same currentLoginInfo object that saveServerInfo has
                // just updated.
                LoginUtil loginUtil = new LoginUtil(this);
                loginUtil.login(currentLoginInfo);
            } else {
                // The domain count becomes a flag for the login screen: for example, a count of 2
                // gives true and a count of 1 gives false.
                currentLoginInfo.multipleDomain = (info.getDomainNum() > 1);
                openUserLogin();
            }
        }));
    }

    final void checkAllWiStates() {
        // The early return also guards checkingStates, which onCreate allocates only when at least
        // one saved server was read and which is otherwise still null.
        if (null == serverList || 0 == serverList.size()) {
            return;
        }
        for (int i = 0; i < serverList.size(); i++) {
            UserLoginInfo userLoginInfo = serverList.get(i);
            // An entry whose previous check has not yet answered is skipped, so a slow server gets
            // one pending request at a time, not one per timer tick.
            if (checkingStates[i]) {
                continue;
            }
            checkingStates[i] = true;
            // The loop index is copied to a final local so the callback can clear the right flag.
            final int index = i;
            // The callback writes online and clears the flag on the UI thread; the list is redrawn
            // only if the popup is open.
            WIInterface.checkWiState(userLoginInfo.serverUrl, isOnline -> runOnUiThread(() -> {
                userLoginInfo.online = isOnline;
                checkingStates[index] = false;
                if (popupShowing) {
                    serverInfoAdapter.notifyDataSetChanged();
                }
            }));
        }
    }

    /**
     * Each call flips between closing and opening the popup. Opening starts polling at once and
     * then every 1000 ms. The popup is created only on first open, using the width the layout has
     * at that moment, and it is placed 40 px below the URL field.
     */
    public void toggleServerPopup(LinearLayout layout, EditText editText, View view) {
        if (popupShowing) {
            if (serverPopup != null && serverPopup.isShowing()) {
                serverPopup.dismiss();
            }
            popupShowing = false;
        } else {
            wiCheckTimer = new Timer();
            WiCheckTask task = new WiCheckTask(this);
            wiCheckTimer.schedule(task, 0, 1000);
            if (serverPopup == null) {
                serverPopup = new PopupWindow(serverListView, layout.getWidth(), WindowManager.LayoutParams.WRAP_CONTENT);
            }
            serverPopup.setFocusable(false);
            // A background drawable plus outside-touchable lets a touch outside the popup dismiss
            // it, which in turn stops the timer through the dismiss listener.
            serverPopup.setBackgroundDrawable(new BitmapDrawable());
            serverPopup.setOutsideTouchable(true);
            serverPopup.setAnimationStyle(R.style.pop_animation);
            serverPopup.showAsDropDown(editText, 0, 40);
            serverPopup.setOnDismissListener(() -> {
                stopWiCheckTimer();
            });
            popupShowing = true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from the login screen are handled, and results from the settings screens
        // are ignored. A missing "_id" extra resets keyId to -1, meaning no saved record.
        if (requestCode == R.layout.activity_user_login && data != null) {
            // user id
            currentLoginInfo.keyId = data.getIntExtra("_id", -1);
        }
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed");
        // On low-end devices back does nothing here; those devices get the exit button that
        // onCreate makes visible instead.
        if (ClientTypeUtil.GetInstance().IsLowEndDevice()) {
            // doesn't support quit for low-end devices
            return;
        }
        if (this.exitPending) {
            // Every tracked activity is finished, then this one, which ends the app's visible
            // screens.
            AhdpApplication.getInstance().finishAllActivities();
            this.finish();
        } else {
            Toast.makeText(this, R.string.second_exit, Toast.LENGTH_SHORT).show();
            exitPending = true;
            // After 2000 ms the flag is cleared, so a second press has to come within two seconds
            // of the toast.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 2000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // hide title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title feature must be requested before the content view is set, which is why it
        // comes before super.onCreate and setContentView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_server);

        if (ClientTypeUtil.GetInstance().IsLowEndDevice()) {
            ImageButton exitBtn = (ImageButton) findViewById(R.id.exit_button);
            exitBtn.setVisibility(View.VISIBLE);

            exitBtn.setOnClickListener(v -> {
                // close app
                AhdpApplication.getInstance().finishAllActivities();
                // Ends the process outright once all activities have been finished.
                System.exit(0);
            });
        }

        // These defaults describe a new, unsaved record; they are overwritten below if the
        // intent's "_id" matches a stored row.
        currentLoginInfo.keyId = -1;
        currentLoginInfo.ignoreCert = -1;

        apnManager = new ApnManager(this);
        // without an APN list there is nothing to restore, so the
        // TextView in the layout stays hidden
        if (apnManager.getApnList() != null) {
            // hasDefaultApn is true only when the APN list exists; it decides, at the end of
            // onCreate, whether the restore entry is shown.
            hasDefaultApn = true;
        }

        AhdpApplication.getInstance().addActivity(this);

        LinearLayout editLayout = (LinearLayout) findViewById(R.id.server_config);
        int screenHeight = DisplayUtil.getScreenWith(this);
        Log.i(TAG, "screenHeight: " + screenHeight);
        // The edit area's minimum height is a quarter of the value DisplayUtil returns; for
        // example, 1080 gives 270.
        editLayout.setMinimumHeight(screenHeight / 4);

        boolean isInPcMode = PcModeUtils.isPadOrPcMode(this);

        // In pad or PC mode the server form is pushed down by 120 dp in portrait or 70 dp in
        // landscape.
        if (isInPcMode) {
            LinearLayout serverConfigInfo = (LinearLayout) findViewById(R.id.server_config_info);
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) serverConfigInfo.getLayoutParams();
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                linearParams.topMargin = DisplayUtil.dip2px(this, 120);
            } else {
                linearParams.topMargin = DisplayUtil.dip2px(this, 70);
            }
            serverConfigInfo.setLayoutParams(linearParams);
        }

        TextView serverAddress = (TextView) findViewById(R.id.server_address);
        if (serverAddress != null) {
            serverAddress.setText(getString(R.string.server_address));
        }

        TextView companyIdTextView = (TextView) findViewById(R.id.companyIdTextView);
        if (serverAddress != null) {
            companyIdTextView.setText(getString(R.string.companyId));
        }

        // Any failure while reading the record is logged, and the screen continues with the
        // default, empty fields.
        try {
            if (getIntent() != null) {
                // data query
                currentLoginInfo.keyId = getIntent().getIntExtra("_id", -1);

                ServerListAdapter serverListAdapter = new ServerListAdapter(this);
                serverListAdapter.open();
                Cursor mCursor = null;
                try {
                    mCursor = serverListAdapter.queryById(currentLoginInfo.keyId);
                    if (mCursor != null && mCursor.moveToFirst()) {
                        Log.i(TAG, "mCursor.getCount(): " + mCursor.getCount());
                        if (mCursor.getCount() > 0) {
                            // currentLoginInfo is replaced by the stored record, and its URL,
                            // company ID and name are shown in the fields.
                            currentLoginInfo = serverListAdapter.readUserLoginInfo(mCursor);
                            EditText serverUrlEdit = (EditText) findViewById(R.id.edit_server_url);
                            serverUrlEdit.setText(currentLoginInfo.serverUrl);
                            EditText edittext = (EditText) findViewById(R.id.edit_companyId);
                            edittext.setText(currentLoginInfo.companyId);
                            EditText edittext2 = (EditText) findViewById(R.id.edit_server_name);
                            edittext2.setText(currentLoginInfo.serverName);
                        }
                    }
                } finally {
                    // The cursor and adapter are closed here even when reading the record throws.
                    if (mCursor != null) {
                        mCursor.close();
                    }
                    serverListAdapter.close();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Get data by id failed! Exception: " + e.getMessage());
        }
        // check modify wiaddr
        boolean enableModifyWiAddr = !(0 == HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_CANMODIFY_WIADDR) && !HDPSettings.Configs
                .getInstance()
                .enableModifyWiAddress());
        EditText serverUrlEdit = (EditText) findViewById(R.id.edit_server_url);
        serverUrlEdit.setEnabled(enableModifyWiAddr);

        // A second check reads "CanModifyWiAddr" from the bundled ini asset; when it is 0 and the
        // config disallows changes, the URL, name and company ID fields are all locked.
        if (0 == HDPSettings.Assets.getInt(this, "UserConfigs.ini",
                "CanModifyWiAddr") && !HDPSettings.Configs.getInstance()
                .enableModifyWiAddress()) {
            serverUrlEdit.setEnabled(false);
            EditText serverNameEdit = (EditText) findViewById(R.id.edit_server_name);
            serverNameEdit.setEnabled(false);
            EditText companyIdEdit = (EditText) findViewById(R.id.edit_companyId);
            companyIdEdit.setEnabled(false);
        }

        ServerListAdapter serverListAdapter = new ServerListAdapter(this);
        serverListAdapter.open();
        // Every saved server is read in cursor order and marked offline until its first check
        // answers; checkingStates gets one flag per entry.
        Cursor mCursor = serverListAdapter.queryAll();

        if (mCursor != null && mCursor.moveToFirst()) {
            for (int i = 0; i < mCursor.getCount(); i++) {
                UserLoginInfo userLoginInfo = serverListAdapter.readUserLoginInfo(mCursor);
                userLoginInfo.online = false;
                serverList.add(userLoginInfo);
                mCursor.moveToNext();
            }
            checkingStates = new boolean[serverList.size()];
            mCursor.close();
            serverListAdapter.close();
        } else {
            if (mCursor != null) {
                mCursor.close();
            }
            serverListAdapter.close();
        }
        // The first check runs at once; its callbacks change only the list data, because
        // popupShowing is still false and the adapter has not been created yet.
        checkAllWiStates();
        // server manager window
        EditText editText = (EditText) findViewById(R.id.edit_server_url);
        LinearLayout parentLayout = (LinearLayout) findViewById(R.id.server_config_info);
        ImageView serverListButton = (ImageView) findViewById(R.id.iv_server_list);

        serverListButton.setOnClickListener(view -> {
            toggleServerPopup(parentLayout, editText, view);
        });

        serverListView = new ListView(this);
        serverListView.setBackgroundResource(R.drawable.bg_server_list_spinner);
        serverListView.setVerticalScrollBarEnabled(false);
        serverListView.setDivider(null);
        serverInfoAdapter = new ServerInfoAdapter();
        serverListView.setAdapter(serverInfoAdapter);
        serverListView.setOnItemClickListener(new ServerItemClickListener(this, editText));

        ImageButton advancedSettingImageButton = (ImageButton) findViewById(R.id.iv_advanced_settings);
        advancedSettingImageButton.setOnClickListener(v -> {
            Intent intent = new Intent(getApplicationContext(), AdvancedSettings.class);
            // Resource ids serve as request codes here; onActivityResult does nothing for them.
            startActivityForResult(intent, R.xml.advanced_settings);
        });

        TextView certSettingTextView = (TextView) findViewById(R.id.cert_setting_text);
        certSettingTextView.setOnClickListener(v -> {
            Intent intent = new Intent(getApplicationContext(), CertSettingActivity.class);
            startActivityForResult(intent, R.xml.cert_settings);
        });

        TextView policyTextView = (TextView) findViewById(R.id.policy_text);
        policyTextView.setOnClickListener(v -> {
            Intent intent = new Intent(this, PolicyActivity.class);
            intent.putExtra("service_term_type", 1);
            startActivity(intent);
        });

        nextButton = (Button) findViewById(R.id.next_step);
        final EditText serverUrlEdit2 = (EditText) findViewById(R.id.edit_server_url);

        // Enter is acted on only when the key is released, so one press triggers the next-step
        // handler once, and the event is consumed.
        serverUrlEdit2.setOnKeyListener((v, keyCode, event) -> {
            if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
                // trigger the next step button
                Log.i(TAG, "setOnKeyListener serverUrlEdit KEYCODE_ENTER");
                nextButton.callOnClick();
                return true;
            }
            return false;
        });

        nextButton.setOnClickListener(v -> {
            // The user starts a login of their own, which a cancelled auto-login must not abort.
            MainActivity.isOnEditServer = false;
            String serverUrl;
            serverUrl = serverUrlEdit2.getText().toString();

            // Checks run in order: URL format, empty company ID, then company ID characters. The
            // first failure shows its message and returns with the button still enabled.
            if (!NetInfoUtils.isValidUrl(serverUrl)) {
                // show invalid URL string
                showFailInfo(getString(R.string.server_url_invalid));
                return;
            }
            EditText edittext = (EditText) findViewById(R.id.edit_companyId);
            String companyId = edittext.getText().toString();
            if (companyId.isEmpty()) {
                // show companyID not null
                showFailInfo(getString(R.string.companyId_cannot_null));
                return;
            }
            if (!checkValidCompanyId(companyId)) {
                showFailInfo(getString(R.string.please_enter_valid_companyId));
                return;
            }
            // show dialog
            nextButton.setEnabled(false);

            // This handler already runs on the UI thread, so the dialog is shown right away; an
            // existing dialog is reused, and the check callback sets it back to null.
            runOnUiThread(() -> {
                if (progressDialog == null) {
                    progressDialog = new CustomProgressDialog(EditServerActivity.this, true, null);
                }
                progressDialog.show();
                Log.i(TAG, "progressDialog.show()");
            });
            // Check to see if the input is correct
            checkServerVersion();
        });

        // current only support API 26 for APN setting function
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // init APN combination select box
            final Spinner apnSpinner = (Spinner) findViewById(R.id.apn_list_setting);
            // The raw list is used as is; ApnSelectedListener casts its elements to String.
            final List apnList = apnManager.getApnList();
            if (apnList != null) {
                // add apn select spinner
                Log.i(TAG, "Apn list is : " + apnList.toString());
                ArrayAdapter<String> apnListAdapter;
                apnListAdapter = new ArrayAdapter<String>(this, R.layout.apn_setting_select, apnList);
                apnListAdapter.setDropDownViewResource(R.layout.apn_setting_drop);
                apnSpinner.setAdapter(apnListAdapter);
                apnSpinner.setDropDownVerticalOffset(-110);
                apnSpinner.setPopupBackgroundResource(R.drawable.circle_corners);
                // make spinner event listener
                apnSpinner.setOnTouchListener((v, event) -> {
                    // spinner was touched
                    apnSwitchedByUser = true;
                    // Returning false leaves the touch to the spinner, so its drop-down still
                    // opens after the flag is set.
                    return false;
                });
                apnSpinner.setOnItemSelectedListener(new ApnSelectedListener(this, apnList, apnSpinner));
            }
        }

        // add a textview which used to restore default apn setting
        TextView restoreDefaultApn = (TextView) findViewById(R.id.restore_default_apn);
        // The static restored flag is cleared before the field apnManager is asked to restore the
        // default APN.
        restoreDefaultApn.setOnClickListener(v -> {
            ApnManager.defaultApnRestored = false;
            apnManager.restoreDefaultApn();
        });

        // show the restore entry only when an APN list exists
        if (hasDefaultApn) {
            restoreDefaultApn.setVisibility(View.VISIBLE);
        } else {
            restoreDefaultApn.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        // Polling stops when the activity leaves the foreground, so the timer does not keep
        // running in the background.
        super.onPause();
        stopWiCheckTimer();
    }

    /**
     * Reads serverList live. getItem returns null, so code that needs an entry, such as
     * ServerItemClickListener, takes it from serverList by position.
     */
    class ServerInfoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return serverList == null ? 0 : serverList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            EditServerActivity.ServerInfoAdapter.ViewHolder viewHolder;
            // Row views are recycled: a new row is inflated only when none is passed in, and its
            // child views are cached in a ViewHolder stored as the tag.
            if (view == null) {
                viewHolder = new EditServerActivity.ServerInfoAdapter.ViewHolder();
                view = LayoutInflater.from(EditServerActivity.this).inflate(R.layout.adapter_server_list, viewGroup, false);
                LinearLayout rootLayout = (LinearLayout) view.findViewById(R.id.ll_root_layout);
                viewHolder.nameView = (TextView) view.findViewById(R.id.tv_server_name);
                viewHolder.urlView = (TextView) view.findViewById(R.id.tv_server_url);
                viewHolder.stateView = (ImageView) view.findViewById(R.id.iv_server_state);
                view.setTag(viewHolder);
            } else {
                viewHolder = (EditServerActivity.ServerInfoAdapter.ViewHolder) view.getTag();
            }
            if (null == serverList || 0 == serverList.size()) {
                return null;
            }
            UserLoginInfo userLoginInfo = serverList.get(i);
            viewHolder.nameView.setText(userLoginInfo.serverName);
            viewHolder.urlView.setText(userLoginInfo.serverUrl);

            // Online servers are drawn in white with the online icon, and the rest in the offline
            // color with the offline icon, using the flag that checkAllWiStates last set.
            if (userLoginInfo.online) {
                viewHolder.nameView.setTextColor(getResources().getColor(R.color.white));
                viewHolder.urlView.setTextColor(getResources().getColor(R.color.white));
                viewHolder.stateView.setImageDrawable(getResources().getDrawable(R.drawable.server_online));
            } else {
                viewHolder.nameView.setTextColor(getResources().getColor(R.color.server_offline));
                viewHolder.urlView.setTextColor(getResources().getColor(R.color.server_offline));
                viewHolder.stateView.setImageDrawable(getResources().getDrawable(R.drawable.server_offline));
            }
            return view;
        }

        class ViewHolder {
            TextView nameView;

            TextView urlView;

            ImageView stateView;
        }
    }

    /**
     * Stores the APN chosen in the spinner in currentLoginInfo.apnSettings.
     */
    static class ApnSelectedListener implements AdapterView.OnItemSelectedListener {
        final EditServerActivity activity;
        final List apnList;
        final Spinner apnSpinner;

        ApnSelectedListener(EditServerActivity serverActivity, List list, Spinner spinner) {
            this.activity = serverActivity;
            this.apnList = list;
            this.apnSpinner = spinner;
        }

        @Override // android.widget.AdapterView.OnItemSelectedListener
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (this.activity.apnSwitchedByUser) {
                Toast.makeText(this.activity, this.activity.getResources().getString(R.string.switch_apn_tip), Toast.LENGTH_LONG).show();
                Log.i("EditServerActivity", "position: " + position + ", id: " + id);
                this.activity.currentLoginInfo.apnSettings = (String) this.apnList.get(position);
                this.activity.apnSwitchedByUser = false;
            } else if (!TextUtils.isEmpty(this.activity.currentLoginInfo.apnSettings)) {
                this.apnSpinner.setSelection(this.apnList.indexOf(this.activity.currentLoginInfo.apnSettings));
            } else {
                this.activity.currentLoginInfo.apnSettings = (String) this.apnList.get(position);
            }
            Log.i("EditServerActivity", "Current apn setting is:" + this.activity.currentLoginInfo.apnSettings);
        }

        @Override // android.widget.AdapterView.OnItemSelectedListener
        public void onNothingSelected(AdapterView<?> parent) {
            Log.i("EditServerActivity", "onNothingSelected");
        }
    }

    /**
     * Copies a chosen saved server into the form and closes the popup.
     */
    static class ServerItemClickListener implements AdapterView.OnItemClickListener {
        final EditServerActivity activity;
        final EditText editText;

        ServerItemClickListener(EditServerActivity serverActivity, EditText editText) {
            this.activity = serverActivity;
            this.editText = editText;
        }

        @Override // android.widget.AdapterView.OnItemClickListener
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            UserLoginInfo userLoginInfo = this.activity.serverList.get(position);
            this.editText.setText(userLoginInfo.serverUrl);
            // currentLoginInfo now refers to the same object held in serverList, so later changes
            // to currentLoginInfo also change that list entry.
            this.activity.currentLoginInfo = userLoginInfo;
            ((EditText) this.activity.findViewById(R.id.edit_server_name)).setText(this.activity.currentLoginInfo.serverName);
            ((EditText) this.activity.findViewById(R.id.edit_companyId)).setText(this.activity.currentLoginInfo.companyId);
            if (this.activity.serverPopup != null && this.activity.serverPopup.isShowing()) {
                this.activity.serverPopup.dismiss();
            }
            this.activity.stopWiCheckTimer();
        }
    }

    /**
     * Runs on the Timer's own thread, not the UI thread; checkAllWiStates posts its result
     * handling back to the UI thread.
     */
    static class WiCheckTask extends TimerTask {
        final EditServerActivity activity;

        WiCheckTask(EditServerActivity serverActivity) {
            this.activity = serverActivity;
        }

        @Override // java.util.TimerTask, java.lang.Runnable
        public void run() {
            this.activity.checkAllWiStates();
        }
    }
}

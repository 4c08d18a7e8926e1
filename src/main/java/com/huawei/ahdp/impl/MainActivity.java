/*
 * Acts as the launcher screen: it shows a start page, then runs the startup flow on a background
 * HandlerThread. That flow shows the terms page when configured, runs the root check (which may
 * stop on a dialog), starts the APN manager and then builds the server list on the UI thread.
 * initMainActivity loads the saved servers from ServerListAdapter, picks the last-used one and
 * asks WIInterface for server info. The reply leads to an automatic login through LoginUtil, the
 * edit-server screen or a retry dialog. Child activities are started with layout ids as request
 * codes, and onActivityResult routes their results by those ids. The static isOnEditServer flag
 * and the fields currentUserId and userLoginList are shared between these callbacks.
 */
package com.huawei.ahdp.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.ahdp.BaseAppCompatActivity;
import com.huawei.ahdp.HwHdpApplication;
import com.huawei.ahdp.R;
import com.huawei.ahdp.clipboard.MemCacheService;
import com.huawei.ahdp.dialog.CustomAlertDialog;
import com.huawei.ahdp.impl.settings.LawActivity;
import com.huawei.ahdp.impl.utils.ApnManager;
import com.huawei.ahdp.impl.utils.CheckRunEnvironment;
import com.huawei.ahdp.impl.utils.CommonUtils;
import com.huawei.ahdp.impl.utils.HandleErrorCode;
import com.huawei.ahdp.impl.utils.StartPageShow;
import com.huawei.ahdp.impl.wi.EditServerActivity;
import com.huawei.ahdp.impl.wi.LoginUtil;
import com.huawei.ahdp.impl.wi.ServerListAdapter;
import com.huawei.ahdp.impl.wi.UserLoginInfo;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.utils.ClientTypeUtil;
import com.huawei.ahdp.utils.CopyAssetsFile;
import com.huawei.ahdp.utils.CustomProgressDialog;
import com.huawei.ahdp.utils.HttpMethod;
import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.utils.LocaleHelper;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.ModelUtils;
import com.huawei.ahdp.utils.SSLSocketFactoryEx;
import com.huawei.ahdp.utils.TimerHandler;
import com.huawei.ahdp.wi.cs.GetServerInfoRsp;
import com.huawei.ahdp.wi.cs.WIInterface;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("InlinedApi")
public class MainActivity extends BaseAppCompatActivity implements TimerHandler.OnTimerListener,
        CustomProgressDialog.CustomProgressListener {

    private static final String TAG = "MainActivity";

    public static final String ID_ROOT = "ID_ROOT";

    public static final String ID_FIRST_LOGIN = "ID_FIRST_LOGIN";

    public static final String ID_USER_NAME = "ID_USER_NAME";

    public static final String ID_USER_PASSWORD = "ID_USER_PASSWORD";

    public static final String ID_IDENTIFIER = "ID_IDENTIFIER";

    public static final String FILLBACK_BUNDLE_KEY = "FILLBACK_BUNDLE_KEY";

    /**
     * Message codes handled by UiHandler.handleMessage; onCustomProgressCancel in this class sends
     * CANCEL.
     */
    private static final int SIGNATURE_UNCHECK = 15;

    private static final int NO_ENOUGH_STORAGE = 12;

    private static final int CANCEL = 50;

    private static final int DOWNLOAD_NOT_FINISH = 14;

    /**
     * Window in milliseconds within which a second back press exits the app.
     */
    private static final int TWO_SECONDS = 2000;

    /**
     * Static, so it is replaced by each onCreate; it is bound to the main thread's looper because
     * onCreate constructs it there.
     */
    private static UiHandler uiHandler;

    private ServerListAdapter serverListAdapter = null;

    /**
     * keyId of the selected server row, -1 until initMainActivity or a child activity's result
     * chooses one.
     */
    private int currentUserId = -1;

    /**
     * Server rows read from the database by initMainActivity, with URL and user name already
     * decrypted.
     */
    private List<UserLoginInfo> userLoginList = null;

    private HandleErrorCode mErrorHandler = null;

    /**
     * Set once startPageView has been looked up, so onConfigurationChanged does not touch it
     * before onCreate reaches that point.
     */
    private boolean mIsLayoutReady = false;

    private ApnManager mApnManager = null;

    private Button mCancelConnect = null;

    private StartPageShow startPageView;

    /**
     * Runs runStartupFlow and runRootCheckAndInit off the UI thread; it is created in onCreate and
     * quit in onDestroy.
     */
    private HandlerThread backgroundThread = null;

    private Handler backgroundHandler = null;

    /**
     * Shared flag: while it is true, showConnectFailDialog shows nothing and dealWithAutoLogin
     * clears it instead of logging in, so a late server reply does not disturb the edit-server
     * screen.
     */
    public static boolean isOnEditServer = false;

    /**
     * dealWithAutoLogin continues only when tryLock succeeds, so it never blocks a caller waiting
     * for the lock.
     */
    private final Lock loginLock = new ReentrantLock();

    private boolean exitPressedOnce = false;

    /**
     * While this dialog is showing, dispatchTouchEvent drops every touch on the activity.
     */
    private CustomProgressDialog m_progressDialog = null;

    /**
     * Clears the edit-server flag and cancels any pending HTTP request through HttpMethod.
     */
    public static void setIsOnEditServer() {
        isOnEditServer = false;
        HttpMethod.httpCancelRequest();
    }

    /**
     * Holds the activity only through a WeakReference, so a queued message does not keep a
     * destroyed activity alive; messages arriving after it has been collected are dropped.
     */
    private static class UiHandler extends Handler {
        WeakReference<MainActivity> activityRef;

        UiHandler(MainActivity activity) {
            super();
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            final MainActivity activity = activityRef.get();
            if (null == activity) {
                return;
            }

            switch (msg.what) {
                case SIGNATURE_UNCHECK: {
                    Toast.makeText(activity, activity.getString(R.string.check_signature_fail), Toast.LENGTH_LONG).show();
                    break;
                }
                case NO_ENOUGH_STORAGE: {
                    Toast.makeText(activity, activity.getString(R.string.phone_storindication), Toast.LENGTH_LONG).show();
                    break;
                }
                case DOWNLOAD_NOT_FINISH: {
                    Toast.makeText(activity, activity.getString(R.string.download_notfinish), Toast.LENGTH_LONG).show();
                    break;
                }
                // Cancels the WIInterface request on this handler's thread; the case then falls
                // through to default, which only breaks.
                case CANCEL: {
                    WIInterface.cancelRequest();
                }
                default:
                    break;
            }
        }

    }

    /**
     * Linear scan by keyId; returns null when the list is not loaded yet or when no row has that
     * id, for example the initial -1.
     */
    private UserLoginInfo findUserLoginInfo(int userId) {
        if (userLoginList == null) {
            return null;
        }
        for (UserLoginInfo info : userLoginList) {
            if (info.keyId == userId) {
                return info;
            }
        }
        return null;
    }

    /**
     * arrowPos travels as the "_id" extra, and -1 is passed when no usable server exists; because
     * the request code is the layout id, onActivityResult finishes this activity when the editor
     * returns.
     */
    private void startEditServer(int arrowPos) {
        Intent intent = new Intent(MainActivity.this, EditServerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("_id", arrowPos);
        startActivityForResult(intent, R.layout.activity_edit_server);
    }

    /**
     * Reads run on a new thread each time, so callers continue before the static LibHDP fields are
     * set; a missing key leaves an empty string.
     */
    private void loadKeychainCredentials() {
        new Thread(() -> {
            SharedPreferences sharedPreferences = getSharedPreferences("keychain", MODE_PRIVATE);
            LibHDP.clientVersion = sharedPreferences.getString("filepass", "");
            LibHDP.clientLogPath = sharedPreferences.getString("filepath", "");
        }).start();
    }

    /**
     * Runs on the background thread. It sets up logging and the memory-cache service, records that
     * the first launch has happened, and then decides whether a root prompt blocks startup. An
     * ID_ROOT value of 1 means the user confirmed earlier. Otherwise Enable_Root_Check selects the
     * mode: 0 shows a prompt the user may accept, 1 counts as confirmed, and 2 shows an error that
     * only closes the app. Values outside 0 to 2 fall back to 0.
     */
    private void runRootCheckAndInit() {
        Log.initLog(HwHdpApplication.getInstance().getLogDirectory(this), this);

        bindMemCacheService();

        SharedPreferences mainActivitySP = getSharedPreferences("MainActivityShared", Context.MODE_PRIVATE);
        // runStartupFlow has already read this value before posting this method, so the terms
        // decision still sees the first launch.
        int firstLogin = mainActivitySP.getInt(ID_FIRST_LOGIN, 0);
        if (firstLogin == 0) {
            SharedPreferences.Editor editor = mainActivitySP.edit();
            editor.putInt(ID_FIRST_LOGIN, 1);
            editor.apply();
        }

        // Check root status
        boolean shouldInitMainActivity = false;
        Log.i(TAG, "Check whether the device is rooted!");
        // On a device that is not rooted, the method goes straight to checkApnAndInit.
        if (CheckRunEnvironment.isDeviceRooted()) {
            // Check root confirm
            SharedPreferences.Editor editor;
            int isRooted = getSharedPreferences("MainActivityShared", Context.MODE_PRIVATE).getInt(MainActivity.ID_ROOT, 0);
            int enableRoot = 0;
            // Get the root settings from configuration
            if (isRooted == 0) {
                enableRoot = HDPSettings.Assets.getInt(this, "UserConfigs.ini", "Enable_Root_Check");
                // Example: a configured value of 5 is treated as 0, so a rooted device gets the
                // confirm-or-cancel prompt.
                if (enableRoot < 0 || enableRoot > 2) {
                    enableRoot = 0;
                }
                if (enableRoot == 1) {
                    // Treated as already confirmed, no dialog
                    isRooted = 1;
                }
            }
            if (isRooted == 0) {
                // Low-end devices skip the dialog entirely and store the confirmation, so later
                // launches take the already-confirmed path.
                if (ClientTypeUtil.GetInstance().IsLowEndDevice()) {
                    SharedPreferences mainActivitySPTemp = getSharedPreferences("MainActivityShared", Context.MODE_PRIVATE);
                    int isRootedTemp = mainActivitySPTemp.getInt(MainActivity.ID_ROOT, 0);

                    if (isRootedTemp == 0) {
                        editor = mainActivitySPTemp.edit();
                        editor.putInt(MainActivity.ID_ROOT, 1);
                        editor.apply();
                    }
                    // UI initialization
                    shouldInitMainActivity = true;
                } else {
                    Log.i(TAG, "The device is root, need pop dialog. rootType: " + enableRoot);
                    // This runs on the background thread; the dialog is built and shown on the UI
                    // thread.
                    final int rootType = enableRoot;
                    runOnUiThread(() -> {
                    CustomAlertDialog.DefaultDialog builder = new CustomAlertDialog.DefaultDialog(this);
                    // Example: with Enable_Root_Check set to 2, the dialog has only a confirm
                    // button, and pressing it finishes the activity.
                    if (rootType == 2) {
                        // If the system is closed after detecting root
                        builder.setTitle(getString(R.string.hdp_commons_error));
                        builder.setMessage(getString(R.string.root_message_stop));

                        // If the root confirm button is pressed, close the application
                        builder.setNegativeButton(getString(R.string.hdp_commons_confirm), view -> MainActivity.this.finish());
                    } else {
                        // If only display a prompt message after detecting root
                        builder.setTitle(this.getString(R.string.hdp_commons_prompt));
                        builder.setMessage(getString(R.string.root_message));

                        // Stores the confirmation so the prompt is not shown on later launches,
                        // then continues startup; this click runs on the UI thread, so the
                        // runOnUiThread inside checkApnAndInit executes at once.
                        builder.setPositiveButton(getString(R.string.root_cmd_confirm), view -> {
                            SharedPreferences mainActivitySPTemp = getSharedPreferences("MainActivityShared", Context.MODE_PRIVATE);
                            int isRootedTemp = mainActivitySPTemp.getInt(MainActivity.ID_ROOT, 0);
                            if (isRootedTemp == 0) {
                                SharedPreferences.Editor editortemp;
                                editortemp = mainActivitySPTemp.edit();
                                editortemp.putInt(MainActivity.ID_ROOT, 1);
                                editortemp.apply();
                            }

                            // UI initialization
                            checkApnAndInit();
                        });

                        // If the cancel button is pressed, close the application
                        builder.setNegativeButton(this.getString(R.string.hdp_commons_cancel), view -> MainActivity.this.finish());
                    }
                    CustomAlertDialog dialog = builder.create();
                    // Non-cancelable, so back or outside touches cannot skip the choice; one of
                    // the buttons must be pressed.
                    dialog.setCancelable(false);
                    dialog.show();
                    });
                }
            } else {
                shouldInitMainActivity = true;
            }
        } else {
            shouldInitMainActivity = true;
        }
        if (shouldInitMainActivity) {
            checkApnAndInit();
        }
    }

    /**
     * initMainActivity is scheduled here only when startDeviceManager returns false; the APN
     * manager is kept because initMainActivity later calls switchApn on it.
     */
    private void checkApnAndInit() {
        mApnManager = new ApnManager(this);
        if (!mApnManager.startDeviceManager()) {
            runOnUiThread(this::initMainActivity);
        }
    }

    /**
     * Must run on the UI thread because it sets the content view. It needs mApnManager from
     * checkApnAndInit and mErrorHandler from onCreate. It can run again through request code
     * 10000, and each run rebuilds userLoginList from the database.
     */
    private void initMainActivity() {
        Log.i(TAG, "Begin initMainActivity");
        // When the WI address may not be edited, the server from GuestAccount.ini is written into
        // an empty server table so the user has one entry without typing it.
        if (HDPSettings.Assets.getInt(this, "UserConfigs.ini", "CanModifyWiAddr") == 0) {
            final String serverurl;
            final String companyId;
            final String servername;
            serverurl = HDPSettings.Assets.getString(this, "GuestAccount.ini", "WI_serverUrl");
            companyId = HDPSettings.Assets.getString(this, "GuestAccount.ini", "WI_companyId");
            servername = HDPSettings.Assets.getString(this, "GuestAccount.ini", "WI_serverName");

            if (!TextUtils.isEmpty(serverurl) && !TextUtils.isEmpty(companyId)) {
                if (null == serverListAdapter) {
                    serverListAdapter = new ServerListAdapter(MainActivity.this);
                }
                serverListAdapter.open();

                Cursor mCursor = serverListAdapter.queryAll();
                // Seeding only into an empty table keeps a server that is already saved from being
                // duplicated on every start.
                if (mCursor == null || (mCursor.getCount() > 0)) {
                    Log.e(TAG, "mCursor is null or have data.");
                    if (mCursor != null) {
                        mCursor.close();
                    }
                    serverListAdapter.close();
                } else {
                    Log.i(TAG, "add address and companyId.");
                    mCursor.close();
                    // Example: if WI_serverName is empty, the URL itself becomes the display name.
                    String serverName = TextUtils.isEmpty(servername) ? serverurl : servername;
                    Log.i(TAG, "serverUrl=" + serverurl + ",serverName=" + serverName + ",companyId=" + companyId);
                    serverListAdapter.insert(serverName, serverurl, "", "", 0, "", -1, "", companyId);
                    serverListAdapter.close();
                }
            }
        }
        loadKeychainCredentials();
        String customFlag = HDPSettings.Assets.getString(this, "UserConfigs.ini", "customFlag");
        WIInterface.customFlag = customFlag;
        new CopyAssetsFile(this).copyAllAssets();

        final List<UserLoginInfo> userLoginList = new ArrayList<>();
        if (null == serverListAdapter) {
            serverListAdapter = new ServerListAdapter(MainActivity.this);
        }
        serverListAdapter.open();
        Cursor cursor = serverListAdapter.queryAll();
        // moveToFirst returns false on an empty cursor, which sends control to the else branch and
        // leaves the list empty.
        if (cursor != null && cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getCount(); i++) {
                final UserLoginInfo info = new UserLoginInfo();
                info.serverName = cursor.getString(cursor.getColumnIndex("servername"));
                info.serverUrl = cursor.getString(cursor.getColumnIndex("serverurl"));
                // URL and user name are stored encrypted and decrypted here; the password is kept
                // exactly as stored.
                info.serverUrl = KmcEncrypter.decrypt(info.serverUrl);
                info.userName = cursor.getString(cursor.getColumnIndex("username"));
                info.userName = KmcEncrypter.decrypt(info.userName);
                info.password = cursor.getString(cursor.getColumnIndex("userpassword"));
                info.keyId = cursor.getInt(cursor.getColumnIndex("_id"));
                info.rememberPassword = cursor.getInt(cursor.getColumnIndex("userrememberpassword"));
                info.domainName = cursor.getString(cursor.getColumnIndex("domain"));
                info.ignoreCert = cursor.getInt(cursor.getColumnIndex("ignorecert"));
                info.apnSettings = cursor.getString(cursor.getColumnIndex("apn_settings"));
                info.companyId = cursor.getString(cursor.getColumnIndex("companyId"));
                userLoginList.add(info);
                cursor.moveToNext();
            }
            cursor.close();
            // Find the last one
            int lastUserId = LoginUtil.GetLastUser(this);
            boolean userIdIsFound = false;
            for (UserLoginInfo user : userLoginList) {
                if (lastUserId == user.keyId) {
                    userIdIsFound = true;
                    break;
                }
            }
            // Example: with saved rows 1 and 3, a last user of 3 is selected; a last user of 5, or
            // 0, falls back to the first row, id 1.
            if (lastUserId > 0 && userIdIsFound) {
                currentUserId = lastUserId;
            } else {
                currentUserId = userLoginList.get(0).keyId;
            }
            serverListAdapter.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            serverListAdapter.close();
            userLoginList.clear();
        }
        this.userLoginList = userLoginList;
        UserLoginInfo info = findUserLoginInfo(currentUserId);
        // With an empty list, currentUserId keeps its old value (-1 at first), the lookup returns
        // null, and the user is sent to the edit screen instead.
        if (info == null || TextUtils.isEmpty(info.serverUrl)) {
            Log.w(TAG, "ServerURL is null");
            startEditServer(-1);
            return;
        }
        // Cleared so that a connection failure for this attempt can show the retry dialog.
        isOnEditServer = false;
        setContentView(R.layout.activity_show_server);
        TextView servarAddr = (TextView) findViewById(R.id.server_address_show);
        if (servarAddr != null) {
            String str = getString(R.string.server_address) + ": " + info.serverUrl;
            servarAddr.setText(str);
        }

        TextView companyId = (TextView) findViewById(R.id.server_companyId_show);
        if (companyId != null) {
            String str = getString(R.string.companyId) + ": " + info.companyId;
            companyId.setText(str);
        }

        TextView servarName = (TextView) findViewById(R.id.server_name_show);
        if (servarName != null) {
            String str = getString(R.string.server_name) + ": " + info.serverName;
            servarName.setText(str);
        }
        mCancelConnect = (Button) findViewById(R.id.cancel_connect_button);
        if (mCancelConnect == null) {
            Log.w(TAG, "mCancelConnect is null");
        } else {
            final UserLoginInfo finalInfo = findUserLoginInfo(currentUserId);
            // The flag is raised before the request is cancelled, so a reply still in flight
            // neither shows the fail dialog nor starts a login.
            mCancelConnect.setOnClickListener(arg0 -> {
                Log.i(TAG, "on click cancel button.");
                try {
                    isOnEditServer = true;
                    HttpMethod.httpCancelRequest();
                    startEditServer(finalInfo.keyId);
                    finish();
                } catch (Exception e) {
                    Log.i(TAG, "lock Cancel Connect fail:" + e.getMessage());
                } finally {
                    Log.i(TAG, "no need to unlock.");
                }
            });
        }

        // Switches to the APN stored for the selected server before contacting it.
        mApnManager.switchApn(info.apnSettings);

        Log.i(TAG, "serverName: " + info.serverName + " serverURL: " + info.serverUrl + " companyId: " + info.companyId);
        // Same handling as autoLogin: result code 0 or a non-empty version name counts as
        // reachable, -1 or 404 offers a retry, and any other code is ignored.
        WIInterface.getAutoLogin(info.serverUrl, rsp -> {
            if (rsp == null) {
                return;
            }
            if (rsp.getResultCode() == 0 || !TextUtils.isEmpty(rsp.getVersionName())) {
                dealWithAutoLogin(info, rsp);

            } else if ((rsp.getResultCode() == -1) || (rsp.getResultCode() == 404)) {
                showConnectFailDialog(info, rsp);
            }
        });
    }

    /**
     * Asks the server for its info again; the retry button in showConnectFailDialog calls this.
     */
    public void autoLogin(final UserLoginInfo info) {

        WIInterface.getAutoLogin(info.serverUrl, rsp -> {
            if (rsp == null) {
                return;
            }
            if (rsp.getResultCode() == 0 || !TextUtils.isEmpty(rsp.getVersionName())) {
                dealWithAutoLogin(info, rsp);

            } else if ((rsp.getResultCode() == -1) || (rsp.getResultCode() == 404)) {
                showConnectFailDialog(info, rsp);
            }
        });
    }

    /**
     * Sets the server URL on the error handler and, when the result description is "ssl_error",
     * shows error 6033 first. The retry dialog is then shown unless the edit screen is active or
     * the activity is going away.
     */
    public void showConnectFailDialog(final UserLoginInfo info, GetServerInfoRsp rsp) {
        mErrorHandler.setWiServerUrl(info.serverUrl);
        if ("ssl_error".equals(rsp.getResultDesc())) {
            mErrorHandler.showErrorCode(6033);
        }
        if ((!isOnEditServer) && (!this.isDestroyed()) && (!this.isFinishing())) {
            // Posted through runOnUiThread so it works whichever thread delivers the reply.
            runOnUiThread(() -> {
                CustomAlertDialog.DefaultDialog builder = new CustomAlertDialog.DefaultDialog(this);

                String strMsg = "\n" + getString(R.string.network_fail_info);
                builder.setMessage(strMsg);

                builder.setPositiveButton(getString(R.string.hdp_commons_yes), view -> autoLogin(info));

                builder.setNegativeButton(getString(R.string.hdp_commons_no), view -> {
                    startEditServer(info.keyId);
                    // Raised after the editor starts, so later replies for this server stay
                    // silent.
                    isOnEditServer = true;
                });
                builder.create().show();
            });
        }
    }


    /**
     * Finds whether the display has a cutout and how large its inset is, and caches both in the
     * "notch_param" preferences. Once a notch has been stored as true, later calls only read the
     * cached height. While false is stored, every call measures again, because insets are null
     * until the window is attached. onCreate reads the cached flag on the next launch to decide
     * whether to hide the system bars.
     */
    private void updateNotchParams() {
        Context context = getApplicationContext();
        boolean isNotchScreenLocal;
        int notchHeightLocal;
        SharedPreferences sharedPreferences = context.getSharedPreferences("notch_param", Context.MODE_PRIVATE);
        isNotchScreenLocal = sharedPreferences.getBoolean("notch_param_is_notch", false);

        if (!isNotchScreenLocal) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // getRootWindowInsets returns null before the view is attached, which counts as no
                // notch; onAttachedToWindow therefore calls this again.
                WindowInsets insets = this.getWindow().getDecorView().getRootWindowInsets();
                if (insets == null) {
                    isNotchScreenLocal = false;
                } else {
                    DisplayCutout displayCutout = insets.getDisplayCutout();
                    if (displayCutout == null) {
                        isNotchScreenLocal = false;
                    } else {
                        List<Rect> rects = displayCutout.getBoundingRects();
                        if (rects == null || rects.size() == 0) {
                            isNotchScreenLocal = false;
                        } else {
                            isNotchScreenLocal = true;
                        }
                    }
                }
            } else {
                isNotchScreenLocal = ModelUtils.isNotchScreen(this);
            }
            Log.i(TAG, "First get notch screen flag: " + isNotchScreenLocal);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowInsets insets = this.getWindow().getDecorView().getRootWindowInsets();
                notchHeightLocal = 0;
                if (insets != null) {
                    DisplayCutout displayCutout = insets.getDisplayCutout();
                    if (displayCutout != null) {
                        List<Rect> rects = displayCutout.getBoundingRects();
                        if (rects != null && rects.size() != 0) {
                            // The last non-zero inset in the order bottom, top, right, left wins.
                            // Example: top 80 and left 0 gives 80, while top 80 and left 40 gives
                            // 40.
                            if (displayCutout.getSafeInsetBottom() != 0) {
                                notchHeightLocal = displayCutout.getSafeInsetBottom();
                            }
                            if (displayCutout.getSafeInsetTop() != 0) {
                                notchHeightLocal = displayCutout.getSafeInsetTop();
                            }
                            if (displayCutout.getSafeInsetRight() != 0) {
                                notchHeightLocal = displayCutout.getSafeInsetRight();
                            }
                            if (displayCutout.getSafeInsetLeft() != 0) {
                                notchHeightLocal = displayCutout.getSafeInsetLeft();
                            }
                        }
                    }
                }
            } else {
                notchHeightLocal = ModelUtils.getNotchHeight(this);
            }
            // Stored even when false, so the flag and height reflect the latest measurement.
            sharedPreferences.edit().putBoolean("notch_param_is_notch", isNotchScreenLocal).apply();
            sharedPreferences.edit().putInt("notch_param_notch_height", notchHeightLocal).apply();
        } else {
            notchHeightLocal = sharedPreferences.getInt("notch_param_notch_height", 0);
        }
        Log.i(TAG, "isNotchScreen:" + isNotchScreenLocal);
        Log.i(TAG, "notchHeight:" + notchHeightLocal);
    }

    /**
     * Run startup flow.
     */
    public void runStartupFlow() {
        // Runs on the background thread posted from onCreate. Enable_Term_Always selects when the
        // terms page appears: 0 never, 1 only on first launch, 2 on every launch; values outside 0
        // to 2 count as 0. Example: first launch with value 1 opens LawActivity, whose result at
        // activity_law_land posts runRootCheckAndInit, while a declined result finishes the app.
        SharedPreferences mainActivitySP = getSharedPreferences("MainActivityShared", Context.MODE_PRIVATE);
        int firstLogin = mainActivitySP.getInt(ID_FIRST_LOGIN, 0);
        int enableTerm = HDPSettings.Assets.getInt(this, "UserConfigs.ini", "Enable_Term_Always");
        if (enableTerm < 0 || enableTerm > 2) {
            enableTerm = 0;
        }

        if ((firstLogin == 0 && enableTerm == 1)
                || (enableTerm == 2)) {
            Intent intent = new Intent(MainActivity.this, LawActivity.class);
            startActivityForResult(intent, R.layout.activity_law_land);
        } else {
            runRootCheckAndInit();
        }

        // Write system platform info
        try {
            // Any primary ABI other than armeabi-v7a is recorded as arm64-v8a.
            if ((Build.CPU_ABI).equals("armeabi-v7a")) {
                HDPSettings.Assets.setValueString(this, "platforminfo.ini", "platform", "linux-armeabi-v7a_Client");
            } else {
                HDPSettings.Assets.setValueString(this, "platforminfo.ini", "platform", "linux-arm64-v8a_Client");
            }
        } catch (IllegalStateException e) {
            Log.w(TAG, "Write platform info IllegalStateException: " + e.getMessage());
        }

        // Before P the notch data comes from ModelUtils, which does not depend on window insets,
        // so it can be measured here too.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            this.updateNotchParams();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        Log.i(TAG, "attachBaseContext");
        // Wraps the base context with LocaleHelper so resources load in the locale it chooses.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning false consumes nothing and keeps the event away from the views while the
        // progress dialog is up.
        if (m_progressDialog != null && m_progressDialog.isShowing()) {
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request codes are layout ids, matching the startActivityForResult calls that open each
        // screen.
        switch (requestCode) {
            case R.layout.activity_wi: {
                startPageView.setVisibility(View.GONE);
                Bundle bundle = null;
                // The intent is read only on RESULT_OK, since a cancelled result may carry none.
                if (resultCode == RESULT_OK) {
                    bundle = intent.getBundleExtra(FILLBACK_BUNDLE_KEY);
                }
                // A returned ui_style of 1 closes this activity as well.
                if (bundle != null && bundle.getInt("ui_style") == 1) {
                    finish();
                }
                break;
            }
            case R.layout.main_tab_layout:
                startPageView.setVisibility(View.GONE);
                if (resultCode == RESULT_OK) {
                    // Saves the returned id as the recent user; a missing extra gives 0.
                    currentUserId = intent.getIntExtra("LOCALWI_ID", 0);
                    LoginUtil.saveRecentUserId(this, currentUserId);
                }
                break;
            case R.layout.activity_edit_server:
                // Whatever the editor returns, this screen closes.
                finish();
                break;
            case R.layout.activity_law_land:
                if (resultCode == RESULT_OK) {
                    if (backgroundHandler != null){
                        // Accepted terms continue on the background thread, just as the direct
                        // path in runStartupFlow does.
                        backgroundHandler.post(this::runRootCheckAndInit) ;
                    } else {
                        Log.e(TAG,  "postTask backgroundHandler is null");
                    }
                } else {
                    finish();
                }
                break;
            case R.layout.local_wi_login: {

                startPageView.setVisibility(View.GONE);
                if (resultCode == RESULT_OK) {
                    currentUserId = intent.getIntExtra("CURID", 0);
                    LoginUtil.saveRecentUserId(this, currentUserId);
                }
                break;
            }
            case R.layout.change_user_pwd:
                // The password the server demanded to change is changed: the login resumes with
                // the new one when it is remembered, else the user types it after the server form.
                if (resultCode == RESULT_OK && findUserLoginInfo(currentUserId) != null
                        && intent.hasExtra("CHANGE_PWD")) {
                    UserLoginInfo info = findUserLoginInfo(currentUserId);
                    info.password = intent.getStringExtra("CHANGE_PWD");
                    new LoginUtil(this).login(info);
                } else if (resultCode == RESULT_OK) {
                    // Any result other than RESULT_OK is ignored here.
                    startEditServer(currentUserId);
                }
                break;
            case 10000:
                // Reload the server list and start again
                initMainActivity();
                break;

            default:
                super.onActivityResult(requestCode, resultCode, intent);
                break;
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The window is attached at this point, so the cutout insets can be read on P and later.
        this.updateNotchParams();
    }

    @Override
    public void onBackPressed() {
        // On low-end devices the back key does nothing on this screen.
        if (ClientTypeUtil.GetInstance().IsLowEndDevice()) {
            return;
        }
        // Example: a second press within 2000 ms of the first closes all activities, while a press
        // after the timer resets only shows the hint again.
        if (exitPressedOnce) {
            AhdpApplication.getInstance().finishAllActivities();
        } else {
            Toast.makeText(this, R.string.second_exit, Toast.LENGTH_SHORT).show();
            exitPressedOnce = true;
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPressedOnce = false;
                }
            }, TWO_SECONDS);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The start page margins are recomputed for the new orientation and visible size, but only
        // after onCreate has found the view.
        if (mIsLayoutReady) {
            int orientation = newConfig.orientation;
            float viewWidth = CommonUtils.getVisibleWidth(this);
            float viewHeight = CommonUtils.getVisibleHeight(this);
            startPageView.setMargins(viewWidth, viewHeight, orientation);
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        android.util.Log.i(TAG, "-------- MainActivity start!!! ---------");
        Intent i= new Intent(this,MemCacheService.class);
        i.setAction(MemCacheService.class.getName());
        // Must come before any content is set, so it is called ahead of super.onCreate and
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("notch_param", Context.MODE_PRIVATE);
        boolean isNotchScreenLocal = sharedPreferences.getBoolean("notch_param_is_notch", false);

        // The bars are hidden only when no notch was recorded on an earlier run.
        if (!isNotchScreenLocal) {
            fullScreenUtils.hideStatusOrNavigationBar();
        }
        setContentView(R.layout.activity_main);

        Intent intent = getIntent();
        int flags = intent.getFlags();
        // An instance brought to front from an existing task finishes at once and starts no
        // background work.
        if ((flags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            // Brought to front from an existing task: just close this instance.
            finish();
            return;
        }

        // Quits any leftover thread before creating a new one so only one background looper
        // exists.
        if (null != backgroundThread){
            backgroundThread.quitSafely();
            backgroundThread = null;
        }
        backgroundHandler = null;
        backgroundThread = new HandlerThread("MainActivity-Background");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());

        AhdpApplication.getInstance().addActivity(this);

        startPageView = (StartPageShow) this.findViewById(R.id.startPageShow);
        int orientation = getResources().getConfiguration().orientation;
        float viewWidth = CommonUtils.getVisibleWidth(this);
        float viewHeight = CommonUtils.getVisibleHeight(this);
        startPageView.setMargins(viewWidth, viewHeight, orientation);
        mIsLayoutReady = true;
        startPageView.setVisibility(View.VISIBLE);

        AhdpApplication application = (AhdpApplication) this.getApplication();
        String prefix = "Workspace";
        String token = null;
        HwHdpApplication.getInstance().setHostAndToken(prefix, token);
        mErrorHandler = new HandleErrorCode(this, null);
        // Created before runStartupFlow is posted, so onBackPressed, the progress callbacks and
        // the dialogs find it set.
        uiHandler = new UiHandler(this);
        if (backgroundHandler != null) {
            // Posted last, so startPageView, mErrorHandler and uiHandler all exist before startup
            // runs.
            backgroundHandler.post(this::runStartupFlow);
        } else {
            Log.e(TAG, "postTask backgroundHandler is null");

        }
    }

    @Override
    public void onCustomProgressCancel() {
        Message message = new Message();
        message.what = CANCEL;
        uiHandler.sendMessage(message);
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        // Restores the default APN that switchApn may have replaced.
        new ApnManager(this).restoreDefaultApn();
        if (uiHandler != null) {
            // Dialog cleanup is posted to the main thread, where the dialog is shown.
            uiHandler.post(() -> {
                if (m_progressDialog != null) {
                    m_progressDialog.dismiss();
                    m_progressDialog.setListener(null);
                    m_progressDialog = null;
                    Log.i(TAG, "m_progressDialog.hide()");
                }
            });
        }
        SSLSocketFactoryEx.setListener(null);
        // The static listener is cleared only when it is some MainActivity, so a listener set by
        // another screen is left alone.
        if (WIInterface.getListener() instanceof MainActivity) {
            WIInterface.setListener(null);
        }

        if (null != backgroundThread){
            // quitSafely lets tasks that are already due finish, then stops the looper; later
            // posts are dropped.
            backgroundThread.quitSafely();
            backgroundThread = null;
        }
        backgroundHandler = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Credentials are read again each time the activity returns to the screen.
        loadKeychainCredentials();
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        loadKeychainCredentials();
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onTimeOut(int timeoutType) {
        if (uiHandler != null) {
            uiHandler.post(() -> {
                if (m_progressDialog != null) {
                    m_progressDialog.dismiss();
                    m_progressDialog.setListener(null);
                    m_progressDialog = null;
                    Log.i(TAG, "m_progressDialog.hide()");
                }
            });
        }
        mErrorHandler.showErrorCodeToast(getString(R.string.connect_wi_timeout));
    }

    @Override
    public boolean isBindMemCacheServiceOnCreate() {
        return false;
    }

    public void dealWithAutoLogin(final UserLoginInfo info, GetServerInfoRsp rsp) {

        boolean isAutoLogin = false;
        // Example: uiStyle 1 with client type "bs" logs in automatically, while uiStyle 1 with
        // another type and no mobile auto-login opens the editor.
        if (rsp.getMobileAutoLogin() || (rsp.getUiStyle() == 1 && "bs".equals(rsp.getClientAcType()))) {
            isAutoLogin = true;
        }

        if (!isAutoLogin) {
            startEditServer(info.keyId);
        } else {
            if (loginLock.tryLock()) {
                Log.i(TAG, "Start dealWithAutoLogin, isAutoLogin: ");
                // If the edit screen was opened meanwhile, the flag is cleared and no login
                // starts.
                if (isOnEditServer) {
                    isOnEditServer = false;
                } else {
                    runOnUiThread(() -> {
                        // Logs in with the row for currentUserId, looked up again on the UI
                        // thread, rather than with the info argument.
                        UserLoginInfo info1 = findUserLoginInfo(currentUserId);
                        LoginUtil util = new LoginUtil(MainActivity.this);
                        util.login(info1);
                    });
                }

            }
        }
    }
}

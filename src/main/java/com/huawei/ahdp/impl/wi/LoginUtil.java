/*
 * Runs the client's login sequence against a WI server for a host Activity. login() rewrites the
 * server URL to https and requests server info; that callback resets the per-server flags, and
 * processServerInfo then works out the login mode, client type and UI style and either offers an
 * upgrade or requests policy infos. The policy callback installs local auth tokens and calls
 * loginLocalWi, which opens WIActivity for the "bs" client type or, for other types, opens
 * LocalWiLoginActivity or logs in with the stored password. A successful login fetches the VM
 * list, then the app list, and opens LocalWIActivity when either count is non-zero. The
 * asynchronous callbacks share isCancel, the certificate flags and the per-server fields; many
 * steps consume a pending cancel by clearing isCancel and returning before they show anything.
 */
package com.huawei.ahdp.impl.wi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.huawei.ahdp.R;
import com.huawei.ahdp.dialog.CustomAlertDialog;
import com.huawei.ahdp.impl.AhdpApplication;
import com.huawei.ahdp.impl.MainActivity;
import com.huawei.ahdp.impl.settings.HelperSupportActivity;
import com.huawei.ahdp.impl.utils.ApnManager;
import com.huawei.ahdp.impl.utils.CommonUtils;
import com.huawei.ahdp.impl.utils.Constants;
import com.huawei.ahdp.impl.utils.HandleErrorCode;
import com.huawei.ahdp.impl.utils.UpdateUtil;
import com.huawei.ahdp.impl.utils.UpgradeDialog;
import com.huawei.ahdp.impl.wi.bs.WIActivity;
import com.huawei.ahdp.impl.wi.bs.utils.AuthUtils;
import com.huawei.ahdp.impl.wi.cs.LocalWIActivity;
import com.huawei.ahdp.impl.wi.cs.LocalWiLoginActivity;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.utils.CustomProgressDialog;
import com.huawei.ahdp.utils.HttpMethod;
import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.utils.LocalAuth;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.NetInfoUtils;
import com.huawei.ahdp.utils.SSLSocketFactoryEx;
import com.huawei.ahdp.utils.VersionUtils;
import com.huawei.ahdp.wi.cs.GetPolicyInfosRsp;
import com.huawei.ahdp.wi.cs.GetServerInfoRsp;
import com.huawei.ahdp.wi.cs.GetVMListRsp;
import com.huawei.ahdp.wi.cs.LoginRSP;
import com.huawei.ahdp.wi.cs.VmModel;
import com.huawei.ahdp.wi.cs.WIInterface;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class LoginUtil implements CustomProgressDialog.CustomProgressListener, WIInterface.WIInterfaceListener, SSLSocketFactoryEx.SSLSocketFactoryListener {

    /**
     * Preferences file shared with other screens; it holds the last used server index and the
     * cached device identifier under "ID_IDENTIFIER".
     */
    public static final String SHARED_PREFERENCES_NAME_MAIN_ACTIVITY = "MainActivityShared";

    /**
     * Key for the index written by saveRecentUserId and read back by GetLastUser.
     */
    public static final String SHARED_PREFERENCES_KEY_LAST_USER_ID = "ID_LAST_USER_ID";

    /**
     * Host screen: it supplies string resources, builds dialogs, starts every follow-on activity
     * through startActivityForResult and provides runOnUiThread for callbacks.
     */
    private Activity m_activity = null;

    private AhdpApplication m_application = null;

    /**
     * Shows error codes and toasts; login, checkVersion and requestPolicyInfos each give it the
     * current server URL first.
     */
    private HandleErrorCode m_errorHandler = null;

    /**
     * True only when the server's login type is 5 or 6; forwarded to the login screen as
     * "dynamicode".
     */
    private boolean m_isDynamicLogin = false;

    /**
     * Takes the server's SMS OTP setting for login type 6 and is forced to 0 for type 5; sent as
     * "smsotpauto".
     */
    private int m_isSmsOTPAuto = 0;

    /**
     * Server anonymous flag parsed as an integer; it stays 0 when the server string is null or not
     * numeric.
     */
    private int m_anonymousFlag = 0;

    /**
     * Set to 1 when the server allows anonymous access and the user name is "Guest" or empty;
     * startLocalWi then sends m_userName and a null password.
     */
    private int m_isAnonymous = 0;

    private String m_anonymousEnString = null;

    private String m_anonymousZhString = null;

    /**
     * User name returned by the login response, used in place of the stored name for guest
     * sessions.
     */
    private String m_userName = null;

    /**
     * Cleared after bad credentials or incomplete saved data so the login screen receives
     * "ispasswordright" 0; set again for dynamic-code login.
     */
    private boolean m_isPasswordRight = true;

    /**
     * Set when login returns result code 410408, after which the VM list is still fetched;
     * forwarded as "isEmergencyLogin".
     */
    private boolean m_isEmergencyLogin = false;

    /**
     * Copied from server info; when true, loginMode becomes 2 and the verify-code image is sent to
     * the login screen.
     */
    private boolean m_hasvcode = false;

    /**
     * Decoded verify-code image from verifyVcodeServlet; compressed to PNG bytes in
     * startLocalWiLogin.
     */
    private Bitmap m_verifyImage = null;

    /**
     * 0 password login, 1 dynamic code, 2 verify code, 3 guest. processServerInfo assigns these in
     * order, so a verify code overrides guest and guest overrides dynamic code.
     */
    private int loginMode = 0;

    /**
     * When true, certificate warnings are not shown. login() takes it from the login info's
     * ignoreCert or the global setting, and the warning dialog's Yes button sets it.
     */
    private boolean m_ignoreCertificate = false;

    /**
     * Blocks new certificate dialogs while one is pending. It starts true, so warnings are ignored
     * until login() clears it; the server-info callback also polls it.
     */
    public boolean m_certWarningPending = true;

    /**
     * Auth headers taken from LocalAuth.fetchTokens in policyCallback and passed to WIActivity;
     * cleared as soon as loginLocalWi returns.
     */
    public HashMap<String, String> m_local_auth_header = new HashMap<>();

    /**
     * The login being processed; login() and checkVersion replace it, and every intent builder
     * reads server, user and password fields from it.
     */
    public UserLoginInfo m_currentLoginInfo = null;

    /**
     * Set to true on each login() call.
     */
    public boolean m_enter_first = true;

    /**
     * "bs" sends the user to WIActivity and anything else to the local login flow.
     * processServerInfo replaces it with the trimmed server value, uses "cs" when the server sends
     * none, and forces "bs" when the user setting for it is on.
     */
    public String m_ClientAcType = "bs";

    /**
     * Last server info response, read by processServerInfo, the upgrade dialog (version and
     * download path) and startLocalWi (cloud mode).
     */
    private GetServerInfoRsp m_serverInfo = null;

    /**
     * Certificate warning dialog, kept so a second warning isn't stacked and so
     * dismissCertificateDialog can close it.
     */
    private CustomAlertDialog m_certDialog = null;

    private CustomProgressDialog m_progressDialog = null;

    /**
     * Cancel marker shared by all callbacks. Declining the certificate sets it; most callbacks, on
     * seeing it, clear it and stop. fetchAppList, fetchVmList and login() reset it before starting
     * requests.
     */
    private boolean isCancel = false;

    /**
     * Static download dialog views, created by showDownloadProgress and updated by handler
     * messages 11 and 13.
     */
    private static AlertDialog m_dialog;

    private static ProgressBar m_progressBar;

    private static TextView m_textView;

    /**
     * Server version name; CommonUtils.isUsingOldStyle on it decides whether the server's UI style
     * is used. Forwarded to WIActivity.
     */
    private String wiVersion;

    /**
     * 0 for old-style servers; otherwise the server's value. It also decides whether
     * processServerInfo checks the domain count.
     */
    private int uiStyle = 0;

    public int getUiStyle() {
        return uiStyle;
    }

    /**
     * Polled by UpdateUtil through the cancel predicate passed to startDownload; the progress
     * dialog's cancel button sets it.
     */
    boolean isDownloadCancel;

    /**
     * Number of apps from the last app list, forwarded to LocalWIActivity.
     */
    private int appCount = 0;

    /**
     * Number of VMs kept after filterVmList; together with appCount it decides whether
     * LocalWIActivity opens.
     */
    private int vmCount = 0;

    public LoginUtil(Activity activity) {
        // Registering as the SSLSocketFactoryEx listener routes certificate problems found during
        // requests to onDisCertificateWarning.
        m_activity = activity;
        m_application = (AhdpApplication) m_activity.getApplication();
        m_errorHandler = new HandleErrorCode(activity, null);
        m_currentLoginInfo = new UserLoginInfo();
        SSLSocketFactoryEx.setListener(this);
    }

    /**
     * Returns -1 for a null activity and 0 when no index has been saved yet, so callers can't tell
     * "never saved" from index 0.
     */
    public static int GetLastUser(Activity activity) {
        if (activity == null) {
            return -1;
        } else {
            SharedPreferences preference = activity.getSharedPreferences(LoginUtil.SHARED_PREFERENCES_NAME_MAIN_ACTIVITY, Context.MODE_PRIVATE);

            return preference.getInt(LoginUtil.SHARED_PREFERENCES_KEY_LAST_USER_ID, 0);
        }
    }

    /**
     * Main-looper handler that receives UpdateUtil messages: 11 carries an Integer progress, 12,
     * 14 and 15 show toasts, and 13 closes the download dialog.
     */
    Handler m_handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 11:
                    int progress = (Integer) msg.obj;
                    m_progressBar.setProgress(progress);

                    // The bar gets the raw value, but the label is capped; a progress of 105 shows
                    // "100%".
                    int status = progress > 100 ? 100 : progress;
                    m_textView.setText(status + "%");
                    break;
                case 12:
                    Toast toast = Toast.makeText(m_activity, m_activity.getString(R.string.phone_storindication), Toast.LENGTH_LONG);
                    toast.show();
                    break;
                case 13:
                    if (m_dialog != null) {
                        m_dialog.dismiss();
                    }
                    break;
                case 14:
                    Toast toastNotFinish = Toast.makeText(m_activity, m_activity.getString(R.string.download_notfinish), Toast.LENGTH_LONG);
                    toastNotFinish.show();
                    break;
                case 15:
                    Toast toastCheckFail = Toast.makeText(m_activity, m_activity.getString(R.string.check_signature_fail), Toast.LENGTH_LONG);
                    toastCheckFail.show();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCustomProgressCancel() {
        // The HTTP cancel runs on a new thread, so the progress dialog's cancel callback returns
        // without waiting for it.
        new Thread(() -> HttpMethod.httpCancelRequest()).start();
    }

    @Override
    public void onDisCertificateWarning(final int arg) {
        if ("bs".equals(m_ClientAcType)) { //BS不需要处理
            return;
        }

        // The dialog is shown only when no warning is pending and warnings aren't ignored. Marking
        // it pending afterwards stops repeated callbacks during one login from opening more
        // dialogs.
        m_activity.runOnUiThread(() -> {
            if (m_certWarningPending != true) {
                if (m_ignoreCertificate != true) {
                    showCertificateWarning(arg);
                    m_certWarningPending = true;
                }
            }
        });
    }

    @Override
    public void onGetVmlistDone(GetVMListRsp result, int errorCode) {
        Log.i("LoginUtil", "onGetVmlistDone begin.");
        if (isCancel == true) {
            isCancel = false;
            return;
        }

        fetchAppList();
    }

    @Override
    public void onLoginDone(LoginRSP result, int errorCode) {
        Log.i("LoginUtil", "onLoginDone begin. errorCode: " + errorCode);
        if (result == null) {
            return;
        }
        m_userName = result.getUserName();

        // Success fetches VM page 0 with the returned token, which chains into the app list.
        if (errorCode == 0) {
            if (isCancel == true) {
                isCancel = false;
                return;
            }
            fetchVmList(result.getTokenId(), 0, null);
        } else {
            hideProgressDialog();
            if (errorCode != 0) {
                int resultCode = result.getResultCode();
                // For 410408, the code is recorded as the last error, the emergency flag is set
                // and the VM list is still fetched.
                if (410408 == resultCode) {
                    m_errorHandler.setLastErrorMessage("" + resultCode);
                    if (isCancel == true) {
                        isCancel = false;
                        return;
                    }
                    m_isEmergencyLogin = true;
                    fetchVmList(result.getTokenId(), 0, null);
                    return;
                } else if (410101 == resultCode || 410102 == resultCode) {
                    if (m_currentLoginInfo == null) {
                        Log.w("LoginUtil", "getCurrentUserLoginInfo failed!");
                        return;
                    }
                    if (isCancel == true) {
                        isCancel = false;
                        return;
                    }
                    m_errorHandler.showErrorCode(resultCode);
                    m_isPasswordRight = false;
                    startLocalWiLogin();
                } else if (410112 == resultCode) {
                    if (m_currentLoginInfo == null) {
                        Log.w("LoginUtil", "getCurrentUserLoginInfo failed!");
                        return;
                    }
                    if (isCancel == true) {
                        isCancel = false;
                        return;
                    }
                    m_errorHandler.showErrorCode(resultCode);
                    startChangePassword();
                } else if (410113 == resultCode) {
                    if (isCancel == true) {
                        isCancel = false;
                        return;
                    }
                    m_errorHandler.showErrorCode(resultCode);
                } else {
                    m_errorHandler.showErrorCode(resultCode);
                    if (isCancel == true) {
                        isCancel = false;
                        return;
                    }
                }
            } else if (errorCode != -10) {
                if (isCancel == true) {
                    isCancel = false;
                    return;
                }
                m_errorHandler.showErrorCodeToast(m_activity.getString(R.string.connect_wi_error));
            }
        }
    }

    /**
     * arg 0 picks the certificate message and 1 the common-name message; any other value leaves
     * the dialog without a message. Nothing happens if the activity is finishing or a warning is
     * already showing. Yes continues through processServerInfo; No hides progress and sets
     * isCancel so the waiting server-info callback stops.
     */
    private void showCertificateWarning(final int arg) {
        if (m_activity.isDestroyed() || m_activity.isFinishing()) {
            return;
        }
        if (m_certDialog != null && m_certDialog.isShowing()) {
            return;
        }
        CustomAlertDialog.DefaultDialog dialog = new CustomAlertDialog.DefaultDialog(m_activity);
        dialog.setTitle(m_activity.getString(R.string.hdp_commons_warning));
        if (arg == 0) {
            dialog.setMessage(m_activity.getString(R.string.loginwi_certificate_warning));
        } else if (1 == arg) {
            dialog.setMessage(m_activity.getString(R.string.loginwi_commonname_warning));
        }
        dialog.setPositiveButton(m_activity.getString(R.string.hdp_commons_yes), v -> {
            Log.w("LoginUtil", "Warning: Ingore the warning of certificate. ");
            m_ignoreCertificate = true;
            m_certWarningPending = false;
            // Recording ignoreCert 1 on the login info makes later screens receive "ignorecert" 1.
            m_currentLoginInfo.ignoreCert = 1;
            processServerInfo();
        });
        dialog.setNegativeButton(m_activity.getString(R.string.hdp_commons_no), v -> {
            Log.w("LoginUtil", "Login WI failed, Warning:the certificate is invalid.");
            m_ignoreCertificate = false;
            m_certWarningPending = false;
            hideProgressDialog();
            isCancel = true;
        });
        m_certDialog = dialog.create();
        // The dialog can't be dismissed with Back, so one of the two buttons always decides what
        // happens next.
        m_certDialog.setCancelable(false);
        m_certDialog.show();
    }

    /**
     * Stores the bar and label in the static fields that handler message 11 updates. Cancel sets
     * isDownloadCancel, which the active download's predicate returns, and closes the dialog.
     */
    private void showDownloadProgress() {
        final View linearLayout = LayoutInflater.from(m_activity).inflate(R.layout.download_progress, null);

        m_progressBar = (ProgressBar) linearLayout.findViewById(R.id.progressBar);

        m_textView = (TextView) linearLayout.findViewById(R.id.progressBar_status);

        Button cancelButton = (Button) linearLayout.findViewById(R.id.download_cancel);

        cancelButton.setOnClickListener(view -> {
            isDownloadCancel = true;
            if (m_dialog != null) {
                m_dialog.dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
        builder.setView(linearLayout);
        m_dialog = builder.create();
        m_dialog.show();
        // Touching outside the dialog won't close it, so the only way out is the cancel button or
        // message 13.
        m_dialog.setCanceledOnTouchOutside(false);

    }

    /**
     * Passes the current login data with "isLogin" true; the layout id serves as the request code
     * so the host's onActivityResult can tell which screen returned.
     */
    private void startChangePassword() {
        Intent intentChangeUserPwd = new Intent(m_activity, ChangeUserPwdActivity.class);
        intentChangeUserPwd.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundleData = new Bundle();
        bundleData.putString("servername",
                m_currentLoginInfo.serverName);
        bundleData.putString("serverurl",
                m_currentLoginInfo.serverUrl);
        bundleData.putString("username",
                m_currentLoginInfo.userName);
        bundleData.putString("userpassword",
                m_currentLoginInfo.password);
        bundleData.putInt("_id",
                m_currentLoginInfo.keyId);
        bundleData.putInt("userrememberpassword",
                m_currentLoginInfo.rememberPassword);
        bundleData.putString("domain",
                m_currentLoginInfo.domainName);
        bundleData.putInt("ignorecert",
                m_currentLoginInfo.ignoreCert);
        bundleData.putString("companyId", m_currentLoginInfo.companyId);
        bundleData.putString("apn_settings", m_currentLoginInfo.apnSettings);
        bundleData.putBoolean("isLogin", true);


        intentChangeUserPwd.putExtras(bundleData);

        m_activity.startActivityForResult(intentChangeUserPwd, R.layout.change_user_pwd);
    }

    /**
     * Main login result handler. Non-zero codes hide progress first. 410408 still fetches VMs in
     * emergency mode; 410101/410102 reopen the login screen; 410112 opens the password change; -1
     * shows the connection toast; any other code shows its error. Success keeps the user name and
     * fetches VM page 0.
     */
    private WIInterface.OnResultCallback<LoginRSP> loginCallback = result -> {
        if (result == null) {
            return;
        }
        int loginResultCode = result.getResultCode();

        if (loginResultCode != 0) {
            hideProgressDialog();
            if (410408 == loginResultCode) {
                m_errorHandler.setLastErrorMessage("" + loginResultCode);
                if (isCancel == true) {
                    isCancel = false;
                    return;
                }
                String tokenId = result.getTokenId();
                m_isEmergencyLogin = true;
                fetchVmList(tokenId, 0, null);
                return;
            } else if (410101 == loginResultCode || 410102 == loginResultCode) {
                if (m_currentLoginInfo == null) {
                    Log.w("LoginUtil", "getCurrentUserLoginInfo failed!");
                    return;
                }
                if (isCancel == true) {
                    isCancel = false;
                    return;
                }
                m_errorHandler.showErrorCode(loginResultCode);
                m_isPasswordRight = false;
                startLocalWiLogin();
            } else if (410112 == loginResultCode) {
                if (m_currentLoginInfo == null) {
                    Log.w("LoginUtil", "getCurrentUserLoginInfo failed!");
                    return;
                }
                if (isCancel == true) {
                    isCancel = false;
                    return;
                }
                m_errorHandler.showErrorCode(loginResultCode);
                startChangePassword();
            } else if (410113 == loginResultCode) {
                if (isCancel == true) {
                    isCancel = false;
                    return;
                }
                m_errorHandler.showErrorCode(loginResultCode);
            } else if (loginResultCode == -1) {
                if (isCancel == true) {
                    isCancel = false;
                    return;
                }
                m_errorHandler.showErrorCodeToast(m_activity.getString(R.string.connect_wi_error));
            } else {
                m_errorHandler.showErrorCode(loginResultCode);
                if (isCancel == true) {
                    isCancel = false;
                    return;
                }
            }
        } else {
            m_userName = result.getUserName();
            String tokenId = result.getTokenId();
            if (isCancel == true) {
                isCancel = false;
                return;
            }
            fetchVmList(tokenId, 0, null);
        }
    };

    /**
     * Progress is hidden before any check, so the spinner goes away even when the edit-server flag
     * aborts the start.
     */
    private void startWiActivity() {
        hideProgressDialog();
        Intent intentWI = new Intent(m_activity, WIActivity.class);
        intentWI.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (m_currentLoginInfo == null) {
            Log.w("LoginUtil", "getCurrentUserLoginInfo failed!");
            return;
        }
        // While the server is being edited, the flag is cleared and no screen opens; the same
        // guard appears at each stage of the flow.
        if (MainActivity.isOnEditServer) {
            MainActivity.setIsOnEditServer();
            return;
        }
        Bundle bundleData = new Bundle();
        bundleData.putString("servername",
                m_currentLoginInfo.serverName);
        bundleData.putString("serverurl",
                m_currentLoginInfo.serverUrl);
        bundleData.putString("username",
                m_currentLoginInfo.userName);
        bundleData.putString("userpassword", m_currentLoginInfo.password);
        bundleData.putString("companyId",
                m_currentLoginInfo.companyId);
        bundleData.putInt("_id", m_currentLoginInfo.keyId);
        bundleData.putInt("userrememberpassword",
                m_currentLoginInfo.rememberPassword);
        bundleData.putString("domain", m_currentLoginInfo.domainName);
        bundleData.putString("apn_settings",
                m_currentLoginInfo.apnSettings);
        // Here "ignorecert" is a boolean from m_ignoreCertificate, while the other screens receive
        // the int from the login info.
        bundleData.putBoolean("ignorecert", m_ignoreCertificate);
        bundleData.putString("wiVersion", wiVersion);
        bundleData.putInt("ui_style", uiStyle);
        // Carries the headers policyCallback just set; that callback clears the map right after
        // loginLocalWi returns.
        bundleData.putSerializable("id_local_auth_header", m_local_auth_header);
        intentWI.putExtras(bundleData);
        m_activity.startActivityForResult(intentWI, R.layout.activity_wi);
    }

    private void startLocalWi() {
        Log.i("LoginUtil", "Start wi local.");
        Intent intentWI = new Intent(m_activity, LocalWIActivity.class);
        intentWI.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundleData = new Bundle();
        if (m_currentLoginInfo == null) {
            Log.w("LoginUtil", "getCurrentUserLoginInfo failed!");
            return;
        }
        bundleData.putString("servername",
                m_currentLoginInfo.serverName);
        bundleData.putString("serverurl",
                m_currentLoginInfo.serverUrl);
        // A guest session uses the server-returned user name and a null password instead of the
        // saved credentials.
        if (m_isAnonymous == 1) {
            bundleData.putString("username", m_userName);
            bundleData.putString("userpassword", null);
        } else {
            bundleData.putString("username",
                    m_currentLoginInfo.userName);
            bundleData.putString("userpassword",
                    m_currentLoginInfo.password);
        }
        bundleData.putInt("_id", m_currentLoginInfo.keyId);
        bundleData.putInt("userrememberpassword",
                m_currentLoginInfo.rememberPassword);
        bundleData.putInt("vmcount", vmCount);
        bundleData.putInt("appcount", appCount);
        bundleData.putString("domain",
                m_currentLoginInfo.domainName);
        bundleData.putInt("ignorecert",
                m_currentLoginInfo.ignoreCert);
        bundleData.putInt("guestlogin", m_isAnonymous);
        bundleData.putString("companyId", m_currentLoginInfo.companyId);
        bundleData.putString("apn_settings", m_currentLoginInfo.apnSettings);
        bundleData.putBoolean("isEmergencyLogin",
                m_isEmergencyLogin);
        GetServerInfoRsp rsp = m_serverInfo;
        if (rsp != null) {
            // Cloud mode is added only when server info has been received.
            bundleData.putString("cloudmode", rsp.getCloudMode());
        }
        // Always 1 here, because this screen opens only after login got as far as the VM and app
        // lists.
        bundleData.putInt("ispasswordright", 1);
        intentWI.putExtras(bundleData);
        Log.i("LoginUtil", "start LocalWIActivity" + " VM_COUNT:" + vmCount + " APP_COUNT:" + appCount);
        m_activity.startActivityForResult(intentWI, R.layout.main_tab_layout);
    }

    /**
     * fetchAppList's callback calls this, and starting the activity is posted to the UI thread.
     */
    private void startLocalWiOnUiThread() {
        m_activity.runOnUiThread(() -> startLocalWi());
    }


    /**
     * Empty paths are ignored. The cancel predicate always returns false, so this download can't
     * be stopped, and progress goes to m_handler because reportProgress is set.
     */
    public void downloadApk(String downloadPath) {

        if (TextUtils.isEmpty(downloadPath)) {
            return;
        }

        UpdateUtil updateUtil = new UpdateUtil(m_activity);
        updateUtil.reportProgress = true;
        updateUtil.startDownload(m_handler, downloadPath, () -> false);
    }


    public void showUpgradeDialog() {
        if (m_activity == null) {
            return;
        }

        UpgradeDialog.DefaultDialog dialog = new UpgradeDialog.DefaultDialog(m_activity);
        dialog.setIcon(R.drawable.upgrade);
        dialog.setMessage(m_activity.getString(R.string.Update_confirm_msg));
        // The version comes from m_serverInfo, so this dialog needs a server info response
        // received first.
        dialog.setVersion(m_serverInfo.getAndroidClientVersion());

        //设置确认更新用户操作
        dialog.setPositiveButton(m_activity.getString(R.string.Update_confirm_yes), v -> {
            String serverUrl = m_currentLoginInfo.serverUrl;
            String downloadPath;
            if (serverUrl.startsWith("https://") || serverUrl.startsWith("http://")) {
                downloadPath = serverUrl;
            } else {
                downloadPath = "https://" + serverUrl;
            }
            isDownloadCancel = false;
            UpdateUtil updateUtil = new UpdateUtil(m_activity);
            downloadPath += m_serverInfo.getClientDownloadPath() + "aHDP.apk";
            Log.i("LoginUtil", "downloadPath: " + downloadPath);
            // The predicate reads isDownloadCancel on each check, so the dialog's cancel button
            // can stop this download.
            updateUtil.startDownload(m_handler, downloadPath, () -> isDownloadCancel);
            showDownloadProgress();
        });


        dialog.setNegativeButton(m_activity.getString(R.string.Update_confirm_no), v -> {
            //不升级走后续正常登录流程
            Log.i("LoginUtil", "Click ignore upgrade");
            // Declining the upgrade resumes the normal login by requesting policy infos.
            requestPolicyInfos();
        });

        Dialog newDialog = dialog.create();
        newDialog.setCancelable(false);
        newDialog.show();
    }

    public void showRemoteUpgradeDialog(String newVersion, String downloadPath, String desc) {
        if (TextUtils.isEmpty(downloadPath)) {
            return;
        }
        UpgradeDialog.DefaultDialog dialog2 = new UpgradeDialog.DefaultDialog(m_activity);
        dialog2.setIcon(R.drawable.upgrade);
        dialog2.setMessage(desc);
        dialog2.setVersion(newVersion);

        //设置确认更新用户操作
        dialog2.setPositiveButton(m_activity.getString(R.string.Update_confirm_yes), v -> {
            String dStr = downloadPath;
            if (!dStr.startsWith("https://") && !dStr.startsWith("http://")) {
                dStr = "https://" + dStr;
            }
            isDownloadCancel = false;
            UpdateUtil updateUtil = new UpdateUtil(m_activity);
            Log.i("LoginUtil", "Download URl: " + dStr + "aHDP.apk");
            updateUtil.startDownload(m_handler, dStr + "aHDP.apk", () -> isDownloadCancel);
            showDownloadProgress();
        });


        dialog2.setNegativeButton(m_activity.getString(R.string.Update_confirm_no), v -> {
            // When opened from HelperSupportActivity, declining turns the "upgrade_hint"
            // preference into an update button that shows the new version.
            if (m_activity instanceof HelperSupportActivity) {
                m_activity.runOnUiThread(() -> {
                    PreferenceScreen hint = (PreferenceScreen) ((PreferenceActivity) m_activity).findPreference("upgrade_hint");
                    hint.setTitle(R.string.hdp_upgrade_hint);
                    hint.setSummary(newVersion);
                    hint.setWidgetLayoutResource(R.layout.set_button_update);
                });
            }
        });

        Dialog theProgressDialog2 = dialog2.create();
        theProgressDialog2.setCancelable(false);
        theProgressDialog2.show();

    }

    /**
     * Needs a login info with a server URL; the result arrives in policyCallback.
     */
    private void requestPolicyInfos() {
        if (m_currentLoginInfo == null || TextUtils.isEmpty(m_currentLoginInfo.serverUrl)) {
            Log.w("LoginUtil", "getCurrentUserLoginInfo failed!");
            return;
        }

        if (MainActivity.isOnEditServer) {
            MainActivity.setIsOnEditServer();
            return;
        }

        String url = m_currentLoginInfo.serverUrl;

        // The error handler receives the URL before it is rewritten below.
        m_errorHandler.setWiServerUrl(url);
        url = url.replaceAll("http(s)?://+", "https://");

        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            url = "https://" + url;
        } else if (url.equalsIgnoreCase("https://")) {
            hideProgressDialog();
            m_errorHandler.showErrorCode(6031);
            return;
        }
        WIInterface.getPolicyInfos(url, m_currentLoginInfo.companyId,
                policyCallback);
    }

    /**
     * Closes the warning only if one is pending, then always clears the pending flag so a later
     * login can show a new warning.
     */
    private void dismissCertificateDialog() {
        m_activity.runOnUiThread(() -> {
            if (m_certWarningPending == true) {
                if (m_certDialog != null) {
                    m_certDialog.dismiss();
                }
            }
            m_certWarningPending = false;
        });

    }

    /**
     * Runs on the UI thread so callbacks from any thread can use it. An IllegalArgumentException
     * from a dialog whose window is already gone is ignored.
     */
    private void hideProgressDialog() {
        m_activity.runOnUiThread(() -> {
            if (m_progressDialog != null) {
                try {
                    m_progressDialog.dismiss();
                    m_progressDialog = null;
                    Log.i("LoginUtil", "m_progressDialog.hide()");
                } catch (IllegalArgumentException e) {
                    //Activity has been invalidated,cannot hide the dialog.
                }
            }
        });
    }

    /**
     * Lets the user open the system settings, shown when no device identifier can be found.
     */
    private void showSettingsDialog() {
        CustomAlertDialog.DefaultDialog dialog = new CustomAlertDialog.DefaultDialog(m_activity);
        dialog.setTitle(m_activity.getString(R.string.hdp_commons_prompt));
        dialog.setMessage(m_activity.getString(R.string.message));
        dialog.setPositiveButton(m_activity.getString(R.string.go_set), v -> {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            m_activity.startActivity(intent);
        });
        dialog.setNegativeButton(m_activity.getString(R.string.hdp_commons_cancel), null);
        CustomAlertDialog dialog2 = dialog.create();
        dialog2.setCancelable(true);
        dialog2.show();
    }

    /**
     * Prefers NetInfoUtils' binding identifier and caches the first non-empty one in preferences;
     * otherwise it falls back to the cached value. On API levels below 29 with neither, it hides
     * progress, shows the settings dialog and returns null. On 29 and later it returns whatever
     * was found, possibly null or empty, with no dialog.
     */
    @Nullable
    private String getDeviceIdentifier() {
        String deviceId = NetInfoUtils.getDeviceBindingIdentifier(m_activity);
        if (TextUtils.isEmpty(deviceId)) {
            SharedPreferences sharedPreferences = m_activity
                    .getSharedPreferences(SHARED_PREFERENCES_NAME_MAIN_ACTIVITY,
                            Context.MODE_PRIVATE);

            deviceId = sharedPreferences.getString("ID_IDENTIFIER", null);

            if (TextUtils.isEmpty(deviceId) && Build.VERSION.SDK_INT < 29) {
                hideProgressDialog();
                Log.i("LoginUtil", "Before display mac dialog");
                m_activity.runOnUiThread(() -> showSettingsDialog());
                return null;
            }
        } else {
            SharedPreferences sharedPreferences = m_activity
                    .getSharedPreferences(SHARED_PREFERENCES_NAME_MAIN_ACTIVITY,
                            Context.MODE_PRIVATE);
            // An existing cached identifier is never overwritten; only a missing or empty entry is
            // filled.
            if (null == sharedPreferences
                    .getString("ID_IDENTIFIER", null)
                    || TextUtils.isEmpty(sharedPreferences.getString(
                    "ID_IDENTIFIER", null))) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("ID_IDENTIFIER", deviceId);
                editor.apply();
            }
        }
        return deviceId;
    }

    public static void saveRecentUserId(Activity activity, int index) {
        // Negative indexes and a null activity are ignored, so GetLastUser keeps its previous
        // value.
        if (index >= 0 && activity != null) {
            Log.i("LoginUtil", "Begin save recent serverid: " + index);
            SharedPreferences.Editor editor = activity.getSharedPreferences(
                    LoginUtil.SHARED_PREFERENCES_NAME_MAIN_ACTIVITY, Context.MODE_PRIVATE)
                    .edit();
            editor.putInt(LoginUtil.SHARED_PREFERENCES_KEY_LAST_USER_ID, index);
            editor.apply();
        }
    }

    /**
     * Runs even for a null response: LocalAuth.parse receives it as is and is registered on both
     * the application field and the singleton. The tokens are taken out for WIActivity, then
     * loginLocalWi runs, and the map is cleared afterwards.
     */
    private WIInterface.OnResultCallback<GetPolicyInfosRsp> policyCallback = rsp -> {
        Log.i("LoginUtil", "getPolicyInfosResult begin.");
        if (MainActivity.isOnEditServer) {
            MainActivity.setIsOnEditServer();
            return;
        }
        if (rsp != null) {
            Log.i("LoginUtil", "getPolicyInfosResult, result: " + rsp.getResultCode());
        }
        LocalAuth auth = new LocalAuth();
        m_application.setLocalAuth(auth);
        auth.parse(rsp);
        AhdpApplication.getInstance().setLocalAuth(auth);
        m_local_auth_header = auth.fetchTokens();

        hideProgressDialog();
        Log.i("LoginUtil", "Begin to check local WI.");
        loginLocalWi();
        m_local_auth_header.clear();
    };

    /**
     * Checks run in this order: missing login info, pending cancel, edit-server flag, then client
     * type. A "bs" server goes straight to WIActivity without saving the recent server id.
     */
    private void loginLocalWi() {
        if (m_currentLoginInfo == null) {
            Log.w("LoginUtil", "getCurrentUserLoginInfo failed!");
            return;
        }
        if (isCancel == true) {
            isCancel = false;
            return;
        }
        if (MainActivity.isOnEditServer) {
            MainActivity.setIsOnEditServer();
            return;
        }
        if ("bs".equals(m_ClientAcType)) {
            startWiActivity();
            return;
        }
        // The index saved here is what GetLastUser returns next time.
        saveRecentUserId(m_activity, m_currentLoginInfo.keyId);
        // 1: dynamic code login, 2: verify code login, 3: guest login
        if (loginMode == 1) {
            hideProgressDialog();
            m_isPasswordRight = true;
            startLocalWiLogin();
        } else if (loginMode == 2) {
            Log.i("LoginUtil", "Go to MidActivity for Verify Code");
            hideProgressDialog();
            // Any failure after this point leaves the user on the current screen; only a null
            // response shows a toast.
            String deviceId = getDeviceIdentifier();
            if (TextUtils.isEmpty(deviceId)) {
                Log.e("LoginUtil", "macAddress is null,can not get verifycode");
            } else {
                // The toast is posted to the UI thread. A missing code string or failed decode
                // only logs, and the login screen opens only with a decoded image in
                // m_verifyImage.
                WIInterface.verifyVcodeServlet(m_currentLoginInfo.serverUrl, "1", deviceId, rsp -> {
                    if (rsp == null) {
                        m_activity.runOnUiThread(() -> {
                            Toast toast = Toast.makeText(m_activity, m_activity.getString(R.string.get_verify_code_fail), Toast.LENGTH_LONG);
                            toast.show();
                        });
                        return;
                    }
                    String codeImage = rsp.getCodeImage();
                    if (codeImage == null) {
                        Log.e("LoginUtil", "codeImage is null.");
                        return;
                    }
                    m_verifyImage = LibHDP.stringToBitmap(codeImage);
                    if (m_verifyImage == null) {
                        Log.e("LoginUtil", "mVerifyImage is null.");
                        return;
                    }
                    startLocalWiLogin();
                });
            }
        } else if (loginMode != 3) {
            Log.i("LoginUtil", "Start login WI, CS mode");
            // Saved server URL, user name and password are all required. Otherwise the login
            // screen opens with "ispasswordright" 0 so the user can fill them in.
            if (!TextUtils.isEmpty(m_currentLoginInfo.serverUrl) && !TextUtils.isEmpty(m_currentLoginInfo.userName)
                    && !TextUtils.isEmpty(m_currentLoginInfo.password)) {
                String url = m_currentLoginInfo.serverUrl.toLowerCase(Locale.ENGLISH);
                if (!m_currentLoginInfo.serverUrl.startsWith("https://") && !m_currentLoginInfo.serverUrl.startsWith("http://")) {
                    url = "https://" + m_currentLoginInfo.serverUrl;
                } else if (!m_currentLoginInfo.serverUrl.startsWith("https://")
                        && m_currentLoginInfo.serverUrl.startsWith("http://")) {
                    url = "https://" + m_currentLoginInfo.serverUrl.substring(7);
                }
                char[] password = null;
                String userName = m_currentLoginInfo.userName;
                String domainName = m_currentLoginInfo.domainName;
                String encryptedPassword = m_currentLoginInfo.password;
                // The stored password is encrypted; it is decrypted into a char array, which
                // AuthUtils.clearPasswd wipes right after loginWi is called.
                if (encryptedPassword != null) {
                    password = KmcEncrypter.decrypt(encryptedPassword).toCharArray();
                }
                String deviceId = getDeviceIdentifier();
                // A null identifier sends no request; on API levels below 29 getDeviceIdentifier
                // has already shown the settings dialog.
                if (deviceId != null) {
                    isCancel = false;
                    WIInterface.loginWi(url, domainName, userName, password, null, deviceId, null, "android",
                            Constants.unsetValue, false, loginCallback);
                    AuthUtils.clearPasswd(password);
                }
            } else {
                Log.e("LoginUtil", "LoginWi: the input data is invalid!");
                hideProgressDialog();
                m_isPasswordRight = false;
                startLocalWiLogin();
            }
        }
    }

    /**
     * Everything learned from the previous server is reset first, so a new server's response
     * starts from the defaults even when it is null.
     */
    private WIInterface.OnResultCallback<GetServerInfoRsp> m_serverInfoCallback = rsp -> {
        m_isDynamicLogin = false;
        m_isSmsOTPAuto = 0;
        m_anonymousFlag = 0;
        m_isAnonymous = 0;
        m_anonymousEnString = null;
        m_anonymousZhString = null;
        m_isEmergencyLogin = false;
        m_hasvcode = false;
        m_serverInfo = rsp;
        loginMode = 0;
        uiStyle = 0;
        wiVersion = "";
        // No response at all is reported as a connection timeout.
        if (rsp == null) {
            Log.i("LoginUtil", "Connect wi timeout, please check network.");
            m_errorHandler.showErrorCodeToast(m_activity.getString((R.string.connect_wi_timeout)));
            hideProgressDialog();
            return;
        }
        if (MainActivity.isOnEditServer) {
            MainActivity.setIsOnEditServer();
            return;
        }
        Log.i("LoginUtil", "getResultCode: " + rsp.getResultCode());

        if (rsp.getResultCode() == 0) {
            // A pending certificate warning means the user's answer is still awaited; otherwise
            // the server info is processed at once.
            if (m_certWarningPending == false) {
                processServerInfo();
            } else {
                // wait up to 20 seconds for the certificate warning to be answered
                int nt = 200;
                do {
                    if (m_ignoreCertificate == true) {
                        break;
                    }
                    if (nt == 0) {
                        break;
                    }
                    if (isCancel == true) {
                        break;
                    }
                    nt--;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Log.e("LoginUtil", "Exception: " + e.getMessage());
                    }
                } while (true);
                // Leaving with rounds left means Yes or No was pressed; Yes has already continued
                // through processServerInfo from the dialog, so this callback just stops.
                if (nt > 0) {
                    isCancel = false;
                    return;
                }

                // Only a full timeout reaches here: the warning is closed, progress is hidden and
                // a timeout toast is shown.
                dismissCertificateDialog();
                hideProgressDialog();
                m_errorHandler.showErrorCodeToast(m_activity.getString((R.string.wait_timeout)));
            }
        } else if (rsp.getResultCode() == HttpURLConnection.HTTP_NOT_FOUND) {
            // A 404 from server info skips the local checks and opens WIActivity directly.
            startWiActivity();
        } else {
            String resultDesc = rsp.getResultDesc();
            Log.i("LoginUtil", "resultDesc=" + resultDesc);
            if (resultDesc == null) {
                hideProgressDialog();
                m_errorHandler.showErrorCodeToast(m_activity.getString(R.string.connect_wi_timeout));
                return;
            }
            if (resultDesc.equalsIgnoreCase("time_out")) {
                hideProgressDialog();
                if (isCancel == true) {
                    isCancel = false;
                    return;
                }
                Log.i("LoginUtil", "Connect wi timeout, please check network.");
                m_errorHandler.showErrorCodeToast(m_activity.getString((R.string.connect_wi_timeout)));
            } else if (resultDesc.equalsIgnoreCase("http_cancel")) {
                Log.i("LoginUtil", "http cancel");
            } else if (resultDesc.equalsIgnoreCase("ssl_error")) {
                hideProgressDialog();
                if (isCancel == true) {
                    isCancel = false;
                    return;
                }
                // An SSL failure is shown as error 6033 unless the login was cancelled.
                m_errorHandler.showErrorCode(6033);
            } else {
                hideProgressDialog();
                m_errorHandler.showErrorCodeToast(m_activity.getString((R.string.connect_wi_timeout)));
            }
        }
    };

    /**
     * Fills the per-server fields from m_serverInfo, then checks the domain count and picks the
     * next step: policy request for "bs", otherwise an upgrade prompt or the policy request. The
     * Yes button of the certificate dialog also calls this.
     */
    private void processServerInfo() {
        GetServerInfoRsp rsp = m_serverInfo;
        if (rsp == null) {
            Log.e("LoginUtil", "GetWIIgnoreCertWarn: current_rsp is null.");
            return;
        }

        if (MainActivity.isOnEditServer) {
            MainActivity.setIsOnEditServer();
            return;
        }
        wiVersion = rsp.getVersionName();

        // Login type 6 keeps the server's SMS OTP value and type 5 forces it to 0; both switch to
        // dynamic-code mode 1.
        if (m_serverInfo != null) {
            if (6 == m_serverInfo.getLogintype()) {
                m_isDynamicLogin = true;
                loginMode = 1;
                m_isSmsOTPAuto = m_serverInfo.getSmsOTPAuth();
            } else if (5 == m_serverInfo.getLogintype()) {
                m_isDynamicLogin = true;
                loginMode = 1;
                m_isSmsOTPAuto = 0;
            }
            String anonStr = m_serverInfo.getAnonymousFlag();
            try {
                // Integer.valueOf throws NumberFormatException for null or non-numeric text, so in
                // that case the flag keeps the 0 set by the server-info callback.
                m_anonymousFlag = Integer.valueOf(anonStr);
            } catch (NumberFormatException e) {
                Log.i("LoginUtil", "");
            }
            if ("1".equals(anonStr) && m_currentLoginInfo != null) {
                m_anonymousEnString = m_serverInfo.getNoticeEN();
                m_anonymousZhString = m_serverInfo.getNoticeZH();
                // A guest is "Guest" in any letter case or an empty user name, and only counts
                // when the server's flag is exactly "1".
                if ("Guest".equalsIgnoreCase(m_currentLoginInfo.userName) || "".equals(m_currentLoginInfo.userName)) {
                    m_isAnonymous = 1;
                    loginMode = 3;
                    Log.i("LoginUtil", "Guest Account Login");
                }
            }
            m_hasvcode = m_serverInfo.isHasvcode();
            if (m_hasvcode) {
                loginMode = 2;
            }

            // Surrounding spaces in the server's value would otherwise break the "bs" comparisons;
            // a missing value falls back to "cs".
            m_ClientAcType = m_serverInfo.getClientAcType();
            if (m_ClientAcType != null) {
                m_ClientAcType = m_ClientAcType.trim();
            } else {
                m_ClientAcType = "cs";
            }

            if (CommonUtils.isUsingOldStyle(wiVersion)) {
                uiStyle = 0;
            } else {
                uiStyle = m_serverInfo.getUiStyle();
            }
            Log.i("LoginUtil", "mClientAcType: " + m_ClientAcType + ", isDynamicLogin: "
                    + m_isDynamicLogin + ", isSmsOTPLogin: " + m_isSmsOTPAuto
                    + ", anonymousEnable: " + m_anonymousFlag + ", isAnonymous: " + m_isAnonymous
                    + ", mHasvcode: " + m_hasvcode + ", mUiStyle: " + uiStyle);
        }
        // Stores the domain count in a global that loginWi later receives. -1 means the field is
        // absent, 0 is an error, and more than 1 requires a domain name in the login info.
        Constants.unsetValue = rsp.getDomainNum();

        Log.i("LoginUtil", "After getDomainNum, domainNum = " + Constants.unsetValue);

        // The domain check is skipped only when the UI style is at least 1 and the server reports
        // "bs"; the raw server value is compared here, not the trimmed field.
        if (uiStyle < 1 || !"bs".equals(rsp.getClientAcType())) {
            if (Constants.unsetValue == -1) {
                Log.i("LoginUtil", "Not exist domainNum field. ");
            } else if (Constants.unsetValue == 0) {
                hideProgressDialog();
                m_errorHandler.showErrorCodeToast(m_activity.getString(R.string.WI_ErrorCode_Exception));
                return;
            } else if (Constants.unsetValue > 1) {
                Log.i("LoginUtil", "Multi domain environment.");

                Log.i("LoginUtil", m_currentLoginInfo.domainName);

                if (TextUtils.isEmpty(m_currentLoginInfo.domainName)) {
                    hideProgressDialog();
                    m_errorHandler.showErrorCode(410242);
                    return;
                }
            } else {
                Log.e("LoginUtil", "Invalid domainNum parameter.");
            }
        }
        try {
            Log.i("LoginUtil", "getVersionName: " + rsp.getVersionName());
            // The local setting overrides the server's client type, so the rest of the flow takes
            // the "bs" route.
            boolean b = HDPSettings.get(m_activity, HDPSettings.Sym.USER_SETTING_ENABLE_BS) == 1; // 读取 bs 界面展示设置项
            if (b) {
                m_ClientAcType = "bs"; // 读取到该开关 bs 设为开，后面统一用 bs 标志展示 bs 页面
            }

            Log.i("LoginUtil", "getAndroidClientVersion: " + rsp.getAndroidClientVersion());
            if ("bs".equals(m_ClientAcType)) {
                requestPolicyInfos();
                return;
            }
        } catch (Exception e) {
            Log.i("LoginUtil", "Exception: " + e.getMessage());
        }

        int download = rsp.getDownloadFlag();
        final boolean checkUpdate = VersionUtils.checkUpdate(m_activity, rsp.getAndroidClientVersion());
        // The upgrade prompt appears only when the server allows downloads (flag 1) and
        // VersionUtils reports a newer client; otherwise the login goes on to the policy request.
        if (download == 1 && checkUpdate) {
            hideProgressDialog();
            if (isCancel == true) {
                isCancel = false;
                return;
            }
            m_activity.runOnUiThread(() -> showUpgradeDialog());
        } else {
            requestPolicyInfos();
        }
    }

    /**
     * Standalone version query that replaces the current login info without rewriting its URL. On
     * a null response it shows a timeout toast. Only result code 0 with a non-null callback stores
     * the response and reports it; any other code is dropped silently.
     */
    public void checkVersion(UserLoginInfo userLoginInfo, OnResultCallback<GetServerInfoRsp> callback) {
        m_currentLoginInfo = userLoginInfo;
        m_errorHandler.setWiServerUrl(userLoginInfo.serverUrl);
        WIInterface.checkVersion(userLoginInfo.serverUrl, new WIInterface.OnResultCallback<GetServerInfoRsp>() {
            @Override
            public void onResult(GetServerInfoRsp rsp) {
                if (rsp == null) {
                    Log.i("LoginUtil", "Connect wi timeout, please check network.");
                    m_errorHandler.showErrorCodeToast(m_activity.getString((R.string.connect_wi_timeout)));
                    return;
                }
                Log.i("LoginUtil", "getResultCode: " + rsp.getResultCode());

                if (rsp.getResultCode() == 0 && callback != null) {
                    Log.i("LoginUtil", "The new version: " + rsp.getAndroidClientVersion());
                    m_serverInfo = rsp;
                    callback.onResult(rsp);
                }
            }
        });
    }

    /**
     * Entry point of the whole flow, and it must run before the other steps because it sets
     * m_currentLoginInfo. It switches the APN, clears any pending certificate warning and picks
     * the certificate policy: ignoreCert -1 defers to the global setting, and any other value
     * means ignore only when it is 1.
     */
    public void login(UserLoginInfo serverInfo) {
        if (serverInfo == null) {
            Log.w("LoginUtil", "getCurrentUserLoginInfo failed!");
            return;
        }
        m_enter_first = true;
        m_currentLoginInfo = serverInfo;
        new ApnManager(m_activity).switchApn(m_currentLoginInfo.apnSettings);
        m_certWarningPending = false;

        int ignoreCert = m_currentLoginInfo.ignoreCert;
        if (ignoreCert != -1) {
            ignoreCert = m_currentLoginInfo.ignoreCert;
            m_ignoreCertificate = ignoreCert == 1;
        } else {
            m_ignoreCertificate = HDPSettings.get(m_activity,
                    HDPSettings.Sym.USER_SETTING_IGNORE_CERTIFICATE) == 1;
        }

        m_errorHandler.setWiServerUrl(m_currentLoginInfo.serverUrl);
        if (!m_currentLoginInfo.serverUrl.startsWith("https://")&& !m_currentLoginInfo.serverUrl.startsWith("http://")) {
            m_currentLoginInfo.serverUrl = "https://" + m_currentLoginInfo.serverUrl;
        } else if (!m_currentLoginInfo.serverUrl.startsWith("https://")
                && m_currentLoginInfo.serverUrl.startsWith("http://")) {
            m_currentLoginInfo.serverUrl = "https://"
                    + m_currentLoginInfo.serverUrl.substring(7);
        } else if (m_currentLoginInfo.serverUrl.equalsIgnoreCase("https://")) {
            hideProgressDialog();
            m_errorHandler.showErrorCode(6031);
            return;
        }
        // A cancel left over from an earlier attempt must not stop this one.
        isCancel = false;
        if (MainActivity.isOnEditServer) {
            MainActivity.setIsOnEditServer();
            return;
        }
        // Passes null to WIInterface.setListener before the request; the flow continues through
        // m_serverInfoCallback.
        WIInterface.setListener(null);
        WIInterface.checkVersion(m_currentLoginInfo.serverUrl,
                m_serverInfoCallback);
    }

    /**
     * Clears isCancel first, so only a cancel that arrives during the request stops it. No apps
     * sets appCount 0 and clears the stored list. With vmCount from fetchVmList, zero VMs and zero
     * apps gives the no_desktop_app toast; otherwise LocalWIActivity opens.
     */
    public void fetchAppList() {
        Log.i("LoginUtil", "Start get app list");
        isCancel = false;
        WIInterface.getAppList(m_currentLoginInfo.serverUrl, rsp -> {

            if (rsp == null || rsp.getAppInfos() == null || rsp.getAppInfos().size() == 0) {
                if (isCancel == true) {
                    isCancel = false;
                    return;
                }
                appCount = 0;
                LibHDP.setAppListRsp(null);
            } else {
                if (isCancel == true) {
                    isCancel = false;
                    return;
                }
                appCount = rsp.getAppInfos().size();
                LibHDP.setAppListRsp(rsp);
            }

            if (appCount == 0 && vmCount == 0) {
                hideProgressDialog();
                if (isCancel == true) {
                    isCancel = false;
                    return;
                }
                m_errorHandler.showErrorCodeToast(m_activity.getString(R.string.no_desktop_app));
            } else {
                hideProgressDialog();
                if (isCancel == true) {
                    isCancel = false;
                    return;
                }
                startLocalWiOnUiThread();
            }
        });
    }

    /**
     * The callback receives -1 for a null or failed response and 1 on success. Page 0 chains into
     * fetchAppList even after a failed response, other pages don't, and a null response chains
     * nothing.
     */
    public void fetchVmList(String tokenId, int pageIndex, OnResultCallback<Integer> callback) {
        isCancel = false;
        String deviceId = getDeviceIdentifier();
        WIInterface.getVmList(m_currentLoginInfo.serverUrl, deviceId,
                tokenId, rsp -> {

                    Log.i("LoginUtil", "Get vm list result code: " + (rsp == null ? null : rsp.getResultCode()));
                    if (rsp == null) {
                        vmCount = 0;
                        LibHDP.setVmListRsp(null);
                        if (callback != null) {
                            callback.onResult(-1);
                        }

                        return;
                    }
                    if (rsp.getResultCode() == 0) {
                        if (rsp.getVms() != null) {
                            ArrayList<VmModel> tmp = rsp.getVms();
                            // Drops entries without a name or state before the list is stored and
                            // counted.
                            filterVmList(tmp);
                            rsp.setVms(tmp);
                        }
                        ArrayList<VmModel> tmp = rsp.getVms();
                        if (tmp != null) {
                            LibHDP.setVmListRsp(rsp);
                            vmCount = tmp.size();
                        } else {
                            vmCount = 0;
                            LibHDP.setVmListRsp(null);
                        }
                        if (callback != null) {
                            callback.onResult(1);
                        }
                        if (pageIndex == 0) {
                            fetchAppList();
                        }

                    } else {
                        vmCount = 0;
                        LibHDP.setVmListRsp(null);
                        if (callback != null) {
                            callback.onResult(-1);
                        }
                        if (pageIndex == 0) {
                            fetchAppList();
                        }
                    }
                });
    }

    /**
     * Passes everything the login screen needs to render the current server's mode: dynamic code,
     * SMS OTP, anonymous texts, verify-code image and whether the last password failed.
     */
    public void startLocalWiLogin() {
        if (m_currentLoginInfo == null) {
            Log.i("LoginUtil", "Start local wi login activity dunamic failed!, user is null.");
            return;
        }
        Intent intentWI = new Intent(m_activity, LocalWiLoginActivity.class);
        intentWI.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundleData = new Bundle();
        bundleData.putString("serverurl",
                m_currentLoginInfo.serverUrl);
        bundleData.putString("servername",
                m_currentLoginInfo.serverName);
        bundleData.putString("username",
                m_currentLoginInfo.userName);
        bundleData.putString("userpassword",
                m_currentLoginInfo.password);
        bundleData.putInt("_id", m_currentLoginInfo.keyId);
        bundleData.putInt("userrememberpassword",
                m_currentLoginInfo.rememberPassword);
        bundleData.putString("domain",
                m_currentLoginInfo.domainName);
        bundleData.putInt("ignorecert",
                m_currentLoginInfo.ignoreCert);
        bundleData.putInt("smsotpauto", m_isSmsOTPAuto);
        bundleData.putString("companyId", m_currentLoginInfo.companyId);
        bundleData.putString("apn_settings", m_currentLoginInfo.apnSettings);
        bundleData.putBoolean("dynamicode",
                m_isDynamicLogin);
        bundleData.putInt("anonymous",
                m_anonymousFlag);
        bundleData.putString("anonymousenstring",
                m_anonymousEnString);
        bundleData.putString("anonymouszhstring",
                m_anonymousZhString);
        bundleData.putBoolean("hasvcode",
                m_hasvcode);
        if (m_hasvcode && m_verifyImage != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // The image travels in the bundle as PNG bytes; PNG is lossless, so the quality value
            // of 100 has no effect.
            m_verifyImage.compress(Bitmap.CompressFormat.PNG, 100, baos);

            byte[] imgByte = baos.toByteArray();
            bundleData.putByteArray("verifycode",
                    imgByte);
        }
        if (m_isPasswordRight == false) {
            bundleData.putInt("ispasswordright", 0);
        } else {
            bundleData.putInt("ispasswordright", 1);
        }
        intentWI.putExtras(bundleData);
        m_activity.startActivityForResult(intentWI, R.layout.local_wi_login);
    }

    /**
     * Removes entries in place through the iterator and returns the same list. For three VMs where
     * one has an empty state, two remain; a null list throws.
     */
    public ArrayList<VmModel> filterVmList(ArrayList<VmModel> srcList) {
        for (Iterator<VmModel> iterator = srcList.iterator(); iterator.hasNext(); ) {
            VmModel temp = iterator.next();
            if (temp.getName() == null || temp.getName().isEmpty() || temp.getState() == null || temp.getState().isEmpty()) {
                iterator.remove();
            }
        }
        return srcList;
    }

    /**
     * Result callback used by checkVersion for server info and by fetchVmList for a 1 or -1
     * status.
     */
    public interface OnResultCallback<T> {
        void onResult(T result);
    }

}

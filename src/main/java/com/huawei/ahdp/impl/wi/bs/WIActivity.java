/*
 * Hosts the server's login and desktop pages in a CustomWebView and connects them to the
 * HwHdpServiceMgr VM session service. Login data enters through the start Intent
 * (startLoginWebView) or, on resume and restart, through loginUtil (applyLoginInfo); the page is
 * then loaded under a login timeout. Page scripts reach the activity through the
 * CustomWebViewListener and HwHdpCallBack methods, and the activity answers by evaluating named
 * JavaScript functions in the page. VM state callbacks are moved to the UI thread, where they
 * switch the back-to-session button or floating button and may start a heartbeat. A
 * privacy-statement chain of HTTP calls (setV2Token, getNewVersionPrivacy,
 * getUserSignedPrivacyStatement, handlePrivacyInfo) ends either in a signing dialog or in
 * agreedPrivacyStatement. Three lazily created Timers (login load, certificate warning, heartbeat)
 * are each cancelled and nulled by their own stop path.
 */
package com.huawei.ahdp.impl.wi.bs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.huawei.ahdp.BaseAppCompatActivity;
import com.huawei.ahdp.R;
import com.huawei.ahdp.control.DisplayUtil;
import com.huawei.ahdp.control.HwFab;
import com.huawei.ahdp.control.sbc.app.AppListView;
import com.huawei.ahdp.dialog.CustomAlertDialog;
import com.huawei.ahdp.impl.AhdpApplication;
import com.huawei.ahdp.impl.session.VmWindowActivity;
import com.huawei.ahdp.impl.settings.AdvancedSettings;
import com.huawei.ahdp.impl.settings.CertSettingActivity;
import com.huawei.ahdp.impl.settings.PolicyActivity;
import com.huawei.ahdp.impl.settings.WebViewActivity;
import com.huawei.ahdp.impl.utils.ApnManager;
import com.huawei.ahdp.impl.utils.CommonUtils;
import com.huawei.ahdp.impl.utils.HandleErrorCode;
import com.huawei.ahdp.impl.utils.StartPageShow;
import com.huawei.ahdp.impl.utils.UpdateUtil;
import com.huawei.ahdp.impl.wi.EditServerActivity;
import com.huawei.ahdp.impl.wi.LoginUtil;
import com.huawei.ahdp.impl.wi.ServerListAdapter;
import com.huawei.ahdp.impl.wi.UserLoginActivity;
import com.huawei.ahdp.impl.wi.UserLoginInfo;
import com.huawei.ahdp.impl.wi.bs.utils.AuthUtils;
import com.huawei.ahdp.impl.wi.view.ErrorPageView;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.sdk.HwHdpCallBack;
import com.huawei.ahdp.sdk.HwHdpServiceMgr;
import com.huawei.ahdp.service.SessionType;
import com.huawei.ahdp.utils.ClientTypeUtil;
import com.huawei.ahdp.utils.CustomProgressDialog;
import com.huawei.ahdp.utils.HttpMethod;
import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.utils.LifeCircleUtils;
import com.huawei.ahdp.utils.LocalAuth;
import com.huawei.ahdp.utils.LocaleHelper;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.NetInfoUtils;
import com.huawei.ahdp.utils.PcModeUtils;
import com.huawei.ahdp.utils.VersionUtils;
import com.huawei.ahdp.wi.cs.App;
import com.huawei.ahdp.wi.cs.WIInterface;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the listener for its own web view, its progress dialog and the session service, so
 * most public methods are callbacks from CustomWebView or HwHdpServiceMgr rather than calls made
 * inside this class.
 */
public class WIActivity extends BaseAppCompatActivity
    implements CustomWebView.CustomWebViewListener,
    CustomProgressDialog.CustomProgressListener,
    HwHdpCallBack {
    /**
     * Marks the page URLs for which a 404 or 400 response in native style switches on the error
     * page (see onReceivedHttpError).
     */
    public static final String NEW_UCD_PAGE_SUFFIX = ".html";
    private static final String TAG = "WIActivity";
    /**
     * Appended to the user agent when CommonUtils.isUsingOldStyle reports the server version as
     * old style.
     */
    private static final String USING_OLD_STYLE = ";useOldStyle";
    /**
     * Header names and values sent with every request built for the v2 access interfaces
     * (extends-info, privacystatement, user-signed-privacystatement).
     */
    private static final String WEB_REQUEST_ACCEPT = "Accept";
    private static final String WEB_REQUEST_CONTENTTYPE = "Content-type";
    private static final String WEB_APPLICATION_JSON = "application/json";
    private static final String WEB_REQUEST_ID = "X-Request-Id";
    private static final String X_ACCESS_TOKEN = "X-Access-Token";
    private static final String X_ENDPOINT = "X-Endpoint";
    private static final String AUTH_ANDROID_APP = "workspaceAndroid";
    /**
     * JSON keys read from the extends-info response; their values are copied into the
     * X-Workspace-Id, X-Project-Id and X-Username headers in getNewVersionPrivacy, so PROJECT_ID's
     * key "tenant_id" ends up as X-Project-Id.
     */
    private static final String WORKSPACE_ID = "workspace_id";
    private static final String PROJECT_ID = "tenant_id";
    private static final String X_PROJECT_ID = "X-Project-Id";
    private static final String USERNAME = "username";
    private static final String X_USERNAME = "X-Username";
    /**
     * Seconds that isNetWorkAccessible blocks its caller while it waits for the version check.
     */
    private static final int TIMEOUT = 2;
    /**
     * Static and shared by every instance; created in onCreate (and again in onActivityResult if
     * null) on the main thread, so the Runnables posted to it run on the UI thread.
     */
    private static UiHandler uiHandler;
    //ui style is web
    private final int webUiStyle = 0;
    //ui style is native
    private final int nativeUiStyle = 1;
    /**
     * Runs renewWebSession2 after VM_CONNECTED in native style on newer servers; stopHeartBeat is
     * the only place that cancels it.
     */
    Timer heartBeatTimer;
    HwFab wiFab;
    AppListView appListView;
    private CustomWebView webView = null;
    private CustomProgressDialog progressDialog = null;
    private String wiServerUrl = null;
    private String userDomain;
    private String userName = null;
    private boolean rememberPassword = false;
    private String mUserNameTmp;
    private String mUserPasswordTmp;
    /**
     * Counts autodologin injections; once it reaches 1, further autodologin requests only hide the
     * loading UI, until applyLoginInfo resets it to 0 for a newly chosen account.
     */
    private int callWiAutoLoginOnce = 0;
    //current style (web/native)
    private int uiStyle = webUiStyle;
    /**
     * Server record id; -1 means no record, which saveUserDomain and getUserIdentityByUrl treat as
     * "nothing to read or update".
     */
    int mId = -1;
    private HandleErrorCode errorHandler = null;
    private boolean mOpenedFromBrowser = false;
    private String mUrlFromBrowser = null;
    ImageButton mSbcBackBtn = null;
    /**
     * Set when state 7 arrives with vmArg -7 or -2, and consumed by the next state 4.
     */
    private boolean reconnectingPro = false;
    private int mLastOrientaion = 0;
    /**
     * Opens a 2000 ms window in native style during which a second back press exits the client.
     */
    private boolean mBackPressedOnce = false;
    /**
     * Stays null until reStartWiActivity creates it, so every use guards against null; onResume
     * relies on its m_enter_first flag to reload the page once.
     */
    private LoginUtil loginUtil = null;
    /**
     * Holds the REST token in KmcEncrypter-encrypted form; onActivityResult decrypts it before
     * asking the server to renew it and re-encrypts the result.
     */
    private String tokenId = "";
    private boolean mIsStartpageEnabled = false;
    /**
     * Login load timer created by startLoginTimeout; cancelLoginTimer and onReceivedSslError
     * cancel and null it so that a fresh Timer is created next time.
     */
    private Timer loadTimer = null;
    /**
     * Drives the 30-second timeout of the certificate warning dialog; cancelled in cancelSslError
     * and onProceedSsl.
     */
    private Timer certWarningTimer = null;
    /**
     * Set by reStartWiActivity to make the next applyLoginInfo apply loginUtil's current account;
     * while it is set, declining a certificate warning does not jump to the server editor.
     */
    boolean needReloadLogin = false;
    private CustomAlertDialog alertDialog;
    private boolean needShowBackToVmButton;
    /**
     * Set to CURRENT_PAGE_TYPE_MAIN_PAGE when a page finishes in native style;
     * startAdvancedSetting then passes _id -1.
     */
    private int currentPageType;
    private static final int CURRENT_PAGE_TYPE_MAIN_PAGE = 1;

    private String apnSettings;
    private boolean ignoreCertificate;
    private ErrorPageView errorPageView;
    /**
     * Set by the error callbacks and read in onPageFinished to decide whether errorPageView stays
     * visible.
     */
    private boolean errorPageShown;
    String errorUrl;
    private boolean serverAccessible = false;
    /**
     * Device identifier used as the uuid of privacy statement requests; filled lazily from the
     * encrypted ANDROID_ID preference.
     */
    public String androidId = "";
    /**
     * Error code handed back by the session window; onStart shows it once and resets it to 0.
     */
    private int vmErrorCode = 0;
    /**
     * True only between a successful startVmWindow and the next onActivityResult;
     * getConnectingClientCount reports a shared desktop from it.
     */
    private boolean vmLogined = false;
    HwHdpServiceMgr serviceMgr = null;
    /**
     * Replaced by serviceMgr.cloudLoginMode when a VM window starts; the value 1002 suppresses the
     * back-to-session buttons and makes the activity close after the session returns.
     */
    private int accessMode = 1000;
    private String wiVersion;
    /**
     * Last measured web view size; the global layout listener compares against it to detect real
     * resizes.
     */
    private int lastWebViewWidth;
    private int lastWebViewHeight;
    private StartPageShow startPageShow;
    private float visibleWidth;
    private float visibleHeight;

    // 键盘监听
    private float initialHeight = 0;
    private float initialWidth = 0;
    private float keyboardRatio = 0;

    /**
     * Cancels, purges and nulls the login timer; the null is needed because a cancelled
     * java.util.Timer throws IllegalStateException on any new schedule, and startLoginTimeout only
     * creates a Timer when the field is null.
     */
    static void cancelLoginTimer(WIActivity wiActivity) {
        if (wiActivity.loadTimer != null) {
            wiActivity.loadTimer.cancel();
            wiActivity.loadTimer.purge();
            wiActivity.loadTimer = null;
        }
    }

    /**
     * Returns the temporary credentials and the current uiStyle to the caller under
     * FILLBACK_BUNDLE_KEY, blanks the web view so the loaded page stops running, then finishes;
     * callers that do not return afterwards keep executing after finish().
     */
    private void releaseActivity(int resultCode) {
        Bundle authData = new Bundle();
        authData.putString("ID_USER_NAME", mUserNameTmp);
        authData.putString("ID_USER_PASSWORD", mUserPasswordTmp);
        authData.putInt("ui_style", uiStyle);
        Intent backIntent = new Intent();
        backIntent.putExtra("FILLBACK_BUNDLE_KEY", authData);
        setResult(resultCode, backIntent);
        webView.loadUrl("about://blank");
        Log.i("WIActivity", "releaseWIActivity finished!");
        finish();
    }

    /**
     * Builds the user agent the server uses to pick its layout: low-end devices send "TCOS/android
     * TCType/" plus the model with spaces turned into dashes (model "AB 12" gives "TCType/AB-12");
     * servers at or below 1.8.00006, and pad or PC mode, get "android_pad"; everything else gets
     * "Android mobile". Any exception, including one from the version compare, leaves the previous
     * user agent in place.
     */
    private void setUserAgent(String wiVersion) {
        try {
            int compareVersion = VersionUtils.compareVersion(wiVersion, "1.8.00006");
            WebSettings webSettings = webView.getSettings();
            StringBuilder userAgentString = new StringBuilder();
            if (ClientTypeUtil.GetInstance().IsLowEndDevice()) {
                String userAgent = "TCOS/android TCType/" + Build.MODEL.replaceAll(" ", "-");
                Log.i("WIActivity", "userAgent is:" + userAgent);
                userAgentString.append(userAgent);
            } else if (compareVersion <= 0) {
                userAgentString.append("android_pad");
            } else if (PcModeUtils.isPadOrPcMode(this)) {
                userAgentString.append("android_pad");
            } else {
                userAgentString.append("Android mobile");
            }
            if (CommonUtils.isUsingOldStyle(wiVersion)) {
                userAgentString.append(USING_OLD_STYLE);
            }
            webSettings.setUserAgentString(userAgentString.toString());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Web-style only: shows the draggable back-to-session button unless it is missing or
     * accessMode is 1002.
     */
    private void showBackToVmButton() {
        if (uiStyle != nativeUiStyle) {
            if (mSbcBackBtn == null) {
                return;
            }

            if (accessMode == 1002) {
                return;
            }
            mSbcBackBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Native-style only counterpart of showBackToVmButton: closes an open app list first so the
     * button and popup are not both shown, then reveals and shakes the floating button.
     */
    private void showFloatButton() {
        if (uiStyle != nativeUiStyle) {
            return;
        }

        if (wiFab == null) {
            return;
        }

        if (accessMode == 1002) {
            return;
        }

        if (appListView != null) {
            appListView.dismiss();
        }

        wiFab.setVisibility(View.VISIBLE);
        wiFab.shakeAnim();
    }

    /**
     * Returns the first index of substring in the text, or -1 when either string is empty or the
     * substring is absent; initServicePolicyLayout uses -1 to skip adding a link.
     */
    private int indexOfSubstring(String textViewStr, String substring) {
        if (TextUtils.isEmpty(textViewStr) || TextUtils.isEmpty(substring)) {
            return -1;
        } else {
            if (textViewStr.indexOf(substring) == -1) {
                return -1;
            } else {
                return textViewStr.indexOf(substring);
            }
        }
    }

    /**
     * start EditServerActivity
     *
     * @param serverId server id
     */
    final void startEditServerActivity(int serverId) {
        Intent editServer = new Intent(this, EditServerActivity.class);
        editServer.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        editServer.putExtra("_id", serverId);
        startActivityForResult(editServer, R.layout.activity_edit_server);
        finish();
    }

    /**
     * Clamps the end of a link span to the text length; e.g. start 10, phrase length 6, text
     * length 14 gives 14 rather than 16. Empty inputs give a zero-length span at spanStart.
     */
    private int getSpanEnd(int spanStart, String privacy, String textModify) {
        if (TextUtils.isEmpty(textModify) || TextUtils.isEmpty(privacy)) {
            return spanStart;
        } else {
            if (textModify.length() < privacy.length() + spanStart) {
                return textModify.length();
            } else {
                return privacy.length() + spanStart;
            }
        }
    }

    /**
     * Passes the chosen account to the login screen under the extra keys that screen reads; a
     * blank serverName falls back to serverUrl, and the current uiStyle is forwarded.
     */
    private void startUserLoginActivity(UserLoginInfo info) {
        Intent startIntent = new Intent(this, UserLoginActivity.class);
        startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        bundle.putString("serverurl", info.serverUrl);
        bundle.putString("apn_settings", info.apnSettings);
        bundle.putString("username", info.userName);
        bundle.putInt("userrememberpassword", info.rememberPassword);
        bundle.putInt("ignorecert", info.ignoreCert);
        bundle.putInt("ui_style", uiStyle);
        bundle.putBoolean("is_multiple_domain", info.multipleDomain);
        bundle.putInt("_id", info.keyId);
        String serverName = TextUtils.isEmpty(info.serverName) ? info.serverUrl : info.serverName;
        bundle.putString("servername", serverName);
        startIntent.putExtras(bundle);
        startActivityForResult(startIntent, R.layout.activity_user_login);
    }

    /**
     * Native style hides the floating button with GONE and stops its animation; web style uses
     * INVISIBLE, which keeps the button's layout space and position.
     */
    private void hideBackToVmButton() {
        if (uiStyle == nativeUiStyle) {
            if (wiFab != null) {
                wiFab.clearAnimation();
                wiFab.setVisibility(View.GONE);
            }
        } else {
            if (mSbcBackBtn == null) {
                return;
            }
            mSbcBackBtn.setVisibility(View.INVISIBLE);
        }
    }

    private void stopHeartBeat() {
        Log.i(TAG, "stopHeartBeat");
        if (heartBeatTimer != null) {
            heartBeatTimer.cancel();
            heartBeatTimer.purge();
            heartBeatTimer = null;
        }
    }

    /**
     * Posted to the UI thread because it is also called from Timer threads (login timeout and
     * certificate timeout).
     */
    final void hideStartPage() {
        runOnUiThread(() -> startPageShow.setVisibility(View.GONE));
    }

    /**
     * Cancels the pending SSL request, so the load stops, and tears down everything the warning
     * showed: the 30-second timer, start page, progress dialog and warning dialog. Reached from
     * the dialog buttons, the certificate timer and a finishing activity.
     */
    final void cancelSslError(SslErrorHandler handler) {
        handler.cancel();
        if (certWarningTimer != null) {
            certWarningTimer.cancel();
            certWarningTimer.purge();
            certWarningTimer = null;
        }
        hideStartPage();
        dismissProgressDialog();
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * apply login info
     */
    private void applyLoginInfo() {
        if (loginUtil == null) {
            return;
        }

        UserLoginInfo loginInfo = loginUtil.m_currentLoginInfo;
        if (loginInfo == null) {
            return;
        }

        if (!needReloadLogin)
        {
            return;
        }
        needReloadLogin = false;
        callWiAutoLoginOnce = 0;
        mId = loginInfo.keyId;
        uiStyle = loginUtil.getUiStyle();

        userDomain = loginInfo.domainName;
        if (TextUtils.isEmpty(userDomain)) {
            Log.e(TAG, "Read mUserDomain Error!");
        } else {
            Log.v(TAG, "mUserDomain: " + userDomain);
        }

        wiServerUrl = loginInfo.serverUrl;
        if (TextUtils.isEmpty(wiServerUrl)) {
            Log.e(TAG, "Read ServerUrl Error!");
            return;
        } else {
            wiServerUrl = wiServerUrl.toLowerCase(Locale.ENGLISH);
        }
        errorHandler.setWiServerUrl(wiServerUrl);

        userName = loginInfo.userName;
        if (TextUtils.isEmpty(userName)) {
            Log.e(TAG, "Read UserName Error!");
        }

        // The stored password is KmcEncrypter ciphertext; it is decrypted and kept in AuthUtils
        // under the user name, where autodologin and logoffOnTimeout read it. An empty password
        // stores null, which later stops autodologin.
        String password = loginInfo.password;
        if (password == null || password.equals("") || password.isEmpty()) {
            AuthUtils.setToken(null, userName);
            Log.e(TAG, "Read UserPassword Error! UserPassword is empty.");
        } else {
            String decryptPassword = KmcEncrypter.decrypt(password);
            AuthUtils.setToken(decryptPassword, userName);
        }

        rememberPassword = loginInfo.rememberPassword == 1;
        //当前解析的apn_settings
        apnSettings = loginInfo.apnSettings;

        //save recently used user.
        LoginUtil.saveRecentUserId(this, mId);
    }

    /**
     * Shows the start page and progress dialog, then hides both once the timeout passes unless
     * something earlier hides them; the task cancels its own timer, so the repeat period never
     * fires. With 5000 the loading UI disappears at most about 5 s after the load starts.
     */
    private void startLoginTimeout(int timeout) {
        if (loadTimer == null) {
            loadTimer = new Timer();
        }
        startPageShow.setVisibility(View.VISIBLE);
        showProgressDialog();
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                hideStartPage();
                dismissProgressDialog();
                cancelLoginTimer(WIActivity.this);
            }
        };
        loadTimer.schedule(tt, timeout, timeout);
    }

    /**
     * Shows the running apps of the session in a popup next to the floating button; a
     * RemoteException gives an empty list. yoff centres the popup on the button: for a 60 px
     * button and a 200 px popup, yoff = -30 - 100 = -130, and since the drop-down starts at the
     * button's bottom, the popup's centre lands on the button's centre.
     */
    private void showAppList() {
        appListView = new AppListView(this);
        appListView.setOnRecyclerItemClickerListener(this::onAppItemClick);
        // Brings the floating button back whenever the popup closes, because the menu listener hid
        // it when the popup opened.
        appListView.setOnDismissListener(() -> {
            wiFab.setVisibility(View.VISIBLE);
        });
        List<App> apps;
        try {
            apps = serviceMgr.getRunningAppList();
        } catch (RemoteException e) {
            Log.e(TAG, "getRunningAppFromRemote fail" + e.getMessage());
            apps = new ArrayList<>();
        }
        appListView.setData(apps);
        View contentView = appListView.getContentView();
        contentView.measure(0, 0);
        int popHeight = contentView.getMeasuredHeight();
        int xoff = appListView.getXOffAndSetAni(this, wiFab, 10);
        int yoff = 0 - wiFab.getMeasuredHeight() / 2 - popHeight / 2;
        appListView.showAsDropDown(wiFab, xoff, yoff);
    }

    /**
     * Always runs on the UI thread and turns off file, geolocation and content access before each
     * script, the same settings sequence used at every evaluateJavascript call site.
     */
    private void evaluateJs(String js) {
        runOnUiThread(() -> {
            webView.getSettings().setAllowFileAccess(false);
            webView.getSettings().setGeolocationEnabled(false);
            webView.getSettings().setAllowContentAccess(false);
            webView.evaluateJavascript(js, null);
        });
    }

    // Escapes a value placed inside a single-quoted JavaScript string literal.
    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * A true screenshot flag clears FLAG_SECURE and false sets it, so capture is blocked by
     * default once LocalAuth exists; with no LocalAuth the window flags stay as they are.
     */
    private void setScreenshotFlag() {
        LocalAuth localAuth = AhdpApplication.getInstance().getLocalAuth();
        if (localAuth == null) {
            return;
        }
        boolean screenshotFlag = localAuth.GetScreenshotFlag();
        Log.i(TAG, "screenshotFlag: " + screenshotFlag);
        try {
            if (screenshotFlag) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE);
            }
        } catch (Exception e) {
            Log.e(TAG, "set Screenshots failed : " + e);
        }
    }

    /**
     * Resets errorPageShown before retrying, so onPageFinished keeps the error view only if the
     * retried load fails again.
     */
    static void loadErrorPage(WIActivity wiActivity, String errorPageUrl) {
        if (TextUtils.isEmpty(errorPageUrl)) {
            Log.e(TAG, "errorPageUrl is null");
            return;
        }
        wiActivity.errorPageShown = false;
        wiActivity.errorPageView.startLoading(wiActivity);
        wiActivity.webView.loadUrl(errorPageUrl);
    }

    /**
     * Runs on the heartbeat Timer thread; it makes sure JavaScript is enabled and calls the page's
     * renewWebSession function to keep the server session alive during a VM connection.
     */
    static void renewWebSession2(WIActivity wiActivity) {
        if (wiActivity.webView != null) {
            wiActivity.webView.getSettings().setJavaScriptEnabled(true);
            wiActivity.webView.getSettings().setAllowFileAccess(false);
            wiActivity.webView.getSettings().setGeolocationEnabled(false);
            wiActivity.webView.getSettings().setAllowContentAccess(false);
            wiActivity.webView.getSettings().setSavePassword(false);
            Log.i(TAG, "Send heart beat request: renewWebSession()");
            wiActivity.webView.evaluateJavascript("javascript:renewWebSession();", null);
        }
    }

    /**
     * The app argument is dropped: the service is always asked to return to the session without a
     * specific app.
     */
    static void returnToSbcWithoutApp(WIActivity wiActivity, App app) {
        wiActivity.serviceMgr.returnToSbc(null);
    }

    /**
     * Posts the user's signature of a privacy version to the server and caches it locally. The
     * sign time comes from FIRST_USER: if that preference is not "false", a non-empty stored value
     * is reused as the time (otherwise the current time is used) and it is then set to "false".
     * The local record {version, sign_time, project_id, userName} is stored under server URL +
     * X-Username, the same key checkLocalUserSignPrivacy reads. Missing arguments fall back to the
     * local check.
     */
    public void postUserSignedPrivacyStatement(HashMap<String, String> v2HttpHeader, String uuid, String version) {
        if (v2HttpHeader == null || TextUtils.isEmpty(uuid) || TextUtils.isEmpty(version)) {
            Log.e(TAG, "postUserSignedPrivacyStatement parameter is null.");
            checkLocalUserSignPrivacy(wiServerUrl + userName);
            return;
        }

        try {
            String url = wiServerUrl + "/v2/access/client/user-signed-privacystatement";
            String signTime = String.valueOf(System.currentTimeMillis());
            SharedPreferences privacyShared = getSharedPreferences("MainActivityShared", Context.MODE_PRIVATE);
            String firstUser = privacyShared.getString("FIRST_USER", "");
            if (!firstUser.equals("false")) {
                signTime = firstUser.isEmpty() ? signTime : firstUser;
                privacyShared.edit().putString("FIRST_USER", "false").apply();
            }

            JSONObject signPrivacy = new JSONObject();
            signPrivacy.put("version", version);
            signPrivacy.put("sign_time", signTime);
            signPrivacy.put("uuid", uuid);

            JSONObject userSignPrivacy = new JSONObject();
            userSignPrivacy.put("user_signed_privacy_statement", signPrivacy);

            // Fire-and-forget: the server's answer is only logged, and the local record is written
            // whether or not the post succeeds.
            HttpMethod.doPostMethod(url, userSignPrivacy.toString(), v2HttpHeader, result ->
                Log.i(TAG, "user signed privacy statement post:" + result));
            JSONObject privacyJSONObj = new JSONObject();
            privacyJSONObj.put("version", version);
            privacyJSONObj.put("sign_time", signTime);
            privacyJSONObj.put("project_id", v2HttpHeader.get(X_PROJECT_ID));
            privacyJSONObj.put("userName", v2HttpHeader.get(X_USERNAME));
            privacyShared.edit().putString(wiServerUrl + v2HttpHeader.get(X_USERNAME), privacyJSONObj.toString()).apply();
            Log.i(TAG, "setV2Token end.");
        } catch (JSONException e) {
            Log.e(TAG, "JSONException error message:" + e.getMessage());
        }
    }

    /**
     * Fallback used whenever a server privacy query fails. The argument is the preference key
     * (callers pass wiServerUrl + userName). With no cached record it shows the signing dialog
     * built from the UserConfigs.ini links; with one it tells the page the statement is already
     * agreed.
     */
    public void checkLocalUserSignPrivacy(String userName) {
        if (userName.isEmpty()) {
            Log.e(TAG, "checkLocalUserSignPrivacy userName is null.");
            return;
        }
        Log.i(TAG, "checkLocalUserSignPrivacy begin.");

        SharedPreferences privacyShared = getSharedPreferences("MainActivityShared", Context.MODE_PRIVATE);
        String localSignInfo = privacyShared.getString(userName, "");
        if (localSignInfo.isEmpty()) {
            // 找不到登录用户的签署信息，弹出版本变化提示
            String privacyUrlZh = HDPSettings.Assets.getString(
                    this, "UserConfigs.ini", "ModifyPrivacyPolicyZh");
            String agreementUrlZh = HDPSettings.Assets.getString(
                    this, "UserConfigs.ini", "ModifyUserAgreementZh");
            String modifyBasePrivacy = HDPSettings.Assets.getString(
                    this, "UserConfigs.ini", "ModifyBasePrivacy");

            // The dialog is non-cancelable, so the user must press agree or disagree; agree stores
            // the ModifyBasePrivacy version under the same key, and disagree logs out of the page.
            runOnUiThread(() -> {
                LayoutInflater factory = LayoutInflater.from(this);
                View customView = factory.inflate(R.layout.activity_law_port, null);
                TextView privacyTextView = customView.findViewById(R.id.signup_txt_agreeTerms);
                initServicePolicyLayout(privacyTextView, getString(R.string.signup_agreeTerms), privacyUrlZh, agreementUrlZh);
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                Button btnAgree = customView.findViewById(R.id.btn_agree);
                Button btnDisagree = customView.findViewById(R.id.btn_cancel);
                dialog.setCancelable(false);
                dialog.setView(customView);
                AlertDialog alertDialog = dialog.create();
                btnAgree.setOnClickListener(v -> onAgreePrivacy(modifyBasePrivacy, privacyShared, userName, alertDialog, v));
                btnDisagree.setOnClickListener(v -> onDisagreePrivacy(alertDialog, v));
                alertDialog.show();
            });
        } else {
            runOnUiThread(() -> {
                webView.getSettings().setAllowFileAccess(false);
                webView.getSettings().setGeolocationEnabled(false);
                webView.getSettings().setAllowContentAccess(false);
                webView.evaluateJavascript("javascript:agreedPrivacyStatement('')", null);
            });
        }
    }

    /**
     * Nulls the field so showProgressDialog builds a new dialog next time.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Posted through uiHandler because callers include Timer and HTTP callback threads; showing is
     * skipped while the activity is finishing or destroyed, which would otherwise fail with a dead
     * window.
     */
    public void showProgressDialog() {
        uiHandler.post(() -> {
            if (progressDialog == null) {
                progressDialog = new CustomProgressDialog(WIActivity.this, true, WIActivity.this);
            }

            if (!isDestroyed() && !isFinishing()) {
                progressDialog.show();
                Log.i(TAG, "m_progressDialog.show()");
            }
        });
    }

    /**
     * Shows the signing dialog for the base privacy version; agreeing posts the signature through
     * postUserSignedPrivacyStatement. Missing header, uuid or version falls back to the local
     * check.
     */
    public void showBasePrivacySignature(HashMap<String, String> v2HttpHeader, String uuid, String version,
                                         String privacyUrl, String agreementUrl) {
        if (v2HttpHeader == null || TextUtils.isEmpty(uuid) || TextUtils.isEmpty(version)) {
            Log.e(TAG, "showBasePrivacySignature parameter is null.");
            checkLocalUserSignPrivacy(wiServerUrl + userName);
            return;
        }

        Log.i(TAG, "showBasePrivacySignature begin.");
        runOnUiThread(() -> {
            LayoutInflater factory = LayoutInflater.from(WIActivity.this);
            View customView = factory.inflate(R.layout.activity_law_port, null);
            TextView privacyTextView = customView.findViewById(R.id.signup_txt_agreeTerms);
            initServicePolicyLayout(privacyTextView, getString(R.string.signup_agreeTerms), privacyUrl, agreementUrl);
            AlertDialog.Builder dialog = new AlertDialog.Builder(WIActivity.this);
            Button btnAgree = customView.findViewById(R.id.btn_agree);
            Button btnDisagree = customView.findViewById(R.id.btn_cancel);
            dialog.setCancelable(false);
            dialog.setView(customView);
            AlertDialog alertDialog = dialog.create();
            btnAgree.setOnClickListener(v -> onAgreeBasePrivacy(v2HttpHeader, uuid, version, alertDialog, v));
            btnDisagree.setOnClickListener(v -> onDisagreeBasePrivacy(alertDialog, v));
            alertDialog.show();
        });

    }

    /**
     * Builds the error text. For a non-zero code such as 12 with a mapped message the result is
     * "<message>\r\n\r\n<Login_ErrorCode>12\r\n<Login_ErrorMessage><mapped text>\r\n"; code 0
     * gives only the message line. When SessionType reports 1 or 2, the VM name is appended.
     */
    public void displayResultCode(int resultMessage, int nResultCode) {
        Log.i(TAG, "displayResultCode begin, nResultCode=" + nResultCode);
        String retMsg = getResources().getString(resultMessage) + "\r\n";
        int msgCodeText = HandleErrorCode.getHDPErrorCodeString(nResultCode);

        String resultTxt = getResources().getString(R.string.Login_ErrorCode);
        if (nResultCode != 0) {
            retMsg = retMsg + "\r\n" + resultTxt + nResultCode + "\r\n";
            if (msgCodeText != 0) {
                String msgTxt = getResources().getString(R.string.Login_ErrorMessage);
                retMsg = retMsg + msgTxt
                        + getResources().getString(msgCodeText) + "\r\n";
            }
        }
        if ((SessionType.getSessionType() == 2)
                || (SessionType.getSessionType() == 1)) {
            final String vmName = getResources().getString(R.string.vmname);
            retMsg += "\r\n" + vmName + SessionType.getVmName();
        }
        errorHandler.showErrorDialog(retMsg);
    }

    /**
     * Second step of the privacy chain: signedPrivacyInfo is the extends-info JSON, whose
     * workspace_id, tenant_id and username become request headers for the privacy statement query.
     * A response containing "resultCode" is treated as a failure and falls back to the local
     * check; a JSON error only logs and leaves the chain stopped.
     */
    public void getNewVersionPrivacy(String signedPrivacyInfo, String accessToken) {
        if (signedPrivacyInfo.isEmpty() || accessToken.isEmpty()) {
            Log.e(TAG, "getNewVersionPrivacy user info is null or token is null.");
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(signedPrivacyInfo);
            String url = wiServerUrl + "/v2/access/client/privacystatement";
            HashMap<String, String> v2HttpHeader = new HashMap<>();
            v2HttpHeader.put(WEB_REQUEST_ACCEPT, WEB_APPLICATION_JSON);
            v2HttpHeader.put(WEB_REQUEST_CONTENTTYPE, WEB_APPLICATION_JSON);
            v2HttpHeader.put(WEB_REQUEST_ID, String.valueOf(System.currentTimeMillis()));
            v2HttpHeader.put(X_ACCESS_TOKEN, accessToken);
            v2HttpHeader.put(X_ENDPOINT, AUTH_ANDROID_APP);
            v2HttpHeader.put("X-Workspace-Id", jsonObject.getString(WORKSPACE_ID));
            v2HttpHeader.put(X_PROJECT_ID, jsonObject.getString(PROJECT_ID));
            v2HttpHeader.put(X_USERNAME, jsonObject.getString(USERNAME));

            HttpMethod.doGetMethod(url, null, v2HttpHeader, result -> {
                if (result.contains("resultCode")) {
                    // 新版本隐私条款查询失败，弹出版本变化提示
                    checkLocalUserSignPrivacy(wiServerUrl + userName);
                } else {
                    getUserSignedPrivacyStatement(v2HttpHeader, result);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "doGetMethod result string to json failed, error message:" + e.getMessage());
        }

    }

    /**
     * Like showBasePrivacySignature but with the version-change layout and the server-provided
     * links; agreeing posts the signature before telling the page.
     */
    public void showNewPrivacySignature(HashMap<String, String> v2HttpHeader, String uuid, String version,
                                        String privacyUrl, String agreementUrl) {
        if (v2HttpHeader == null || TextUtils.isEmpty(uuid) || TextUtils.isEmpty(version)) {
            Log.e(TAG, "showNewPrivacySignature parameter is null.");
            checkLocalUserSignPrivacy(wiServerUrl + userName);
            return;
        }

        Log.i(TAG, "showNewPrivacySignature begin.");
        runOnUiThread(() -> {
            LayoutInflater factory = LayoutInflater.from(WIActivity.this);
            View customView = factory.inflate(R.layout.activity_privacy_port, null);
            TextView privacyTextView = customView.findViewById(R.id.signup_privacy_agreeTerms);
            initServicePolicyLayout(privacyTextView, getString(R.string.service_change_introduction), privacyUrl, agreementUrl);
            AlertDialog.Builder dialog = new AlertDialog.Builder(WIActivity.this);
            Button btnAgree = customView.findViewById(R.id.btn_agree_login);
            Button btnDisagree = customView.findViewById(R.id.btn_cancel_login);
            dialog.setCancelable(false);
            dialog.setView(customView);
            AlertDialog alertDialog = dialog.create();
            btnAgree.setOnClickListener(v -> onAgreeNewPrivacy(v2HttpHeader, uuid, version, alertDialog, v));
            btnDisagree.setOnClickListener(v -> onDisagreeNewPrivacy(alertDialog, v));
            alertDialog.show();
        });
    }

    public boolean startLoginWebView(Bundle parseResult) {
        Log.i(TAG, "begin startLoginWebView!");

        mId = parseResult.getInt("_id", -1);
        uiStyle = parseResult.getInt("ui_style", webUiStyle);

        ignoreCertificate = parseResult.getBoolean("ignorecert");

        wiServerUrl = parseResult.getString("serverurl");
        if (TextUtils.isEmpty(wiServerUrl)) {
            Log.e(TAG, "Read ServerUrl Error!");
            return false;
        } else {
            wiServerUrl = wiServerUrl.toLowerCase(Locale.ENGLISH);
        }
        errorHandler.setWiServerUrl(wiServerUrl);

        userDomain = parseResult.getString("domain");
        if (TextUtils.isEmpty(userDomain)) {
            Log.e(TAG, "Read mUserDomain Error!");
        } else {
            Log.i(TAG, "mUserDomain: " + userDomain);
        }

        userName = parseResult.getString("username");
        if (TextUtils.isEmpty(userName)) {
            Log.e(TAG, "Read UserName Error!");
        }

        String decryptPassword = parseResult.getString("userpassword");
        if (TextUtils.isEmpty(decryptPassword)) {
            AuthUtils.setToken(null, userName);
            Log.e(TAG, "Read UserPassword Error! UserPassword is empty.");
        } else {
            String plainPassword = KmcEncrypter.decrypt(decryptPassword);
            AuthUtils.setToken(plainPassword, userName);
        }
        apnSettings = parseResult.getString("apn_settings");
        int nRememberPassword = parseResult.getInt("userrememberpassword");
        rememberPassword = nRememberPassword == 1;
        Log.i(TAG, "mIsRememberPwd: " + rememberPassword);

        HashMap<String, String> hashMap = (HashMap<String, String>) parseResult
                .getSerializable("id_local_auth_header");
        if (wiServerUrl.startsWith("https://") || wiServerUrl.startsWith("http://")) {
            webView.loadUrl(wiServerUrl, hashMap);
        } else {
            String httpUrl = "https://" + wiServerUrl;
            webView.loadUrl(httpUrl, hashMap);
        }
        Log.i(TAG, "Begin load url: " + wiServerUrl);
        // Must follow the loadUrl call so that the loading UI and its 5-second cap cover this
        // load.
        startLoginTimeout(5000);
        return true;
    }

    /**
     * Third step of the privacy chain: asks which version this device's uuid (androidId) has
     * already signed, then hands both answers to handlePrivacyInfo.
     */
    public void getUserSignedPrivacyStatement(HashMap<String, String> v2HttpHeader, String signedPrivacyInfo) {
        if (v2HttpHeader == null || signedPrivacyInfo.isEmpty()) {
            Log.i(TAG, "getUserSignedPrivacyStatement header is null or privacy info is null.");
            checkLocalUserSignPrivacy(wiServerUrl + userName);
            return;
        }

        String url = wiServerUrl + "/v2/access/client/user-signed-privacystatement?uuid=" + androidId;
        HttpMethod.doGetMethod(url, null, v2HttpHeader, response ->
                handlePrivacyInfo(signedPrivacyInfo, v2HttpHeader, response));
    }

    @Override
    public void onCustomProgressCancel() {
    }

    /**
     * Turns the agreement and privacy phrases inside the text into coloured, non-underlined links.
     * An https URL opens in an external viewer; anything else opens PolicyActivity with
     * service_term_type 0 for the agreement and 1 for privacy. Any empty input leaves plain text
     * with no links.
     */
    void initServicePolicyLayout(TextView txtView, String textView, String privacyUrl,
                                 String agreementUrl) {
        if (txtView == null || textView.isEmpty() || privacyUrl.isEmpty() || agreementUrl.isEmpty()) {
            Log.e(TAG, "initServicePolicyLayout parameter is null.");
            if (txtView != null) {
                txtView.setText(textView);
            }
            return;
        }

        SpannableString spanString = new SpannableString(textView);
        final int agreementSpanStart = indexOfSubstring(
                textView, getString(R.string.signup_agreeTerms_product_agreement));
        final int agreementSpanEnd = getSpanEnd(agreementSpanStart,
                getString(R.string.signup_agreeTerms_product_agreement), textView);
        if (agreementSpanStart != -1) {
            ClickableSpan agreementClickable = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    if (agreementUrl.contains("https://")) {
                        Uri uri = Uri.parse(agreementUrl);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } else {
                        Intent policyIntent = new Intent(WIActivity.this,
                                PolicyActivity.class);
                        policyIntent.putExtra("service_term_type", 0);
                        startActivity(policyIntent);
                    }
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    ds.setColor(getResources().getColor(R.color.COLOR_LICENSE));
                    ds.setUnderlineText(false);
                }
            };
            spanString.setSpan(agreementClickable, agreementSpanStart,
                    agreementSpanEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        final int privacySpanStart = indexOfSubstring(
                textView, getString(R.string.signup_agreeTerms_privacy_policy));
        final int privacySpanEnd = getSpanEnd(privacySpanStart,
                getString(R.string.signup_agreeTerms_privacy_policy), textView);
        if (privacySpanStart != -1) {
            ClickableSpan privacyClickable = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    if (privacyUrl.contains("https://")) {
                        Uri uri = Uri.parse(privacyUrl);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } else {
                        Intent policyIntent = new Intent(WIActivity.this,
                                PolicyActivity.class);
                        policyIntent.putExtra("service_term_type", 1);
                        startActivity(policyIntent);
                    }
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    ds.setColor(getResources().getColor(R.color.COLOR_LICENSE));
                    ds.setUnderlineText(false);
                }
            };
            spanString.setSpan(privacyClickable, privacySpanStart, privacySpanEnd,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        txtView.setText(spanString);
        // Without LinkMovementMethod the ClickableSpans would be drawn but would not react to
        // taps.
        txtView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The userName parameter is the preference key (server URL + user) and hides the field; the
     * stored JSON takes its userName from the field through this.userName. The page is told the
     * statement is agreed before the record is written.
     */
    public void onAgreePrivacy(String privacyVersion, SharedPreferences privacyShared, String userName,
                               AlertDialog alertDialog, View view) {
        runOnUiThread(() -> {
            webView.getSettings().setAllowFileAccess(false);
            webView.getSettings().setGeolocationEnabled(false);
            webView.getSettings().setAllowContentAccess(false);
            webView.evaluateJavascript("javascript:agreedPrivacyStatement('')", null);
        });

        try {
            long signTimeStamp = System.currentTimeMillis();

            JSONObject privacyInfo = new JSONObject();
            privacyInfo.put("version", privacyVersion);
            privacyInfo.put("sign_time", signTimeStamp);
            privacyInfo.put("userName", this.userName);

            privacyShared.edit().putString(userName, privacyInfo.toString()).apply();
        } catch (Exception e) {
            Log.e(TAG, "json parse fail, error message:" + e.getMessage());
        }
        alertDialog.dismiss();
    }

    /**
     * Declining logs the user out of the page through logoutWiByClient.
     */
    public void onDisagreePrivacy(AlertDialog alertDialog, View view) {
        runOnUiThread(() -> {
            webView.getSettings().setAllowFileAccess(false);
            webView.getSettings().setGeolocationEnabled(false);
            webView.getSettings().setAllowContentAccess(false);
            webView.evaluateJavascript("javascript:logoutWiByClient('')", null);
        });
        alertDialog.dismiss();
    }

    /**
     * Compares the newest server version with the one this device signed. Each JSON is cut from
     * just after its first ':' to its first '}' inclusive; e.g. {"data":{"version":"2.0","x":1}}
     * yields {"version":"2.0","x":1} and version "2.0". So the wanted object must be the value of
     * the first key and contain no nested object. Content is a comma list of privacy and agreement
     * paths; a single entry throws at get(1), and the outer catch then only logs.
     */
    public void handlePrivacyInfo(String newPrivacyInfo, HashMap v2HttpHeader, String preSignedInfo) {
        if (preSignedInfo.contains("resultCode")) {
            // 查询已签署的版本隐私条款查询失败，弹出版本变化提示
            checkLocalUserSignPrivacy(wiServerUrl + userName);
            return;
        }

        try {
            String privacyUrlZh = HDPSettings.Assets.getString(
                    this, "UserConfigs.ini", "ModifyPrivacyPolicyZh");
            String agreementUrlZh = HDPSettings.Assets.getString(
                    this, "UserConfigs.ini", "ModifyUserAgreementZh");
            String modifyBasePrivacy = HDPSettings.Assets.getString(
                    this, "UserConfigs.ini", "ModifyBasePrivacy");
            String privacyVersionSigned = "";
            String privacyVersionNew = "";
            List<String> infoList = null;

            if (preSignedInfo.contains("version")) {
                int indexOfStart = preSignedInfo.indexOf(':') + 1;
                int indexOfEnd = preSignedInfo.indexOf("}") + 1;
                String privacyInfo = preSignedInfo.substring(indexOfStart, indexOfEnd);
                JSONObject jsonObject = new JSONObject(privacyInfo);
                privacyVersionSigned = jsonObject.getString("version");
            }

            if (newPrivacyInfo.contains("version")) {
                int indexOfStart = newPrivacyInfo.indexOf(':') + 1;
                int indexOfEnd = newPrivacyInfo.indexOf("}") + 1;
                String newPrivacyStr = newPrivacyInfo.substring(indexOfStart, indexOfEnd);
                JSONObject jsonObject = new JSONObject(newPrivacyStr);
                privacyVersionNew = jsonObject.getString("version");
                String content = jsonObject.getString("content");

                if (!content.isEmpty()) {
                    infoList = Arrays.asList(content.split(","));
                }
            }

            Log.i(TAG, "privacyInfo version:"
                    + privacyVersionSigned
                    + ", newVersion:"
                    + privacyVersionNew);

            SharedPreferences privacyShared = getSharedPreferences("MainActivityShared", Context.MODE_PRIVATE);
            String firstUser = privacyShared.getString("FIRST_USER", "");

            // Nothing signed and the server version equals the configured base: a first-time user
            // (FIRST_USER not "false") is signed silently; everyone else sees the base dialog.
            if (privacyVersionSigned.isEmpty() && privacyVersionNew.equals(modifyBasePrivacy)) {
                // 新版本隐私条款和基准版本一致
                Log.i(TAG, "no sign privacy or is first user.");
                if (!firstUser.equals("false")) {
                    runOnUiThread(() -> {
                        webView.getSettings().setAllowFileAccess(false);
                        webView.getSettings().setGeolocationEnabled(false);
                        webView.getSettings().setAllowContentAccess(false);
                        webView.evaluateJavascript("javascript:agreedPrivacyStatement('')", null);
                    });
                    postUserSignedPrivacyStatement(v2HttpHeader, androidId, modifyBasePrivacy);
                } else {
                    // 找不到登录用户的签署信息，弹出版本变化提示
                    showBasePrivacySignature(v2HttpHeader, androidId, modifyBasePrivacy, privacyUrlZh, agreementUrlZh);
                }
            } else if (!privacyVersionNew.isEmpty() && !privacyVersionNew.equals(modifyBasePrivacy)) {
                // 新版本隐私条款和基准版本不一致
                Log.i(TAG, "have new version privacy.");
                if (!firstUser.equals("false")) {
                    privacyShared.edit().putString("FIRST_USER", "false").apply();
                }
                if (infoList != null) {
                    // 找不到登录用户的签署信息，弹出版本变化提示
                    showNewPrivacySignature(v2HttpHeader, androidId, privacyVersionNew,
                            wiServerUrl + infoList.get(0),
                            wiServerUrl + infoList.get(1));
                } else {
                    // 找不到登录用户的签署信息，弹出版本变化提示
                    showBasePrivacySignature(v2HttpHeader, androidId, modifyBasePrivacy, privacyUrlZh, agreementUrlZh);
                }
            } else {
                Log.i(TAG, "have sign privacy, login.");
                // 已获取到用户的签署信息，登录wi
                runOnUiThread(() -> {
                    webView.getSettings().setAllowFileAccess(false);
                    webView.getSettings().setGeolocationEnabled(false);
                    webView.getSettings().setAllowContentAccess(false);
                    webView.evaluateJavascript("javascript:agreedPrivacyStatement('')", null);
                });
            }

        } catch (Exception e) {
            Log.e(TAG, "parsing jsonObject fail, error message:" + e.getMessage());
        }
    }

    /**
     * The positive button of the certificate warning: applies any pending account, lets the SSL
     * request continue, stops the 30-second timer and restarts the loading UI that
     * onReceivedSslError cancelled.
     */
    public void onProceedSsl(SslErrorHandler handler, View view) {
        applyLoginInfo();
        handler.proceed();
        if (certWarningTimer != null) {
            certWarningTimer.cancel();
            certWarningTimer.purge();
            certWarningTimer = null;
        }
        startLoginTimeout(5000);
    }

    /**
     * Handles the return from the session window (request code 100). A VM sid means the user
     * picked another VM, so the token is renewed and loginVmInVmList runs, with an early return.
     * Otherwise accessMode 1002 closes the activity, and servers at 22.11.0 or later only stop the
     * heartbeat, while older servers load a logout page.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult, requestCode=" + requestCode + ", resultCode=" + resultCode);
        vmLogined = false;
        Log.i(TAG, "mIsVmLogined: false");
        if (requestCode == 100) {
            Log.i(TAG, "R.layout.activity_session, resultCode=" + resultCode);
            if (uiHandler == null) {
                uiHandler = new UiHandler(this);
            }
            String vmSid = "";
            if (data != null) {
                vmSid = data.getStringExtra("vm_sid");
                String tokenId4b = data.getStringExtra("token_id");
                if (!TextUtils.isEmpty(tokenId4b)) {
                    tokenId = tokenId4b;
                }
                vmErrorCode = data.getIntExtra("vm_error_code", 0);
            }
            boolean showShareVm = false;
            Log.i(TAG, "Exit the vm, mAccessMode: " + accessMode);
            // RESULT_OK, 203 or accessMode 1002 end the VM; the 35 ms delay defers terminateVm
            // until after this callback. A 201 outside mode 1002 keeps the session alive in the
            // background and shows the return buttons; 202 only shows a toast.
            if (((resultCode == RESULT_OK) || (accessMode == 1002))
                    || (resultCode == 203)) {
                uiHandler.postDelayed(() -> serviceMgr.terminateVm(), 35);
                hideBackToVmButton();
            } else if ((resultCode == 201) && (accessMode != 1002)) {
                showShareVm = true;
                showBackToVmButton();
                showFloatButton();
            } else if (resultCode == 202) {
                errorHandler.showErrorMessageToast(getString(R.string.no_active_app_confirm_exit));
            }
            serviceMgr.setBackToSbc(showShareVm);

            if (!TextUtils.isEmpty(vmSid)) {
                Log.i(TAG, "Start update token.");
                try {
                    JSONObject params = new JSONObject();
                    params.put("oldTokenId", KmcEncrypter.decrypt(tokenId));
                    String finalVmSid = vmSid;
                    WIInterface.updateToken(wiServerUrl, params.toString(), result -> {
                        if (!TextUtils.isEmpty(result)) {
                            Log.i(TAG, "Update token success! ");
                            tokenId = KmcEncrypter.encrypt(result);
                        }
                        // Runs whether or not the renewal returned a token, so the VM login goes
                        // on with the old token when the update fails.
                        evaluateJs("javascript:loginVmInVmList('" + finalVmSid + "')");
                    });
                } catch (JSONException e) {
                    Log.w(TAG, "Update token exception: " + e.getMessage());
                    evaluateJs("javascript:loginVmInVmList('" + vmSid + "')");
                }
                return;
            }

            if (accessMode == 1002) {
                // releaseActivity only calls finish(), so the logout logic below still runs in
                // this case.
                releaseActivity(RESULT_OK);
            }

            boolean needShowLogout = true;
            Log.i(TAG, "Deal after exit vm, wiVersion: " + wiVersion);
            int result = VersionUtils.compareVersion(wiVersion, "22.11.0");
            if (result >= 0) {
                needShowLogout = false;
            }

            if (!needShowLogout) {
                stopHeartBeat();
            } else if (!TextUtils.isEmpty(wiServerUrl)) {
                int iwVersion = 0;
                Log.i(TAG, "Begin logout WI. current wiVersion:" + wiVersion);
                try {
                    iwVersion = VersionUtils.compareVersion(wiVersion, "21.12.30");
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
                Log.i(TAG, "Begin logout WI. current wiVersionFlag:" + iwVersion);
                // Servers at 21.12.30 or later use the route "/#/logout"; older ones use
                // "/pages/logout.do". A failing version compare leaves 0, which picks the newer
                // route.
                String logoutUrl = iwVersion >= 0 ? wiServerUrl + "/#/logout"
                        : wiServerUrl + "/pages/logout.do";

                webView.loadUrl(logoutUrl);
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Web style asks for confirmation, and a dialog that is already showing blocks a second one.
     * Native style needs two presses within 2000 ms and then closes every activity after removing
     * the keyboard listener. Old-style servers switch uiStyle to web here for good.
     */
    @Override
    public void onBackPressed() {
        // The back key is ignored on low-end devices
        if (ClientTypeUtil.GetInstance().IsLowEndDevice()) {
            return;
        }

        Log.i(TAG, "onBackPressed");
        if (CommonUtils.isUsingOldStyle(wiVersion)) {
            uiStyle = webUiStyle;
        }
        if (uiStyle == webUiStyle) {
            if (alertDialog != null && alertDialog.isShowing()) {
                return;
            }

            CustomAlertDialog.DefaultDialog dialog = new CustomAlertDialog.DefaultDialog(this);
            dialog.setMessage(getString(R.string.confirm_exit_localwi));
            dialog.setPositiveButton(getString(R.string.hdp_commons_ok), v -> {
                Log.i(TAG, "Normal disconnect vm.");
                releaseActivity(RESULT_OK);
            });
            dialog.setNegativeButton(getString(R.string.hdp_commons_cancel), null);
            alertDialog = dialog.create();
            alertDialog.show();
        } else {
            if (mBackPressedOnce) {
                if (!ClientTypeUtil.GetInstance().IsLowEndDevice()) {
                    View view = getWindow().getDecorView();
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
                }
                releaseActivity(RESULT_OK);
                AhdpApplication.getInstance().finishAllActivities();
            } else {
                Toast.makeText(this, R.string.second_exit, Toast.LENGTH_SHORT).show();
                mBackPressedOnce = true;
                uiHandler.postDelayed(() -> mBackPressedOnce = false, 2000);
            }
        }
    }

    /**
     * Answers the page's request for a named JavaScript function by building the call with native
     * values, e.g. setAgent('<app version>','android','','<user>','<language>','<domain>'). Names
     * it does not know are logged and ignored. The script only runs when url equals
     * CustomWebView.jsCallbackId.
     */
    @Override
    public void onCallJsFunc(String funcName, String url) {
        String js;
        String domain = "";
        if (funcName.equals("setAgent")) {
            final Locale locale = LocaleHelper.getSystemLocale();
            String language = locale.getLanguage();
            String country = locale.getCountry();
            if (userDomain != null && userDomain.length() > 0) {
                domain = userDomain;
            }
            Log.i(TAG, "country: " + country + " language: " + language
                    + " domain: " + domain);
            js = "javascript:" + funcName + "('"
                    + VersionUtils.getAppVersionName(this) + "','"
                    + "android" + "','" + "" + "','"
                    + escapeJsString(userName) + "','"
                    + language + "','" + escapeJsString(domain) + "')";
        } else if (funcName.equals("setDeviceBinding")) {
            String sn = NetInfoUtils.getDeviceBindingIdentifier(this);
            if (sn == null) {
                Log.w(TAG, "get identifier is null");
                sn = "";
            }
            js = "javascript:" + funcName + "('"
                    + "android" + "','"
                    + sn + "')";
        } else if (funcName.equals("autodologin")) {
            // Lets autodologin run only once per applyLoginInfo cycle; later requests only clear
            // the loading UI so the page's own login form stays usable.
            if (1 == callWiAutoLoginOnce) {
                hideStartPage();
                dismissProgressDialog();
                return;
            }

            char[] password = AuthUtils.getToken(userName);
            if (userName == null || password == null) {
                hideStartPage();
                dismissProgressDialog();
                return;
            } else {
                js = "javascript:" + funcName + "('" + escapeJsString(userName) + "','"
                        + escapeJsString(new String(password))
                        + "','" + ""
                        + "','" + "android" + "','" + WIInterface.customFlag + "')";
                // The char array from AuthUtils is wiped right after it is copied into the script.
                // The counter is raised before the jsCallbackId check, so a call with a different
                // url still uses up the attempt.
                AuthUtils.clearPasswd(password);
                callWiAutoLoginOnce++;
            }
        } else if (funcName.equals("setCustomFlag")) {
            js = "javascript:" + funcName + "('"
                    + "android" + "','"
                    + WIInterface.customFlag + "')";
        } else if (funcName.equals("setClientMsg")) {
            String localIpAddress = NetInfoUtils.getLocalIpAddressFromSocket(this, url);
            js = "javascript:" + funcName + "('accessclient_android"
                    + "','" + localIpAddress + "')";
        } else if (funcName.equals("setClientInfo")) {
            // Sends the device's ANDROID_ID inside a JavaScript object literal as device_id.
            @SuppressLint("HardwareIds") String androidId = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            js = "javascript:" + funcName + "(" + "{'device_id':'"
                    + androidId + "'}" + ")";
        } else {
            Log.w(TAG, "Unhandle callFunc: " + funcName);
            return;
        }
        if (url.equals(CustomWebView.jsCallbackId)) {
            Log.i(TAG, "callFunc=" + funcName + ", url=" + url + ", Constants.customFlag="
                    + WIInterface.customFlag + ", callWiAutoLoginOnce=" + callWiAutoLoginOnce);
            evaluateJs(js);
        }
    }

    /**
     * Recomputes the start page margins for the new visible size before the superclass handles the
     * change; the orientation field only tracks the last value seen.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        if (mIsStartpageEnabled) {
            int ori = getResources().getConfiguration().orientation;
            visibleWidth = CommonUtils.getVisibleWidth(WIActivity.this);
            visibleHeight = CommonUtils.getVisibleHeight(WIActivity.this);
            startPageShow.setMargins(visibleWidth, visibleHeight, ori);
        }

        super.onConfigurationChanged(newConfig);
        if (mLastOrientaion != newConfig.orientation) {
            mLastOrientaion = newConfig.orientation;
        }
    }

    /**
     * Builds the activity in an order its steps depend on. The window feature is requested before
     * setContentView, as Android requires. KmcEncrypter is initialised before startLoginWebView
     * decrypts the password, and uiHandler exists before startLoginTimeout posts
     * showProgressDialog to it. The user agent is set before the first loadUrl.
     */
    @SuppressLint({"SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wi);
        setScreenshotFlag();
        AhdpApplication.getInstance().addActivity(this);

        startPageShow = findViewById(R.id.startPageShow);
        final int ori = getResources().getConfiguration().orientation;
        visibleWidth = CommonUtils.getVisibleWidth(WIActivity.this);
        visibleHeight = CommonUtils.getVisibleHeight(WIActivity.this);
        startPageShow.setMargins(visibleWidth, visibleHeight, ori);
        mIsStartpageEnabled = true;
        startPageShow.setVisibility(View.VISIBLE);

        // The service manager calls back into this activity (onStartVmWindow, onVmStateChanged),
        // so the callback is set before init.
        serviceMgr = new HwHdpServiceMgr(this);
        serviceMgr.setCallBack(this);
        serviceMgr.init();

        errorHandler = new HandleErrorCode(this, null);
        try {
            KmcEncrypter.initEncrypter(getApplicationContext().getFilesDir().getCanonicalPath());
        } catch (IOException e) {
            Log.i(TAG, "onCreate failed: " + e.getMessage());
        }

        uiHandler = new UiHandler(this);
        errorPageShown = false;
        errorPageView = findViewById(R.id.wi_error_page);
        errorPageView.setPageListener(new WIActivity$1(this));
        mSbcBackBtn = findViewById(R.id.backtosbc_btn);
        mSbcBackBtn.setVisibility(View.GONE);
        // The back-to-session button can be dragged in web style: each move shifts it by the raw
        // pointer change since the last event. Every release, including one that ends a drag, asks
        // the service to return to the session. Native style ignores moves.
        mSbcBackBtn.setOnTouchListener(new View.OnTouchListener() {
            private int x;
            private int y;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        x = (int) event.getRawX();
                        y = (int) event.getRawY();
                        mSbcBackBtn.setBackgroundColor(Color.BLUE);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (uiStyle == nativeUiStyle) {
                            return true;
                        }

                        int nowX = (int) event.getRawX();
                        int nowY = (int) event.getRawY();
                        int movedX = nowX - x;
                        int movedY = nowY - y;
                        x = nowX;
                        y = nowY;
                        mSbcBackBtn.setX(mSbcBackBtn.getX() + movedX);
                        mSbcBackBtn.setY(mSbcBackBtn.getY() + movedY);
                        break;
                    case MotionEvent.ACTION_UP:
                        if (uiStyle == nativeUiStyle) {
                            if (accessMode == 1002) {
                                mSbcBackBtn.setVisibility(View.GONE);
                            } else {
                                mSbcBackBtn.setVisibility(View.VISIBLE);
                            }
                        } else {
                            showBackToVmButton();
                        }
                        mSbcBackBtn.setBackgroundColor(Color.parseColor("#2095f5"));
                        returnToSbcWithoutApp(WIActivity.this, null);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        wiFab = findViewById(R.id.fab_wi);
        wiFab.setVisibility(View.GONE);
        wiFab.setType(0);
        // Tapping the floating button swaps it for the running-app popup; the popup's dismiss
        // listener brings the button back.
        wiFab.setMenuListener(menuIndex -> {
            showAppList();
            wiFab.clearAnimation();
            wiFab.setVisibility(View.GONE);
        });

        // webView
        Log.i(TAG, "begin init webview!");
        webView = findViewById(R.id.web_view);
        DisplayUtil.setViewDefaultFocusHighlight(webView);
        webView.setListener(this);
        Intent startIntent = getIntent();
        if (null == startIntent) {
            Log.w(TAG, "get intent null");
        } else {
            try {
                Bundle parseResult = startIntent.getExtras();
                wiVersion = startIntent.getStringExtra("wiVersion");
                Log.i(TAG, "---wiVersion:" + wiVersion);
                setUserAgent(wiVersion);
                webView.clientVersion = wiVersion;

                // A data URI means the activity was opened from a browser link: the link is kept
                // for onResume, which passes it to onLoadHWCLOUD, and no server login is started.
                // A VM disconnect later ends the process in that mode.
                Uri uri = startIntent.getData();
                mOpenedFromBrowser = false;
                if (uri != null) {
                    mUrlFromBrowser = startIntent.getDataString();
                    mOpenedFromBrowser = true;
                } else {
                    if (!startLoginWebView(parseResult)) {
                        Log.i(TAG, "Start login webview failed!");
                        releaseActivity(RESULT_CANCELED);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception:" + e.getMessage());
            }
            // Usually 0 before the first layout pass; the global layout listener then records the
            // real size without treating it as a resize.
            lastWebViewWidth = webView.getWidth();
            lastWebViewHeight = webView.getHeight();
        }
        // Only an actual change of web view size, such as rotation, tells the native-style
        // floating button to reposition itself through onLayoutChange.
        webView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (lastWebViewWidth == 0 || lastWebViewHeight == 0) {
                lastWebViewWidth = webView.getWidth();
                lastWebViewHeight = webView.getHeight();
                return;
            }

            if (lastWebViewWidth != webView.getWidth() || lastWebViewHeight != webView.getHeight()) {
                lastWebViewWidth = webView.getWidth();
                lastWebViewHeight = webView.getHeight();
                if (uiStyle == nativeUiStyle) {
                    if (wiFab == null) {
                        return;
                    }
                    Log.i(TAG, "float btn windows resize");
                    wiFab.onLayoutChange();
                }
            }
        });

        // 键盘监听
        if (!ClientTypeUtil.GetInstance().IsLowEndDevice()) {
            View rootView = getWindow().getDecorView();
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
        }
    }

    /**
     * Plain Handler on the looper of the creating thread, the main thread in onCreate; it is only
     * used for post and postDelayed, so handleMessage ignores all messages.
     */
    static class UiHandler extends Handler {
        UiHandler(WIActivity context) {
            WeakReference<WIActivity> weak = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
        }
    }

    /**
     * Clears WebView's remembered SSL and client-certificate decisions, so a certificate accepted
     * through proceed is asked about again next time; the service and heartbeat are also released
     * here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "WIActivity onDestroy");
        if ((appListView != null) && appListView.isShowing()) {
            appListView.dismiss();
        }
        webView.clearSslPreferences();
        WebView.clearClientCertPreferences(null);
        if (serviceMgr != null) {
            serviceMgr.release();
        }
        dismissProgressDialog();
        stopHeartBeat();
    }

    /**
     * Downloads are not handled in the web view; the URL goes to whatever app handles ACTION_VIEW.
     */
    @Override
    public void onDownloadStart(String url, String userAgent,
                                String contentDisposition, String mimetype,
                                long contentLength) {
        Log.i(TAG, "onDownloadStart, url=" + url);
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Adds the current server URL as a wiUrl parameter and asks the service to connect; it is used
     * for browser-launched links (see onResume).
     */
    @Override
    public void onLoadHWCLOUD(String b4hwcloud) {
        Log.i(TAG, "onLoadHWCLOUD begin. ");
        String b4hw = b4hwcloud + "&wiUrl=" + wiServerUrl;
        serviceMgr.hdpConnect(wiServerUrl, b4hw);
    }

    /**
     * Stores the new Intent so the getIntent call in onResume reads the extras of the latest
     * launch.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Stops the error page spinner and applies the result of errorPageShown, then applies any
     * pending account. Web style hides the loading UI here; native style leaves it up until
     * loadMainPageFinished or the login timeout.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        errorPageView.stopLoading();
        errorPageView.setVisibility(errorPageShown ? View.VISIBLE : View.GONE);
        applyLoginInfo();
        if (uiStyle != nativeUiStyle) {
            hideStartPage();
            dismissProgressDialog();
        }
        if (uiStyle == nativeUiStyle) {
            Log.i(TAG, "current page is main page");
            currentPageType = CURRENT_PAGE_TYPE_MAIN_PAGE;
        }
    }

    /**
     * A visible app list is closed on pause together with the return buttons, so neither stays on
     * screen after the user comes back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        if ((appListView != null) && appListView.isShowing()) {
            appListView.dismiss();
            hideBackToVmButton();
        }
    }

    /**
     * Only the five listed codes switch on the error page, which appears at the next
     * onPageFinished; every error dismisses the progress dialog.
     */
    @Override
    public void onReceivedError(int errorCode, String Description, String url) {
        Log.e(TAG, "onReceivedError , errorCode=" + errorCode
                + ", Description: " + Description);
        dismissProgressDialog();
        List<Integer> errorCodelist = new ArrayList<>();
        errorCodelist.add(-1);
        errorCodelist.add(-2);
        errorCodelist.add(-8);
        errorCodelist.add(-6);
        errorCodelist.add(-11);
        if (errorCodelist.contains(errorCode)) {
            errorUrl = url;
            errorPageShown = true;
        }
    }

    /**
     * Only native style, only 404 or 400, and only for URLs containing ".html" show the error
     * page; other HTTP errors are just logged.
     */
    @Override
    public void onReceivedHttpError(int statusCode, String url) {
        Log.e(TAG, "onReceivedHttpError:" + statusCode);
        if (uiStyle == nativeUiStyle && (statusCode == 404 || statusCode == 400)) {
            if (!TextUtils.isEmpty(url) && url.contains(NEW_UCD_PAGE_SUFFIX)) {
                errorPageShown = true;
                errorUrl = url;
            }
        }
    }

    /**
     * Decides how a certificate error is handled. Ignoring certificates with strict SSL off
     * proceeds without asking. A finishing activity cancels. An open warning or loginUtil's
     * pending warning leaves this request waiting without an answer. Strict SSL offers only OK,
     * which cancels; otherwise Yes proceeds and No cancels. Cancelling opens the server editor
     * unless a reload started by reStartWiActivity is in progress.
     */
    @Override
    public void onReceivedSslError(SslErrorHandler handler, SslError error) {
        Log.i(TAG, "onReceivedSslError, error: " + error.toString());
        int userSetting = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_ENABLE_SSL);
        boolean enableSslSetting = userSetting == 1;

        if (ignoreCertificate && !enableSslSetting) {
            handler.proceed();
            return;
        }

        if (isFinishing() || isDestroyed()) {
            cancelSslError(handler);
            return;
        }

        if ((alertDialog != null) && alertDialog.isShowing()) {
            Log.i(TAG, "Warning dialog is already displayed! waiting...");
            return;
        }

        if ((loginUtil != null) && loginUtil.m_certWarningPending) {
            Log.i(TAG, "Warning dialog is already displayed! waiting...");
            return;
        }

        CustomAlertDialog.DefaultDialog dialog = new CustomAlertDialog.DefaultDialog(this);
        dialog.setTitle(getString(R.string.hdp_commons_warning));
        if (enableSslSetting) {
            dialog.setMessage(getString(R.string.loginwi_certificate_warning2));
            dialog.setNegativeButton(getString(R.string.hdp_commons_ok), v -> {
                cancelSslError(handler);
                if (!needReloadLogin) {
                    startEditServerActivity(mId);
                }
            });
        } else {
            dialog.setMessage(getString(R.string.loginwi_certificate_warning));
            dialog.setPositiveButton(getString(R.string.hdp_commons_yes), v -> onProceedSsl(handler, v));
            dialog.setNegativeButton(getString(R.string.hdp_commons_no), v -> {
                cancelSslError(handler);
                if (!needReloadLogin) {
                    startEditServerActivity(mId);
                }
                needReloadLogin = false;
            });
        }

        // The login timeout is stopped so it cannot hide the loading UI while the user is
        // deciding.
        if (loadTimer != null) {
            loadTimer.cancel();
            loadTimer.purge();
            loadTimer = null;
        }
        if (certWarningTimer == null) {
            certWarningTimer = new Timer();
        }

        startPageShow.setVisibility(View.VISIBLE);
        showProgressDialog();
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                cancelSslError(handler);
                if (!needReloadLogin) {
                    startEditServerActivity(mId);
                }
                needReloadLogin = false;
            }
        };
        // After 30000 ms without an answer the request is cancelled as if No was pressed; the task
        // clears the timer in cancelSslError, so the repeat period never fires.
        certWarningTimer.schedule(tt, 30000, 30000);
        alertDialog = dialog.create();
        alertDialog.show();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i(TAG, "onRestart");
    }

    /**
     * A browser link is consumed once. When loginUtil marks a first entry that is not the "cs"
     * client type, the page is reloaded for its current account, once, since m_enter_first is then
     * cleared. The heartbeat stops on every resume.
     */
    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();

        if (mUrlFromBrowser != null) {
            Log.i(TAG, "mUrlFromBrowser: " + mUrlFromBrowser);
            onLoadHWCLOUD(mUrlFromBrowser);
            mUrlFromBrowser = null;
        }

        if (loginUtil != null) {
            boolean syncLogin = "cs".equals(loginUtil.m_ClientAcType);
            if (!syncLogin && loginUtil.m_enter_first) {
                UserLoginInfo loginInfo = loginUtil.m_currentLoginInfo;

                Log.i(TAG, "begin reStartLoginWebView!");
                if (loginInfo != null) {
                    // An ignoreCert of -1 means the account has no own choice, so the global
                    // ignore-certificate setting decides.
                    if (loginInfo.ignoreCert != -1) {
                        ignoreCertificate = (loginInfo.ignoreCert == 1);
                    } else {
                        int setting = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_IGNORE_CERTIFICATE);
                        ignoreCertificate = (setting == 1);
                    }

                    // When certificates are ignored no SSL dialog will call onProceedSsl, so the
                    // pending account is applied here instead.
                    if (ignoreCertificate) {
                        applyLoginInfo();
                    }

                    setScreenshotFlag();

                    String serverUrl = loginInfo.serverUrl;
                    if (!TextUtils.isEmpty(serverUrl)) {
                        String newUrl = serverUrl.toLowerCase(Locale.ENGLISH);
                        Intent startIntent = getIntent();
                        if (null == startIntent) {
                            Log.w(TAG, "get intent null");
                        } else {
                            Bundle parseResult = startIntent.getExtras();
                            wiVersion = parseResult.getString("wiVersion");
                            Log.i(TAG, "---wiVersion:" + wiVersion);
                            setUserAgent(wiVersion);
                            webView.clientVersion = wiVersion;

                            HashMap<String, String> authTokens = loginUtil.m_local_auth_header;
                            if (newUrl.startsWith("https://") || newUrl.startsWith("http://")) {
                                webView.loadUrl(newUrl, authTokens);
                            } else {
                                webView.loadUrl("https://" + newUrl, authTokens);
                            }
                            Log.i(TAG, "Begin load url: " + newUrl);
                            startLoginTimeout(5000);
                        }
                    } else {
                        Log.e(TAG, "Read ServerUrl Error!");
                    }
                }
                loginUtil.m_enter_first = false;
            }
        }

        // The APN set for the account is switched back in only after onStop restored the default
        // APN (defaultApnRestored).
        ApnManager apnManager = new ApnManager(this);
        if (ApnManager.defaultApnRestored) {
            apnManager.switchApn(apnSettings);
        }
        stopHeartBeat();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onStart mVmErrorCode: " + vmErrorCode);
        // Shows the code returned by the session window once when the activity becomes visible,
        // then resets it to 0 so it does not show again.
        if (vmErrorCode != 0) {
            errorHandler.showErrorWithDetails(vmErrorCode, "", 50);
            vmErrorCode = 0;
        }

    }

    /**
     * Called by the service when a VM is ready; it passes the encrypted token, server URL,
     * uiStyle, record id and user to VmWindowActivity. The access mode is read first, because
     * onActivityResult later branches on it.
     */
    @Override
    public void onStartVmWindow() {
        Log.i(TAG, "onVmReady begin...");
        accessMode = serviceMgr.cloudLoginMode;
        Intent startSession = new Intent(this, VmWindowActivity.class);
        startSession.putExtra("token_id", tokenId);
        startSession.putExtra("server_url", wiServerUrl);
        Bundle bundle = new Bundle();
        bundle.putInt("ui_style", uiStyle);
        bundle.putInt("_id", mId);
        bundle.putString("username", userName);
        startSession.putExtras(bundle);
        if (serviceMgr.startVmWindow(startSession, this)) {
            vmLogined = true;
            Log.i(TAG, "mIsVmLogined: true");
        }
    }

    /**
     * The default APN is put back when LifeCircleUtils.isAppOnForeground returns true at stop;
     * onResume then switches back to the account's APN.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onStop");
        boolean ret = LifeCircleUtils.isAppOnForeground();
        Log.i(TAG, "isAndroidHome: " + ret);
        if (ret) {
            new ApnManager(this).restoreDefaultApn();
        }
    }

    @Override
    public void onVmStateChanged(int vmState, int vmArg, int vmArgVal) {
        // The service calls this from its own thread, so the handling is moved to the UI thread
        // before any view or web view is touched.
        runOnUiThread(() -> runStateChangedOnUi(vmState, vmArg, vmArgVal));
    }

    /**
     * Maps service states to UI reactions; the numbers are the service's VM state codes. The logs
     * name 3 as VM_CONNECTED, 6 as VM_DISCONNECTED and 12 as VM_ERROR_ST. Most states tell the
     * page through vmLoginCallBack and hide the return buttons.
     */
    private void runStateChangedOnUi(int vmState, int vmArg, int vmArgVal) {
        Log.i(TAG, "runStateChangedOnUi vmState: " + vmState + " vmArg: " + vmArg + " vmArgVal: "
                + vmArgVal);
        boolean supportHeartBeat = false;
        int result = 0;
        switch (vmState) {
            case 2:
                hideBackToVmButton();
                runOnUiThread(() -> {
                    webView.getSettings().setAllowFileAccess(false);
                    webView.getSettings().setGeolocationEnabled(false);
                    webView.getSettings().setAllowContentAccess(false);
                    webView.evaluateJavascript("javascript:vmLoginCallBack('')", null);
                });
                break;
            case 3:
                Log.i(TAG, "VM_CONNECTED, set mVmDisconnected to false");
                runOnUiThread(() -> {
                    webView.getSettings().setAllowFileAccess(false);
                    webView.getSettings().setGeolocationEnabled(false);
                    webView.getSettings().setAllowContentAccess(false);
                    webView.evaluateJavascript("javascript:vmLoginCallBack('0')", null);
                });
                hideBackToVmButton();
                // Native style on servers at 22.11.0 or later starts a heartbeat that renews the
                // web session first after 5000 ms and then every 180000 ms; any earlier heartbeat
                // is stopped first so only one runs.
                if (uiStyle == nativeUiStyle) {
                    result = VersionUtils.compareVersion(wiVersion, "22.11.0");
                    if (result >= 0) {
                        supportHeartBeat = true;
                    }

                    if (!supportHeartBeat) {
                        Log.w(TAG, "Not need renew session. wiVersion: " + wiVersion);
                    } else {
                        Log.i(TAG, "Need renew session. wiVersion: " + wiVersion);
                        stopHeartBeat();
                        heartBeatTimer = new Timer();
                        heartBeatTimer.schedule(new TimerTask() {
                            public void run() {
                                renewWebSession2(WIActivity.this);
                            }
                        }, 5000, 180000);
                    }
                }
                break;
            case 4:
                Log.i(TAG, "mReconnectingPro: " + reconnectingPro + " misShowBackToVmBtn: "
                        + needShowBackToVmButton);

                // The return buttons come back only if a reconnect (state 7 with vmArg -7 or -2)
                // came before this state and needShowBackToVmButton is set; either way the
                // reconnect flag is then cleared.
                if (reconnectingPro) {
                    if (needShowBackToVmButton) {
                        showBackToVmButton();
                        showFloatButton();
                        needShowBackToVmButton = false;
                    }
                    reconnectingPro = false;
                }
                break;
            case 5:
                hideBackToVmButton();
                break;
            case 6:
                Log.i(TAG, "VM_DISCONNECTED, set mVmDisconnected to true, isOpenFromBrowser: "
                        + mOpenedFromBrowser);
                hideBackToVmButton();
                // When started from a browser link there is no login page to go back to, so a
                // disconnect ends the whole process.
                if (mOpenedFromBrowser) {
                    Log.i(TAG, "exit client(wi) for opened form browser");
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                break;
            case 7:
                if (vmArg != -7 && vmArg != -2) {
                    reconnectingPro = false;
                    break;
                }
                Log.i(TAG, "set mReconnectingPro to true");
                reconnectingPro = true;
                break;
            case 10:
                hideBackToVmButton();
                // 0 is webUiStyle: web style shows a native error dialog, while native style
                // reports the code to the page.
                if (uiStyle == 0) {
                    displayResultCode(R.string.Connect_ErrorCode_6033, 0);
                } else {
                    runOnUiThread(() -> {
                        webView.getSettings().setAllowFileAccess(false);
                        webView.getSettings().setGeolocationEnabled(false);
                        webView.getSettings().setAllowContentAccess(false);
                        webView.evaluateJavascript("javascript:vmLoginCallBack('6033')", null);
                    });
                }
                break;
            case 11:
                if (uiStyle == 0) {
                    displayResultCode(R.string.Connect_ConnectVmError, vmArg);
                } else {
                    evaluateJs("javascript:vmLoginCallBack('" + vmArg + "')");
                }
                hideBackToVmButton();
                break;
            case 12:
                Log.i(TAG, "receive error: VM_ERROR_ST");
                evaluateJs("javascript:vmLoginCallBack('" + vmArg + "')");
                hideBackToVmButton();
                break;
            default:
                break;
        }
    }

    /**
     * The argument is JSON such as {"serverId":"3"}; "-1" is ignored. needReloadLogin is set
     * before the record is checked, so a missing record still leaves the reload flag set. After a
     * version check the stored account either logs in through loginUtil (native UI with a "bs"
     * client type) or is handed to UserLoginActivity, and this activity finishes.
     */
    @Override
    public void reStartWiActivity(String url) {
        Log.i(TAG, "Begin restart wiActivity, serverId: " + url);
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (loginUtil == null) {
            loginUtil = new LoginUtil(this);
        }

        try {
            JSONObject jsonObject = new JSONObject(url);
            String serverId = jsonObject.getString("serverId");
            if ("-1".equals(serverId)) {
                return;
            }

            UserLoginInfo usetInfo = new ServerListManager(this)
                    .getUserLoginInfo(Integer.parseInt(serverId));
            needReloadLogin = true;
            if (usetInfo == null)  {
                return;
            }
            showProgressDialog();
            WIInterface.checkVersion(usetInfo.serverUrl, result -> runOnUiThread(() -> {
                dismissProgressDialog();
                if ((result != null) && result.getResultCode() == 0) {
                    uiStyle = result.getUiStyle();
                    wiVersion = result.getVersionName();
                    if (CommonUtils.isUsingOldStyle(wiVersion)) {
                        uiStyle = webUiStyle;
                    }
                    webView.setClientVersion(wiVersion);
                    String clientType = result.getClientAcType();
                    Log.i(TAG, "check server url uiStyle:" + uiStyle + ", clientType:" + clientType);

                    // 0:Web UI; 1:Native UI
                    if (uiStyle == nativeUiStyle && "bs".equals(clientType)) {
                        loginUtil.login(usetInfo);
                    } else {
                        // More than one domain on the server makes the login screen show domain
                        // choice.
                        usetInfo.multipleDomain = (result.getDomainNum() > 1);
                        startUserLoginActivity(usetInfo);
                        finish();
                    }

                } else {
                    errorHandler.showErrorCodeToast(getString(R.string.connect_wi_error));
                }
            }));
        } catch (JSONException e) {
            Log.i(TAG, "Restart wiActivity exception: " + e.getMessage());
        }
    }

    /**
     * The flag is cleared before restoring, so onResume does not switch straight back to the
     * account's APN.
     */
    @Override
    public void restoreApnSetting() {
        ApnManager apn = new ApnManager(this);
        ApnManager.defaultApnRestored = false;
        apn.restoreDefaultApn();
    }

    /**
     * Removes every MainActivityShared preference, including FIRST_USER, ANDROID_ID and all cached
     * privacy records, and deletes every stored server record.
     */
    @Override
    public void revokePrivacyPolicy() {
        SharedPreferences privacyShared = getSharedPreferences("MainActivityShared", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = privacyShared.edit();
        editor.clear();
        editor.apply();

        ServerListAdapter serverListDBAdapter = new ServerListAdapter(this);
        serverListDBAdapter.open();
        serverListDBAdapter.deleteAll();
        serverListDBAdapter.close();
    }

    /**
     * Stores the domain chosen on the page in the in-memory account, the field and the record mId;
     * null becomes "" so the database gets an empty string, and with no record (-1) nothing is
     * saved.
     */
    @Override
    public void saveUserDomain(String userId, String userDomain) {
        if (mId == -1) {
            Log.w(TAG, "user info is null");
            return;
        }

        if (userDomain == null) {
            userDomain = "";
        }

        if (loginUtil != null) {
            UserLoginInfo info = loginUtil.m_currentLoginInfo;
            if (info != null) {
                info.domainName = userDomain;
            }
        }

        this.userDomain = userDomain;
        ServerListAdapter adapter = new ServerListAdapter(this);
        adapter.open();
        if (adapter.updateDomain(mId, userDomain) < 0) {
            Log.i(TAG, "Save server config ERROR");
        } else {
            Log.i(TAG, "Save server config success!");
        }
        adapter.close();
    }

    /**
     * The recent-user id is saved even when the token is empty; a non-empty token is kept only in
     * encrypted form for the session window and for renewal.
     */
    @Override
    public void setRestToken(String rToken, String usrname) {
        LoginUtil.saveRecentUserId(this, mId);
        if (TextUtils.isEmpty(rToken)) {
            return;
        }

        if (!TextUtils.isEmpty(usrname)) {
            this.userName = usrname;
        }
        tokenId = KmcEncrypter.encrypt(rToken);
    }

    /**
     * First step of the privacy chain; skipped for empty tokens and low-end devices. The device
     * uuid is loaded lazily from the encrypted preference. An extends-info answer without
     * "username" falls back to the local check.
     */
    @Override
    public void setV2Token(String token) {
        Log.i(TAG, "setV2Token start.");
        if (token.isEmpty() || ClientTypeUtil.GetInstance().IsLowEndDevice()) {
            Log.e(TAG, "setV2Token token is null or is low device.");
            return;
        }

        if (androidId.isEmpty()) {
            SharedPreferences shared = getSharedPreferences("MainActivityShared",
                    Context.MODE_PRIVATE);
            androidId = shared.getString("ANDROID_ID", "");
            if (!androidId.isEmpty()) {
                androidId = KmcEncrypter.decrypt(androidId);
            }
        }

        String v2InterfaceUrl = wiServerUrl + "/v2/access/client/extends-info";
        HashMap<String, String> v2HttpHeader = new HashMap<>();
        v2HttpHeader.put(WEB_REQUEST_ACCEPT, WEB_APPLICATION_JSON);
        v2HttpHeader.put(WEB_REQUEST_CONTENTTYPE, WEB_APPLICATION_JSON);
        v2HttpHeader.put(WEB_REQUEST_ID, String.valueOf(System.currentTimeMillis()));
        v2HttpHeader.put(X_ACCESS_TOKEN, token);
        v2HttpHeader.put(X_ENDPOINT, AUTH_ANDROID_APP);

        HttpMethod.doGetMethod(v2InterfaceUrl, null, v2HttpHeader, extendInfo -> {
            if (!extendInfo.contains(USERNAME)) {
                checkLocalUserSignPrivacy(wiServerUrl + userName);
                return;
            }
            getNewVersionPrivacy(extendInfo, token);
        });

    }

    /**
     * On the native main page the settings screen gets _id -1, so no specific server record is
     * targeted.
     */
    @Override
    public void startAdvancedSetting() {
        Intent startIntent = new Intent(getApplicationContext(), AdvancedSettings.class);
        if (currentPageType == CURRENT_PAGE_TYPE_MAIN_PAGE) {
            startIntent.putExtra("_id", -1);
        }
        startIntent.putExtra("serverurl", wiServerUrl);
        startActivityForResult(startIntent, R.xml.advanced_settings);
    }

    @Override
    public void startCertSetting() {
        Intent startIntent = new Intent(getApplicationContext(), CertSettingActivity.class);
        startActivityForResult(startIntent, R.xml.cert_settings);
    }

    /**
     * The upload runs on its own thread because it blocks; the numeric result is passed to the
     * page's noticeTips on the UI thread.
     */
    @Override
    public void upLoadClientHdpLog(String url) {
        Thread threadUploadLog = new Thread(() -> {
            int res = Log.upLoadClientHdpLog(url);
            runOnUiThread(() -> showNoticeTips(String.valueOf(res)));
        });
        threadUploadLog.start();
    }

    /**
     * destVersion and clientDownloadPath are required (getString throws and the whole upgrade is
     * skipped), upgradeDescription is optional. The dialog appears only when
     * VersionUtils.checkUpdate accepts the version, and the download path is relative to the
     * server URL.
     */
    @Override
    public void upgradeClient(String upgradeInfo) {
        if (TextUtils.isEmpty(upgradeInfo)) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(upgradeInfo);
            String newVersion = jsonObject.getString("destVersion");
            String upgradePath = jsonObject.getString("clientDownloadPath");
            String upgradeMsg = jsonObject.optString("upgradeDescription");
            Log.i(TAG, "Upgrade client, newVersion: " + newVersion);
            uiHandler.post(() -> {
                if (VersionUtils.checkUpdate(WIActivity.this, newVersion)) {
                    LoginUtil loginUtil = new LoginUtil(WIActivity.this);
                    String downloadUrl = wiServerUrl + upgradePath;
                    loginUtil.showRemoteUpgradeDialog(newVersion, downloadUrl, upgradeMsg);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Upgrade client exception: " + e.getMessage());
        }
    }

    /**
     * Touches the web view directly, so callers must already be on the UI thread, as
     * upLoadClientHdpLog is.
     */
    public void showNoticeTips(String res) {
        Log.i("noticeShowTips", "res = " + res);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setGeolocationEnabled(false);
        webView.getSettings().setAllowContentAccess(false);
        webView.evaluateJavascript("noticeTips(\"" + res + "\")", null);
        webView.getSettings().setSavePassword(false);
    }

    /**
     * Only type "force" starts a download; unlike upgradeClient, the url is used as given, without
     * the server prefix.
     */
    @Override
    public void forceUpgradeClient(String upgradeInfo) {
        Log.i(TAG, "Force upgrade client: " + upgradeInfo);
        if (TextUtils.isEmpty(upgradeInfo)) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(upgradeInfo);
            String upgradePath = jsonObject.getString("url");
            String upgradeType = jsonObject.getString("type");
            if(upgradeType != null && upgradeType.equals("force")){
                LoginUtil loginUtil = new LoginUtil(WIActivity.this);
                loginUtil.downloadApk(upgradePath);
            }
        } catch (Exception e) {
            Log.e(TAG, "force Upgrade Client exception: " + e.getMessage());
        }
    }

    /**
     * Ignores anything that is not an App; the chosen app is passed to the service so the session
     * returns with it.
     */
    public void onAppItemClick(View view, Object data, int pos) {
        if (data == null || !(data instanceof App)) {
            Log.e(TAG, "data is invaliable");
            return;
        }
        App app = (App) data;
        serviceMgr.returnToSbc(app);
    }

    /**
     * Clears the stored credentials of a record while keeping its name, re-encrypted URL and
     * companyId. Failure means a non-zero update result or an exception. A record that cannot be
     * found still counts as success, and every success resets ID_FIRST_LOGIN to 0.
     */
    @Override
    public boolean deleteUserAccount(String serverId) {
        Log.i(TAG, "deleteUserAccount begin serverId:" + serverId);
        boolean res = true;
        UserLoginInfo userLoginInfo;
        try {
            userLoginInfo = new ServerListManager(this).getUserLoginInfo(
                    Integer.parseInt(serverId));
        } catch (Exception e) {
            Log.e(TAG, "getUserLoginInfo error:" + e.getMessage());
            userLoginInfo = null;
        }
        try {
            if (userLoginInfo == null) {
                Log.e(TAG, "clearUserInfo userLoginInfo is empty");
            } else {
                ServerListAdapter serverListAdapter = new ServerListAdapter(this);
                serverListAdapter.open();
                int result = serverListAdapter.updateById(Integer.parseInt(serverId), userLoginInfo.serverName,
                        KmcEncrypter.encrypt(userLoginInfo.serverUrl), "", "",
                        0, "", -1, "", userLoginInfo.companyId);
                if (result != 0) {
                    res = false;
                    Log.e(TAG, "clearUserInfo update failed");
                }

                serverListAdapter.close();
            }
        } catch (Exception e) {
            res = false;
            Log.e(TAG, "clearUserInfo error:" + e.getMessage());
        }

        if (res) {
            SharedPreferences setting = getSharedPreferences("MainActivityShared", Context.MODE_PRIVATE);
            SharedPreferences.Editor idFirstLoginPref = setting.edit();
            idFirstLoginPref.putInt("ID_FIRST_LOGIN", 0);
            idFirstLoginPref.apply();
        }

        Log.i(TAG, "deleteUserAccount end serverId: " + serverId + ", ret:" + res);
        return res;
    }

    @Override
    public int getDownloadProcess() {
        int progress = UpdateUtil.getCurProgress();
        Log.i(TAG, "getCurProgress curProgress:" + progress);
        return progress;
    }

    /**
     * Returns {"tcFlag":<low-end flag>,"tcName":<device model>}, or "" if the JSON cannot be
     * built.
     */
    @Override
    public String getTcDetailInfo() {
        boolean tcFlag = ClientTypeUtil.GetInstance().IsLowEndDevice();
        String tcName = Build.MODEL;
        Log.i(TAG, "tcFlag = " + tcFlag + ",tcName =" + tcName);
        JSONObject tcJson = new JSONObject();
        try {
            tcJson.put("tcFlag", tcFlag);
            tcJson.put("tcName", tcName);
        } catch (Exception e) {
            Log.e(TAG, "getTcDetailInfo json parse fail, error message:" + e.getMessage());
            return "";
        }
        return tcJson.toString();
    }

    /**
     * Confirm dialog; OK removes the keyboard listener, closes all activities and ends the process
     * through System.exit.
     */
    @Override
    public void exitWksClient() {
        CustomAlertDialog.DefaultDialog dialog = new CustomAlertDialog.DefaultDialog(this);
        dialog.setTitle(this.getResources().getString(R.string.exit_client));
        dialog.setMessage(this.getResources().getString(R.string.exit_message));
        dialog.setPositiveButton(getString(R.string.hdp_commons_ok), view -> {
            if (!ClientTypeUtil.GetInstance().IsLowEndDevice()) {
                View rootView = getWindow().getDecorView();
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
            }
            AhdpApplication.getInstance().finishAllActivities();
            System.exit(0);
            Log.i(TAG, "exit wks client success.");
        });
        dialog.setNegativeButton(getString(R.string.hdp_commons_cancel), view -> {
            Log.i(TAG, "cancel exit client.");
        });
        dialog.show();
    }

    /**
     * Sleeps 500 ms on the calling thread before closing everything and ending the process.
     */
    @Override
    public void exitClient() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
        if (!ClientTypeUtil.GetInstance().IsLowEndDevice()) {
            View rootView = getWindow().getDecorView();
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
        }
        AhdpApplication.getInstance().finishAllActivities();
        System.exit(0);
        Log.i(TAG, "exit wks client success.");
    }

    /**
     * Application sharing is always reported as 0/false; a logged-in VM gives
     * {"shareDesktopCount":1,"shareApplicationCount":0,"haveShareApplication":false,"haveShareDesktop":true}.
     */
    @Override
    public String getConnectingClientCount() {
        try {
            JSONObject jsonObj = new JSONObject();
            int shareApplicationCount = 0;
            int shareDesktopCount = 0;
            boolean isHaveShareApplication = false;
            boolean isHaveShareDesktop = false;

            if (vmLogined) {
                shareDesktopCount = 1;
                isHaveShareDesktop = true;
            }

            jsonObj.put("shareDesktopCount", shareDesktopCount);
            jsonObj.put("shareApplicationCount", shareApplicationCount);
            jsonObj.put("haveShareApplication", isHaveShareApplication);
            jsonObj.put("haveShareDesktop", isHaveShareDesktop);
            return jsonObj.toString();
        } catch (Exception e) {
            Log.e(TAG, "getConnectingClientCount json parse fail, error message:" + e.getMessage());
        }
        return "";
    }

    /**
     * Returns the stored account as JSON for the page; passwd is the Base64 of the stored password
     * string, the same field that applyLoginInfo passes to KmcEncrypter.decrypt. No record or a
     * negative mId gives "".
     */
    @Override
    public String getUserIdentityByUrl() {
        if (mId < 0) {
            Log.e(TAG, "get User Identity error.");
            return "";
        }
        UserLoginInfo info = new ServerListManager(this).getUserLoginInfo(mId);
        if (info == null) {
            Log.e(TAG, "get User Identity error.");
            return "";
        }
        String userPassword = "";
        if (!TextUtils.isEmpty(info.password)) {
            userPassword = Base64.encodeToString(info.password.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userName", info.userName);
            jsonObject.put("passwd", userPassword);
            jsonObject.put("domain", info.domainName);
            jsonObject.put("autoLogin", info.rememberPassword);
            jsonObject.put("companyId", info.companyId);
            return jsonObject.toString();
        } catch (Exception e) {
            Log.e(TAG, "getUserIdentityByUrl json parse fail, error message:" + e.getMessage());
        }
        return "";
    }

    /**
     * Once a non-empty id has been read it is returned directly; an empty preference keeps the
     * field empty, so the preference is read again on the next call.
     */
    @Override
    public String getAndroidId() {
        if (!androidId.isEmpty()) {
            return androidId;
        }
        // 从缓存获取uuid
        SharedPreferences shared = getSharedPreferences("MainActivityShared", Context.MODE_PRIVATE);
        androidId = shared.getString("ANDROID_ID", "");
        if (!androidId.isEmpty()) {
            // 解密uuid
            androidId = KmcEncrypter.decrypt(androidId);
        }
        return androidId;
    }

    /**
     * Gives "Android:" followed by the primary ABI, e.g. "Android:arm64-v8a".
     */
    @Override
    public String getPlatformInfo() {
        StringBuilder platFormInfo = new StringBuilder();
        platFormInfo.append("Android");
        platFormInfo.append(":");
        platFormInfo.append(Build.CPU_ABI);
        return platFormInfo.toString();
    }

    /**
     * The signature is posted before the page is told; the post is asynchronous, so the page does
     * not wait for the server.
     */
    public void onAgreeNewPrivacy(HashMap<String, String> v2HttpHeader, String uuid, String version, AlertDialog alertDialog, View view) {
        postUserSignedPrivacyStatement(v2HttpHeader, uuid, version);
        runOnUiThread(() -> {
            webView.getSettings().setAllowFileAccess(false);
            webView.getSettings().setGeolocationEnabled(false);
            webView.getSettings().setAllowContentAccess(false);
            webView.evaluateJavascript("javascript:agreedPrivacyStatement('')", null);
        });
        alertDialog.dismiss();
    }

    public void onDisagreeNewPrivacy(AlertDialog alertDialog, View view) {
        runOnUiThread(() -> {
            webView.getSettings().setAllowFileAccess(false);
            webView.getSettings().setGeolocationEnabled(false);
            webView.getSettings().setAllowContentAccess(false);
            webView.evaluateJavascript("javascript:logoutWiByClient('')", null);
        });
        alertDialog.dismiss();
    }

    /**
     * Blocks the calling thread for TIMEOUT seconds and returns whatever the asynchronous version
     * check has set by then. A reply after 2 s counts as unreachable, and an address without http
     * or https scheme returns false at once.
     */
    @Override
    public boolean isNetWorkAccessible(String address) {
        if ((!address.startsWith("https://") && !address.startsWith("http://"))) {
            return false;
        }

        serverAccessible = false;
        WIInterface.checkVersion(address, result -> {
            if ((result != null) && (result.getResultCode() == 0)) {
                serverAccessible = true;
            }
        });

        try {
            TimeUnit.SECONDS.sleep(TIMEOUT);
        } catch (InterruptedException e) {
            Log.i(TAG, "wait for check address fail:" + e.getMessage());
        }
        return serverAccessible;
    }

    /**
     * In native style every call resets the shared Resources configuration to defaults and applies
     * the app's own locale (Locale.US when English is selected), so strings follow the app
     * language instead of the system language. Web style returns the resources unchanged.
     */
    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        if (uiStyle != nativeUiStyle) {
            return resources;
        }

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

    public void onAgreeBasePrivacy(HashMap<String, String> v2HttpHeader, String uuid, String version, AlertDialog alertDialog, View view) {
        runOnUiThread(() -> {
            webView.getSettings().setAllowFileAccess(false);
            webView.getSettings().setGeolocationEnabled(false);
            webView.getSettings().setAllowContentAccess(false);
            webView.evaluateJavascript("javascript:agreedPrivacyStatement('')", null);
        });
        postUserSignedPrivacyStatement(v2HttpHeader, uuid, version);
        alertDialog.dismiss();
    }

    public void onDisagreeBasePrivacy(AlertDialog alertDialog, View view) {
        runOnUiThread(() -> {
            webView.getSettings().setAllowFileAccess(false);
            webView.getSettings().setGeolocationEnabled(false);
            webView.getSettings().setAllowContentAccess(false);
            webView.evaluateJavascript("javascript:logoutWiByClient('')", null);
        });
        alertDialog.dismiss();
    }

    /**
     * Opens the URL in the app's own WebViewActivity, titled with the app name, not in an external
     * browser.
     */
    @Override
    public void launchBrowserWithUrl(String url) {
        Intent launchIntent = new Intent(this, WebViewActivity.class);
        launchIntent.putExtra("webview_url", url);
        launchIntent.putExtra("menu_text", getString(R.string.app_name));
        startActivity(launchIntent);
    }

    /**
     * Closes the activity after a login timeout only when the password is remembered and a stored
     * password exists; the copied password chars are wiped afterwards.
     */
    @Override
    public void logoffOnTimeout() {
        Log.i(TAG, "Login WI timeout! logout wi.");
        uiHandler.post(() -> {
            char[] passwd = AuthUtils.getToken(userName);
            if (!rememberPassword || passwd == null) {
                return;
            }
            releaseActivity(RESULT_OK);
            AuthUtils.clearPasswd(passwd);
        });
    }

    /**
     * Hides the start page before handing over to the server editor, which finishes this activity.
     */
    @Override
    public void loadSettingServerPage() {
        hideStartPage();
        startEditServerActivity(mId);
    }

    /**
     * The native-style counterpart to the hiding in onPageFinished: the page reports that its main
     * view is ready.
     */
    @Override
    public void loadMainPageFinished() {
        Log.i(TAG, "Load main page finished!");
        hideStartPage();
        dismissProgressDialog();
    }

    // 键盘监听
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = () -> {
        Rect r = new Rect();
        View rootView = getWindow().getDecorView();
        rootView.getWindowVisibleDisplayFrame(r);
        if (initialHeight == 0 && initialWidth == 0) {
            initialHeight = r.height();
            initialWidth = r.width();
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (initialHeight < initialWidth) {
                    keyboardRatio = (initialWidth - r.height()) / initialWidth;
                } else {
                    keyboardRatio = (initialHeight - r.height()) / initialHeight;
                }
            } else {
                if (initialHeight < initialWidth) {
                    keyboardRatio = (initialHeight - r.height()) / initialHeight;
                } else {
                    keyboardRatio = (initialWidth - r.height()) / initialWidth;
                }
            }
            String keyboardSize = String.valueOf(keyboardRatio);
            webView.getSettings().setAllowFileAccess(false);
            webView.getSettings().setGeolocationEnabled(false);
            webView.getSettings().setAllowContentAccess(false);
            webView.evaluateJavascript("keyboardChange(\"" + keyboardSize + "\")", null);
        }
    };
}

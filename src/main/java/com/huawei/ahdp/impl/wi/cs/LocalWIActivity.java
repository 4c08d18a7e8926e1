/*
 * Shows the desktops and applications a workspace user may open after login, and starts a remote
 * session for whichever one is picked. onCreate reads the login values from the intent extras. It
 * picks one, two or three tabs from the VM and app counts, loads cached VM and app lists, requests
 * app icons, and binds a clipboard cache service. Network callbacks never touch fragments
 * directly; they post numbered messages to the static UiHandler, which updates the fragments on
 * the main thread. A desktop or app click leads to a logon request, then a token renewal when the
 * server reports an expired login, then HwHdpSdk.HdpConnect with the returned session command. SDK
 * callbacks dismiss the progress dialog, show errors or open VmWindowActivity, and
 * onActivityResult handles the session's return.
 */
package com.huawei.ahdp.impl.wi.cs;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTabHost;
import androidx.viewpager.widget.ViewPager;

import com.huawei.ahdp.R;
import com.huawei.ahdp.clipboard.ClipboardMgr;
import com.huawei.ahdp.clipboard.IMemCacheService;
import com.huawei.ahdp.clipboard.MemCacheService;
import com.huawei.ahdp.dialog.CustomAlertDialog;
import com.huawei.ahdp.impl.AhdpApplication;
import com.huawei.ahdp.impl.session.VmWindowActivity;
import com.huawei.ahdp.impl.utils.Constants;
import com.huawei.ahdp.impl.utils.HandleErrorCode;
import com.huawei.ahdp.impl.wi.ChangeUserPwdActivity;
import com.huawei.ahdp.impl.wi.EditServerActivity;
import com.huawei.ahdp.impl.wi.LoginUtil;
import com.huawei.ahdp.impl.wi.PlusActionProvider;
import com.huawei.ahdp.impl.wi.ServerListAdapter;
import com.huawei.ahdp.impl.wi.bs.utils.AuthUtils;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.sdk.HwHdpCallBack;
import com.huawei.ahdp.sdk.HwHdpSdk;
import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.service.SessionType;
import com.huawei.ahdp.session.HwCloudParam;
import com.huawei.ahdp.utils.CustomProgressDialog;
import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.utils.LocaleHelper;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.NetInfoUtils;
import com.huawei.ahdp.utils.PcModeUtils;
import com.huawei.ahdp.utils.SSLSocketFactoryEx;
import com.huawei.ahdp.utils.TimerHandler;
import com.huawei.ahdp.utils.VersionUtils;
import com.huawei.ahdp.utils.fullscreen.FullScreenUtils;
import com.huawei.ahdp.wi.cs.AppLogonRsp;
import com.huawei.ahdp.wi.cs.AppModel;
import com.huawei.ahdp.wi.cs.FavorityRsp;
import com.huawei.ahdp.wi.cs.GetAppIconRsp;
import com.huawei.ahdp.wi.cs.GetVMListRsp;
import com.huawei.ahdp.wi.cs.IconInfoModel;
import com.huawei.ahdp.wi.cs.LoginRSP;
import com.huawei.ahdp.wi.cs.RebootVmRsp;
import com.huawei.ahdp.wi.cs.SessionInfo;
import com.huawei.ahdp.wi.cs.SessionInfoRsp;
import com.huawei.ahdp.wi.cs.StopUserVMRsp;
import com.huawei.ahdp.wi.cs.VmLogonRsp;
import com.huawei.ahdp.wi.cs.VmModel;
import com.huawei.ahdp.wi.cs.WIInterface;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is the listener for its fragments, WIInterface, the progress dialog, the timer
 * utility, the SSL socket factory and the SDK, so all user actions and server replies arrive here
 * as callbacks.
 */
public class LocalWIActivity extends FragmentActivity implements ViewPager.OnPageChangeListener,
    TabHost.OnTabChangeListener, AllAppFragment.AllAppListener, WIInterface.WIInterfaceListener,
    DesktopFragment.DesktopListener, MyAppFragment.MyFavoriteListener, TimerHandler.OnTimerListener,
    CustomProgressDialog.CustomProgressListener, SSLSocketFactoryEx.SSLSocketFactoryListener, HwHdpCallBack {
    /**
     * Static and shared by every instance. It is created in onCreate, onResume and
     * onActivityResult and set to null in onPause, and every sender checks for null, so UI
     * messages posted by callbacks while the activity is paused are dropped.
     */
    static UiHandler uiHandler;

    /**
     * Created lazily by showProgressDialog and set back to null by dismissProgressDialog, so at
     * most one dialog object exists at a time; both methods post to the UI thread, so calls from
     * callback threads keep their order.
     */
    CustomProgressDialog progressDialog = null;

    /**
     * These five static fields are refreshed by initDeviceInfo before each VM or app logon and
     * passed unchanged to WIInterface.vmLogon and appLogon.
     */
    private static String deviceId = "";

    private static String clientType = "";

    private static String localIp = "";

    private static String appVersion = "";

    private static String platform = "";

    private ClipboardManager clipboardManager;

    /**
     * Stays null until onServiceConnected runs; onPause, onResume and the connection callback pass
     * whatever it holds to ClipboardMgr.getRemoteText.
     */
    private IMemCacheService memCacheService;

    /**
     * Set from the result of bindService in onCreate and checked in onDestroy so unbindService is
     * only called after a successful bind request.
     */
    private boolean serviceBound;

    private FullScreenUtils fullScreenUtils;

    private FragmentTabHost tabHost;

    /**
     * These four arrays run in parallel: entry i of each describes tab i. onCreate fills them from
     * the VM and app counts, and onPageSelected rewrites tabIcons to mark the selected tab.
     */
    private Class[] fragmentClasses = null;

    private int[] tabIcons = null;

    private int[] tabTitles = null;

    private String[] tabTexts = null;

    /**
     * The pager and tabHost are kept in step by the two listeners: onTabChanged moves the pager,
     * and onPageSelected moves the tab.
     */
    private NonSwipeableViewPager viewPager;

    /**
     * Holds the fragment instances given to the pager adapter, in the same order as the tabs.
     */
    private List<Fragment> fragmentList = new ArrayList<>();

    private LayoutInflater inflater;

    private DesktopFragment desktopFragment;

    private MyAppFragment myAppFragment;

    private AllAppFragment allAppFragment;

    private String serverName = null;

    String serverUrl = null;

    String userName = null;

    /**
     * Row id of the saved server entry; onHeartbeat and onConnectClick read the stored password
     * from that row, and the exit dialog and change-password screen receive it back.
     */
    int userId = 0;

    private int rememberPassword = 0;

    /**
     * Holds the password in its encrypted form as received in the extras; analyzeParam and the
     * 2003 activity result decrypt it into the AuthUtils token, and openChangePassword forwards it
     * unchanged.
     */
    private String userPassword;

    /**
     * When 1, an expired login while refreshing the VM list closes the activity instead of
     * renewing the token, and onCreateOptionsMenu skips the main menu.
     */
    int guestLogin = 0;

    /**
     * With 0, reGetToken fails at once without a server call, so every expired login ends the
     * activity; loginVm also requires exactly 1 before trying a renewal.
     */
    private int passwordRight = 0;

    private String domain = null;

    private int ignoreCert = 0;

    private boolean emergencyLogin = false;

    private String cloudMode = null;

    /**
     * vmCount and appCount decide the tab set. With both non-zero the tabs are desktop 0, my apps
     * 1 and all apps 2. With vmCount 0 they are my apps 0 and all apps 1. With only appCount 0 the
     * single tab is the desktop.
     */
    private int vmCount;

    private int appCount;

    /**
     * Null until filled from the LibHDP cache or the server. Favorite messages carry indexes into
     * this list, so its order must not change between posting and handling.
     */
    ArrayList<AppModel> appList = null;

    ArrayList<VmModel> vmList = null;

    /**
     * Set by onConnectClick and read by message 21 to pick a VM from the freshly fetched vmList.
     */
    private int vmIndex;

    /**
     * True from onCreate until the first app list and its icons are loaded, and cleared by each
     * desktop or app click; while it is true, cancelling the progress dialog finishes the
     * activity.
     */
    boolean busy = false;

    ServerListAdapter serverListAdapter = null;

    HandleErrorCode errorHandler = null;

    /**
     * Watchdog started in onCreate that dismisses a progress dialog still showing after 25
     * seconds; onDestroy cancels it.
     */
    private Timer timer;

    private HwHdpSdk hdpSdk = null;

    /**
     * Error code returned by the session window; it is shown once by onActivityResult or onStart
     * and then reset to 0 so it is not shown again.
     */
    private int vmErrorCode = 0;

    /**
     * Set by onVmConnect, onForceShutdown and onRestartVm; loginVm sends it and loadVmSession
     * reads its farm id, so it must be set before loginVm runs.
     */
    private VmModel selectedVm = null;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    /**
     * Landscape layout: hides the FragmentTabHost and shows a side column of three tab entries,
     * sized from the longer screen side. For a long side of 2000 px the column is 200 px wide (300
     * px for the listed languages). The desktop and my-apps entries are 200 px wide, the all-apps
     * entry is 300 px, icons are 100 px, and tab height is 300 px, or 600 px when only app tabs
     * exist.
     */
    private void layoutVerticalTabs() {
        this.tabHost.setVisibility(View.GONE);
        LinearLayout verticleLayout = (LinearLayout) findViewById(R.id.verticleLayout);
        verticleLayout.setVisibility(View.VISIBLE);
        LinearLayout mydesktopLayout = (LinearLayout) findViewById(R.id.mydesktop_verticle);
        LinearLayout myappLayout = (LinearLayout) findViewById(R.id.myapp_verticle);
        LinearLayout allappLayout = (LinearLayout) findViewById(R.id.allapp_verticle);
        final ImageView mydesktopImage = (ImageView) findViewById(R.id.mydesktop_im);
        final ImageView myappImage = (ImageView) findViewById(R.id.myapp_im);
        final ImageView allAppImage = (ImageView) findViewById(R.id.allapp_im);
        TextView mydesktopTextView = (TextView) findViewById(R.id.mydesktop_tx);
        TextView myappTextView = (TextView) findViewById(R.id.myapp_tx);
        TextView allappTextView = (TextView) findViewById(R.id.allapp_tx);
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        float width = (float) getWindow().getDecorView().getWidth();
        float height = (float) getWindow().getDecorView().getHeight();
        // Before the first layout pass the decor view reports 0 width or height, so the visible
        // display frame is used instead.
        if (0.0f == width || 0.0f == height) {
            width = (float) rect.width();
            height = (float) rect.height();
        }
        float screenLongSide = width > height ? width : height;
        // 0.3 is chosen only when there are no VMs but there are apps, which leaves two tall
        // entries; every other case uses 0.15.
        float tabHeightPercent = (this.vmCount != 0 && this.appCount != 0) || this.appCount == 0 ? 0.15f : 0.3f;
        ViewGroup.LayoutParams paramsV = verticleLayout.getLayoutParams();
        String language = Locale.getDefault().getLanguage();
        // French, German, Spanish and Portuguese get a wider tab column
        if ("fr".equals(language) || "de".equals(language) || "es".equals(language) || "pt".equals(language)) {
            paramsV.width = (int) (screenLongSide * 0.15f);
        } else {
            paramsV.width = (int) (screenLongSide * 0.1f);
        }
        verticleLayout.setLayoutParams(paramsV);
        int tabWidth = (int) (screenLongSide * 0.1f);
        int tabHeight = (int) (tabHeightPercent * screenLongSide);
        int iconSize = (int) (0.05f * screenLongSide);
        ViewGroup.LayoutParams paramsM = mydesktopLayout.getLayoutParams();
        paramsM.width = tabWidth;
        paramsM.height = tabHeight;
        mydesktopLayout.setLayoutParams(paramsM);
        ViewGroup.LayoutParams imPa = mydesktopImage.getLayoutParams();
        imPa.width = iconSize;
        imPa.height = iconSize;
        mydesktopImage.setLayoutParams(imPa);
        ViewGroup.LayoutParams txPa = mydesktopTextView.getLayoutParams();
        txPa.height = iconSize;
        mydesktopTextView.setLayoutParams(txPa);
        ViewGroup.LayoutParams paramsMy = myappLayout.getLayoutParams();
        paramsMy.width = tabWidth;
        paramsMy.height = tabHeight;
        myappLayout.setLayoutParams(paramsMy);
        ViewGroup.LayoutParams imPaM = myappImage.getLayoutParams();
        imPaM.width = iconSize;
        imPaM.height = iconSize;
        myappImage.setLayoutParams(imPaM);
        ViewGroup.LayoutParams txPaM = myappTextView.getLayoutParams();
        txPaM.height = iconSize;
        myappTextView.setLayoutParams(txPaM);
        int allappWidth = (int) (screenLongSide * 0.15f);
        ViewGroup.LayoutParams paramsA = allappLayout.getLayoutParams();
        paramsA.width = allappWidth;
        paramsA.height = tabHeight;
        allappLayout.setLayoutParams(paramsA);
        ViewGroup.LayoutParams imPaA = allAppImage.getLayoutParams();
        imPaA.width = iconSize;
        imPaA.height = iconSize;
        allAppImage.setLayoutParams(imPaA);
        ViewGroup.LayoutParams txPaA = allappTextView.getLayoutParams();
        txPaA.width = allappWidth;
        txPaA.height = iconSize;
        allappTextView.setLayoutParams(txPaA);
        // Highlights the side entry that matches the tabHost's current tab. Tab indexes shift with
        // the counts: without VMs, tab 0 is my apps and any other tab is all apps; with only VMs,
        // the desktop is the only entry highlighted.
        int currentTab = this.tabHost.getCurrentTab();
        if (this.vmCount == 0 || this.appCount == 0) {
            if (this.vmCount != 0) {
                mydesktopImage.setImageResource(R.drawable.tab_desktop_select);
            } else if (currentTab == 0) {
                myappImage.setImageResource(R.drawable.tab_myapp_select);
                allAppImage.setImageResource(R.drawable.tab_allapp);
            } else {
                myappImage.setImageResource(R.drawable.tab_myapp);
                allAppImage.setImageResource(R.drawable.tab_allapp_select);
            }
        } else if (currentTab == 0) {
            mydesktopImage.setImageResource(R.drawable.tab_desktop_select);
            myappImage.setImageResource(R.drawable.tab_myapp);
            allAppImage.setImageResource(R.drawable.tab_allapp);
        } else if (1 == currentTab) {
            mydesktopImage.setImageResource(R.drawable.tab_desktop);
            myappImage.setImageResource(R.drawable.tab_myapp_select);
            allAppImage.setImageResource(R.drawable.tab_allapp);
        } else {
            mydesktopImage.setImageResource(R.drawable.tab_desktop);
            myappImage.setImageResource(R.drawable.tab_myapp);
            allAppImage.setImageResource(R.drawable.tab_allapp_select);
        }
        // Maps each side entry to its tab index for the current counts. The desktop is tab 0
        // whenever VMs exist; without VMs the entry is hidden by onCreate, and the tab is left
        // unchanged.
        mydesktopLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (LocalWIActivity.this.vmCount != 0 && LocalWIActivity.this.appCount != 0) {
                    LocalWIActivity.this.tabHost.setCurrentTab(0);
                } else if (LocalWIActivity.this.vmCount != 0) {
                    LocalWIActivity.this.tabHost.setCurrentTab(0);
                }
                mydesktopImage.setImageResource(R.drawable.tab_desktop_select);
                myappImage.setImageResource(R.drawable.tab_myapp);
                allAppImage.setImageResource(R.drawable.tab_allapp);
            }
        });
        // My apps is tab 1 when desktops exist and tab 0 when there are none; the images are
        // switched even when the tab index is left unchanged.
        myappLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (LocalWIActivity.this.vmCount != 0 && LocalWIActivity.this.appCount != 0) {
                    LocalWIActivity.this.tabHost.setCurrentTab(1);
                } else if (LocalWIActivity.this.vmCount == 0) {
                    LocalWIActivity.this.tabHost.setCurrentTab(0);
                }
                mydesktopImage.setImageResource(R.drawable.tab_desktop);
                myappImage.setImageResource(R.drawable.tab_myapp_select);
                allAppImage.setImageResource(R.drawable.tab_allapp);
            }
        });
        // All apps is tab 2 with desktops and tab 1 without; the same index is used by
        // showDefaultTab and handleFavoriteResult.
        allappLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (LocalWIActivity.this.vmCount != 0 && LocalWIActivity.this.appCount != 0) {
                    LocalWIActivity.this.tabHost.setCurrentTab(2);
                } else if (LocalWIActivity.this.vmCount == 0) {
                    LocalWIActivity.this.tabHost.setCurrentTab(1);
                }
                mydesktopImage.setImageResource(R.drawable.tab_desktop);
                myappImage.setImageResource(R.drawable.tab_myapp);
                allAppImage.setImageResource(R.drawable.tab_allapp_select);
            }
        });
    }

    /**
     * Back and the exit icon both route here. OK stores this user as the most recent one and opens
     * EditServerActivity with CLEAR_TOP, which closes the activities above an instance already in
     * the task. Cancel has no listener, so the dialog only closes.
     */
    private void showExitDialog() {
        CustomAlertDialog.DefaultDialog exitDialog = new CustomAlertDialog.DefaultDialog(this);
        exitDialog.setMessage(getString(R.string.confirm_exit_localwi));
        exitDialog.setPositiveButton(getString(R.string.hdp_commons_ok), new View.OnClickListener() {
            public void onClick(View v) {
                LoginUtil.saveRecentUserId(LocalWIActivity.this, LocalWIActivity.this.userId);
                Intent serverList = new Intent(LocalWIActivity.this, EditServerActivity.class);
                serverList.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                serverList.putExtra("_id", LocalWIActivity.this.userId);
                LocalWIActivity.this.startActivity(serverList);
            }
        });
        exitDialog.setNegativeButton(getString(R.string.hdp_commons_cancel), null);
        exitDialog.create().show();
    }

    /**
     * Can be called from any thread because the work is posted to the UI thread; a second call
     * finds the field null and does nothing.
     */
    final void dismissProgressDialog() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (LocalWIActivity.this.progressDialog != null) {
                    LocalWIActivity.this.progressDialog.dismiss();
                    LocalWIActivity.this.progressDialog = null;
                    Log.i("LocalWIActivity", "m_progressDialog.hide()");
                }
            }
        });
    }

    /**
     * Reuses an existing dialog, so isCancle only takes effect when a new one is created. This
     * activity is passed as the listener, so a user cancel arrives at onCustomProgressCancel.
     */
    private void showProgressDialog(final boolean isCancle) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (LocalWIActivity.this.progressDialog == null) {
                    LocalWIActivity.this.progressDialog = new CustomProgressDialog(LocalWIActivity.this,
                        isCancle, LocalWIActivity.this);
                }
                LocalWIActivity.this.progressDialog.show();
            }
        });
    }

    /**
     * Builds the text for the error dialog. With code 0 it is only the title line from strId. With
     * a non-zero code, for example 6033, it becomes the title, a blank line, the Login_ErrorCode
     * label followed by 6033, and then a Login_ErrorMessage line when HandleErrorCode maps the
     * code to a string resource other than 0.
     */
    private void displayResultCode(int strId, int nResultCode) {
        Log.i("LocalWIActivity", "displayResultCode begin, nResultCode=" + nResultCode);
        String strTypeErrorTip = getResources().getString(strId) + "\r\n";
        int nHdpErrorCodeString = HandleErrorCode.getHDPErrorCodeString(nResultCode);
        String strResultCodeDesc = getResources().getString(R.string.Login_ErrorCode);
        if (nResultCode != 0) {
            strTypeErrorTip = strTypeErrorTip + "\r\n" + strResultCodeDesc + nResultCode + "\r\n";
            if (nHdpErrorCodeString != 0) {
                strTypeErrorTip = strTypeErrorTip + getResources().getString(R.string.Login_ErrorMessage) + getResources().getString(
                    nHdpErrorCodeString) + "\r\n";
            }
        }
        this.errorHandler.showErrorDialog(strTypeErrorTip);
    }

    /**
     * Logs on to an application and, on success, hands the session command to the SDK. The
     * progress dialog can be cancelled during the request. The emergency flag is sent as "ok" only
     * for an emergency login. The token is read from AuthUtils for this call and wiped right after
     * appLogon returns, so the callback reads a fresh copy for any renewal.
     */
    private void loginApp(final boolean isNeedShowTips, final AppModel selectedApp) {
        showProgressDialog(true);
        String emergencyflag = null;
        if (this.emergencyLogin) {
            emergencyflag = "ok";
        }
        WIInterface.OnResultCallback<AppLogonRsp> callback = new WIInterface.OnResultCallback<AppLogonRsp>() {
            @Override
            public void onResult(AppLogonRsp rsp) {
                // A null response is treated as a failed connection: the tip message is posted
                // only when isNeedShowTips is true, and a toast is always shown.
                if (rsp == null) {
                    if (isNeedShowTips && LocalWIActivity.uiHandler != null) {
                        Message message = new Message();
                        message.what = 11;
                        LocalWIActivity.uiHandler.sendMessage(message);
                    }
                    LocalWIActivity.this.dismissProgressDialog();
                    LocalWIActivity.this.errorHandler.showErrorCodeToast(LocalWIActivity.this.getString(
                        R.string.connect_wi_error));
                } else if (rsp.getResultCode() == 410409 || rsp.getResultCode() == 410202) {
                    // Login timed out: fetch a new token and retry
                    char[] passwordDesBase64 = AuthUtils.getToken(LocalWIActivity.this.userName);
                    // On success the whole logon is repeated, which shows the dialog again through
                    // the reused instance; on failure reGetToken has already shown the timeout
                    // toast, and the activity closes.
                    boolean tokenRenewed = LocalWIActivity.this.reGetToken(LocalWIActivity.this.serverUrl, LocalWIActivity.this.userName, passwordDesBase64, LocalWIActivity.this, Constants.unsetValue);
                    AuthUtils.clearPasswd(passwordDesBase64);
                    if (!tokenRenewed) {
                        LocalWIActivity.this.finish();
                        return;
                    }
                    LocalWIActivity.this.loginApp(isNeedShowTips, selectedApp);
                } else if (rsp.getResultCode() == 0) {
                    // The cancellable dialog is swapped for one that cannot be cancelled while the
                    // SDK connects; onVmStateChanged dismisses it.
                    LocalWIActivity.this.dismissProgressDialog();
                    LocalWIActivity.this.showProgressDialog(false);
                    LocalWIActivity.this.loadAppSession(rsp, selectedApp);
                } else {
                    if (isNeedShowTips && LocalWIActivity.uiHandler != null) {
                        Message message = new Message();
                        message.what = 11;
                        LocalWIActivity.uiHandler.sendMessage(message);
                    }
                    LocalWIActivity.this.dismissProgressDialog();
                    int nResultCode = rsp.getResultCode();
                    // Result -10 is skipped here and in the other callbacks; every other non-zero
                    // code opens the error dialog.
                    if (-10 != nResultCode) {
                        LocalWIActivity.this.errorHandler.showErrorCode(nResultCode);
                    }
                }
            }
        };
        char[] passwordEnc = AuthUtils.getToken(this.userName);
        WIInterface.appLogon(this.serverUrl, selectedApp, this.userName, this.domain, passwordEnc, deviceId, clientType, localIp, appVersion, platform, emergencyflag, Constants.unsetValue, callback);
        AuthUtils.clearPasswd(passwordEnc);
    }

    /**
     * Logs on to selectedVm, which the caller must set first. Unlike loginApp this method does not
     * show a progress dialog; onVmConnect shows it before calling. After a renewal the retry
     * therefore runs with no dialog until the success path shows the non-cancellable one.
     */
    private void loginVm() {
        String emergencyflag = null;
        if (this.emergencyLogin) {
            emergencyflag = "ok";
        }
        final WIInterface.OnResultCallback<VmLogonRsp> callback = new WIInterface.OnResultCallback<VmLogonRsp>() {
            @Override
            public void onResult(VmLogonRsp rsp) {
                // A timeout is renewed only when passwordRight is 1. Otherwise the login-timeout
                // toast is shown and the activity closes.
                if (rsp != null && (rsp.getResultCode() == 410409 || rsp.getResultCode() == 410202)) {
                    LocalWIActivity.this.dismissProgressDialog();
                    if (LocalWIActivity.this.passwordRight == 1) {
                        char[] passwordDesBase64 = AuthUtils.getToken(LocalWIActivity.this.userName);
                        boolean tokenRenewed = LocalWIActivity.this.reGetToken(LocalWIActivity.this.serverUrl, LocalWIActivity.this.userName,
                            passwordDesBase64, LocalWIActivity.this, Constants.unsetValue);
                        AuthUtils.clearPasswd(passwordDesBase64);
                        if (!tokenRenewed) {
                            LocalWIActivity.this.finish();
                            return;
                        }
                    } else {
                        LocalWIActivity.this.errorHandler.showErrorCodeToast(LocalWIActivity.this.getString(R.string.login_timeout));
                        LocalWIActivity.this.finish();
                        return;
                    }
                    LocalWIActivity.this.loginVm();
                } else if (rsp == null || rsp.getResultCode() != 0) {
                    if (rsp == null || rsp.getResultCode() != 6033) {
                        if (rsp != null) {
                            int nResultCode = rsp.getResultCode();
                            if (-10 != nResultCode) {
                                LocalWIActivity.this.errorHandler.showErrorCode(nResultCode);
                            }
                        } else {
                            LocalWIActivity.this.errorHandler.showErrorCodeToast(LocalWIActivity.this.getString(
                                R.string.connect_wi_error));
                        }
                        LocalWIActivity.this.dismissProgressDialog();
                        return;
                    }
                    LocalWIActivity.this.dismissProgressDialog();
                    LocalWIActivity.this.errorHandler.showErrorCode(6033);
                } else {
                    // Success replaces the cancellable dialog with a non-cancellable one before
                    // the SDK connect starts, as in loginApp.
                    LocalWIActivity.this.dismissProgressDialog();
                    LocalWIActivity.this.showProgressDialog(false);
                    LocalWIActivity.this.loadVmSession(rsp);
                }
            }
        };
        // Token is fetched for the request and wiped as soon as vmLogon returns.
        char[] passwordEnc = AuthUtils.getToken(this.userName);
        WIInterface.vmLogon(this.serverUrl, this.selectedVm, this.userName, this.domain, passwordEnc, deviceId, clientType, localIp, appVersion, platform, emergencyflag, Constants.unsetValue, callback);
        AuthUtils.clearPasswd(passwordEnc);
    }

    /**
     * Refreshed before every logon so the local IP address matches the current network. It is
     * looked up through NetInfoUtils for serverUrl, and the device id uses the same binding
     * identifier as the VM list requests.
     */
    private void initDeviceInfo() {
        deviceId = NetInfoUtils.getDeviceBindingIdentifier(this);
        clientType = "accessclient_android";
        localIp = NetInfoUtils.getLocalIpAddressFromSocket(this, this.serverUrl);
        appVersion = VersionUtils.getAppVersionName(this);
        platform = "ANDROID";
    }

    /**
     * Renews the login token. It returns false and shows the login-timeout toast either when no
     * password was saved (passwordRight 0), without contacting the server, or when
     * WIInterface.reGetToken fails. Every caller here closes the activity when it returns false.
     */
    final boolean reGetToken(String serverUrl, String logonName, char[] password, Context context, int isBs) {
        Log.i("LocalWIActivity", "reGetToken begin.");
        if (this.passwordRight == 0) {
            Log.i("LocalWIActivity", "Not saved password, reGetToken failed!!!");
            this.errorHandler.showErrorCodeToast(getString(R.string.login_timeout));
            return false;
        } else if (WIInterface.reGetToken(serverUrl, logonName, password, context, isBs)) {
            return true;
        } else {
            this.errorHandler.showErrorCodeToast(getString(R.string.login_timeout));
            return false;
        }
    }

    /**
     * Adds the app to favorites when its flag is 0 and removes it otherwise. A null reply or any
     * error code other than the expiry codes reports failure to handleFavoriteResult. An expired
     * login renews the token and resends the same request with this same callback, so the retry's
     * reply goes through the same handling; if renewal fails, the activity closes.
     */
    private void toggleFavorite(final AppModel temp, final int position) {
        if (temp == null) {
            return;
        }
        final boolean addFavorite = temp.getFavoriteFlag() == 0;
        WIInterface.favoriteApp(this.serverUrl, this.userName, this.domain, temp, addFavorite, Constants.unsetValue, new WIInterface.OnResultCallback<FavorityRsp>() {
            @Override
            public void onResult(FavorityRsp rsp) {
                if (rsp == null) {
                    Log.w("LocalWIActivity", "favoriteApp failed! rsp is null.");
                    LocalWIActivity.this.handleFavoriteResult(temp, false, addFavorite, position);
                } else if (rsp.getResultCode() == 0) {
                    LocalWIActivity.this.handleFavoriteResult(temp, true, addFavorite, position);
                } else if (rsp.getResultCode() == 410409 || rsp.getResultCode() == 410202) {
                    char[] passwordDesBase64 = AuthUtils.getToken(LocalWIActivity.this.userName);
                    if (LocalWIActivity.this.reGetToken(LocalWIActivity.this.serverUrl, LocalWIActivity.this.userName, passwordDesBase64, LocalWIActivity.this, Constants.unsetValue)) {
                        AuthUtils.clearPasswd(passwordDesBase64);
                        WIInterface.favoriteApp(LocalWIActivity.this.serverUrl, LocalWIActivity.this.userName, LocalWIActivity.this.domain, temp, addFavorite, Constants.unsetValue, this);
                        return;
                    }
                    LocalWIActivity.this.finish();
                } else {
                    LocalWIActivity.this.handleFavoriteResult(temp, false, addFavorite, position);
                }
            }
        });
    }

    /**
     * Passes isNeedShowTips as false, so an app logon started from here never posts message 11.
     */
    private void startAppLogin(AppModel temp) {
        if (temp == null) {
            return;
        }
        Log.i("LocalWIActivity", "Start login app. appname: " + temp.getName() + ", appID: " + temp.getAppId());
        loginApp(false, temp);
    }

    /**
     * Called only from toggleFavorite's callback. On success it posts 8 (removed) or 7 (added)
     * with the position, and the handler runs later on the UI thread. The flag on temp is
     * therefore already updated when the favorites fragment reads the list.
     */
    void handleFavoriteResult(AppModel temp, boolean result, boolean addFavorite, int position) {
        // On failure, the favorites fragment is told with a null app and position -1, and no flag
        // changes. Message 6 redraws the all-apps stars from the unchanged flags.
        if (!result) {
            this.myAppFragment.onFavoriteRemoved(null, -1, false);
            if (uiHandler != null) {
                uiHandler.sendEmptyMessage(6);
            }
            return;
        }
        if (!addFavorite) {
            Message message = new Message();
            message.what = 8;
            message.arg1 = position;
            if (uiHandler != null) {
                uiHandler.sendMessage(message);
            }
            temp.setFavoriteFlag(0);
        } else {
            Message message2 = new Message();
            message2.what = 7;
            message2.arg1 = position;
            if (uiHandler != null) {
                uiHandler.sendMessage(message2);
            }
            temp.setFavoriteFlag(1);
        }
        // The all-apps tab is 2 when desktops exist and 1 otherwise. When the user is on another
        // tab, the entry in appList with the same app id gets the new flag and message 12 redraws
        // the list. For example, removing a favorite from the my-apps tab (1) with 3 VMs updates
        // the all-apps star as well. Only the first matching id is updated.
        int allappTab = 1;
        if (this.vmCount != 0) {
            allappTab = 2;
        }
        if (this.tabHost.getCurrentTab() != allappTab) {
            Iterator<AppModel> appIterator = this.appList.iterator();
            while (appIterator.hasNext()) {
                AppModel beforeApp = appIterator.next();
                if (beforeApp.getAppId().equals(temp.getAppId())) {
                    beforeApp.setFavoriteFlag(addFavorite ? 1 : 0);
                    Message message3 = new Message();
                    message3.what = 12;
                    if (uiHandler != null) {
                        uiHandler.sendMessage(message3);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Copies the login values from the extras into fields and returns false when the activity
     * cannot continue. A null bundle throws inside the first try and returns false. An empty
     * server URL or an empty encrypted password also returns false, while an empty user name is
     * only logged. A decrypt failure is logged and leaves the AuthUtils token unset.
     */
    private boolean analyzeParam(Bundle b) {
        try {
            this.userId = b.getInt("_id");
            this.rememberPassword = b.getInt("userrememberpassword");
            this.serverName = b.getString("servername");
            this.vmCount = b.getInt("vmcount");
            this.appCount = b.getInt("appcount");
            this.cloudMode = b.getString("cloudmode");
        } catch (Exception e) {
            Log.e("LocalWIActivity", "Get parameter failed! exception: " + e);
            return false;
        }
        this.serverUrl = b.getString("serverurl");
        if (TextUtils.isEmpty(this.serverUrl)) {
            Log.e("LocalWIActivity", "Read ServerUrl Error!");
            return false;
        }
        // The whole URL is lowercased before the scheme is checked, so an uppercase HTTP scheme is
        // still recognised.
        this.serverUrl = this.serverUrl.toLowerCase(Locale.ENGLISH);
        this.userName = b.getString("username");
        if (TextUtils.isEmpty(this.userName)) {
            Log.e("LocalWIActivity", "Read UserName Error!");
        }
        this.userPassword = b.getString("userpassword");
        if (TextUtils.isEmpty(this.userPassword)) {
            Log.e("LocalWIActivity", "Read UserPassword Error!");
            return false;
        }
        try {
            AuthUtils.setToken(KmcEncrypter.decrypt(this.userPassword), this.userName);
        } catch (Exception e2) {
            Log.e("LocalWIActivity", "Decrypt Error!");
        }
        // Forces https: an http scheme is replaced (its 7 characters are cut off) and a URL with
        // no scheme gets https prepended; an https URL is kept as it is.
        if (this.serverUrl.startsWith("https://") || this.serverUrl.startsWith("http://")) {
            if (!this.serverUrl.startsWith("https://") && this.serverUrl.startsWith("http://")) {
                this.serverUrl = "https://" + this.serverUrl.substring(7);
            }
        } else {
            this.serverUrl = "https://" + this.serverUrl;
        }
        this.domain = b.getString("domain");
        this.ignoreCert = b.getInt("ignorecert");
        this.guestLogin = b.getInt("guestlogin");
        this.emergencyLogin = b.getBoolean("isEmergencyLogin");
        this.passwordRight = b.getInt("ispasswordright");
        return true;
    }

    /**
     * Called from the desktop fragment and from message 21. It clears busy so a later cancel no
     * longer closes the activity, refreshes the device info, shows a cancellable dialog and stores
     * the VM that loginVm and loadVmSession read.
     */
    @Override
    public void onVmConnect(VmModel temp) {
        if (temp == null) {
            return;
        }
        Log.i("LocalWIActivity", "onStartConnect: Start connect the VM, vmname: " + temp.getName());
        this.busy = false;
        initDeviceInfo();
        showProgressDialog(true);
        this.selectedVm = temp;
        loginVm();
    }

    /**
     * When no app object is passed, index selects from appList; clicks before the list is loaded
     * are ignored.
     */
    @Override
    public void onAppClick(int index, AppModel temp) {
        if (this.appList == null) {
            return;
        }
        this.busy = false;
        initDeviceInfo();
        if (temp == null) {
            temp = this.appList.get(index);
        }
        startAppLogin(temp);
    }

    /**
     * The position sent with the removal is the app's index in appList, so an app not in the list
     * gives -1 and message 8 then passes a null app to the favorites fragment.
     */
    @Override
    public boolean onDeleteFavorite(AppModel temp, int position) {
        Log.i("LocalWIActivity", "Begin delete favorite app, appname: " + temp.getName());
        toggleFavorite(temp, this.appList.indexOf(temp));
        return true;
    }

    /**
     * Turns the VM logon reply into a connect command that includes the selected VM's farm id,
     * marks the session as a desktop (type 0, not app), and asks the SDK to connect with this
     * activity as the callback.
     */
    public void loadVmSession(VmLogonRsp rsp) {
        Log.i("LocalWIActivity", "Begin load hwcloud, start VDI HDPClient.");
        rsp.setUserName(this.userName);
        String vmLogonRspParam = rsp.toCmd(this.selectedVm.getFarmId());
        SessionType.setSessionTypeApp(false);
        SessionType.setSessionType(0);
        final String thinClientUrl = vmLogonRspParam;
        Log.i("LocalWIActivity", "Begin doConnectBackground, url: ");
        this.hdpSdk.HdpConnect(thinClientUrl, this);
    }

    /**
     * Builds the command as the reply's command followed by the app's farm id and a userSid
     * parameter. A session type of "2" marks an application session (type 2), and anything else
     * gives type 1. onActivityResult later uses the app flag to log off type-2 sessions after a
     * shutdown.
     */
    public void loadAppSession(AppLogonRsp rsp, AppModel appInfoFromDB) {
        Log.i("LocalWIActivity", "Begin load hwcloud, start SBC HDPClient.");
        rsp.setUserName(this.userName);
        String appUrl = rsp.toCmd() + appInfoFromDB.getFarmId();
        String appUrl2 = appUrl + "&" + "userSid" + "=" + appInfoFromDB.getUserSid();
        if (rsp.getSessionType().equals("2")) {
            SessionType.setSessionTypeApp(true);
            SessionType.setSessionType(2);
        } else {
            SessionType.setSessionTypeApp(false);
            SessionType.setSessionType(1);
        }
        final String thinClientUrl = appUrl2;
        Log.i("LocalWIActivity", "Begin doConnectBackground, url: ");
        this.hdpSdk.HdpConnect(thinClientUrl, this);
    }

    /**
     * Opened through message 51. It forwards the current login fields plus two values copied from
     * the starting intent; the new encrypted password comes back under request code 2003 in
     * onActivityResult.
     */
    public void openChangePassword() {
        Intent intent = new Intent(this, ChangeUserPwdActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        bundle.putString("servername", this.serverName);
        bundle.putString("serverurl", this.serverUrl);
        bundle.putString("username", this.userName);
        bundle.putString("userpassword", this.userPassword);
        bundle.putInt("_id", this.userId);
        bundle.putInt("userrememberpassword", this.rememberPassword);
        bundle.putString("domain", this.domain);
        bundle.putInt("ignorecert", this.ignoreCert);
        bundle.putBoolean("isLogin", false);
        bundle.putString("companyId", getIntent().getStringExtra("companyId"));
        bundle.putString("apn_settings", getIntent().getStringExtra("apn_settings"));
        intent.putExtras(bundle);
        startActivityForResult(intent, 2003);
    }

    /**
     * Fetches the app list only when none is loaded yet and apps exist. After a successful reply
     * the list replaces appList, message 5 shows it in the all-apps fragment, and the reply is
     * cached in LibHDP so the next onCreate can start from it. Icons are then requested for the
     * current appList.
     */
    public void loadAppList() {
        if (this.appList == null && this.appCount != 0) {
            Log.i("LocalWIActivity", "Start get app list.");
            WIInterface.getAppList(this.serverUrl, new WIInterface.OnResultCallback<GetVMListRsp>() {
                @Override
                public void onResult(GetVMListRsp rsp) {
                    GetVMListRsp mgetVmListRsp = rsp;
                    if (rsp != null) {
                        // The token is read before the result code is checked; it is wiped after
                        // the renewal attempt, unless the renewal fails, in which case the method
                        // returns first.
                        char[] passwordDesBase64 = AuthUtils.getToken(LocalWIActivity.this.userName);
                        if (rsp.getResultCode() == 410409 || rsp.getResultCode() == 410202) {
                            if (!LocalWIActivity.this.reGetToken(LocalWIActivity.this.serverUrl, LocalWIActivity.this.userName, passwordDesBase64, LocalWIActivity.this, Constants.unsetValue)) {
                                LocalWIActivity.this.finish();
                                return;
                            }
                            // After a renewal the reply is discarded and the same callback is
                            // issued again, so the list and icons are handled when the second
                            // reply arrives.
                            mgetVmListRsp = null;
                            WIInterface.getAppList(LocalWIActivity.this.serverUrl, this);
                        }
                        AuthUtils.clearPasswd(passwordDesBase64);
                        if (mgetVmListRsp != null && mgetVmListRsp.getResultCode() == 0) {
                            LocalWIActivity.this.appList = mgetVmListRsp.getAppInfos();
                            if (LocalWIActivity.this.appList == null) {
                                return;
                            }
                            Message message = new Message();
                            message.what = 5;
                            if (LocalWIActivity.uiHandler != null) {
                                LocalWIActivity.uiHandler.sendMessage(message);
                            }
                            LibHDP.setAppListRsp(mgetVmListRsp);
                        }
                        WIInterface.getAppIcon(LocalWIActivity.this.serverUrl, LocalWIActivity.this.appList, new WIInterface.OnResultCallback<GetAppIconRsp>() {
                            @Override
                            public void onResult(GetAppIconRsp appIconRsp) {
                                // Without icon data nothing changes and the progress dialog and
                                // busy flag are left as they are.
                                if (appIconRsp == null || appIconRsp.getIconInfos() == null) {
                                    return;
                                }
                                Iterator<IconInfoModel> iconIterator = appIconRsp.getIconInfos().iterator();
                                while (iconIterator.hasNext()) {
                                    IconInfoModel mIconInfoModel = iconIterator.next();
                                    String icon = mIconInfoModel.getIcon();
                                    String appid = mIconInfoModel.getAppId();
                                    int k = 0;
                                    Iterator<AppModel> appIterator = LocalWIActivity.this.appList.iterator();
                                    while (appIterator.hasNext()) {
                                        AppModel temp = appIterator.next();
                                        if (temp.getAppId().equals(appid)) {
                                            // Type-1 apps and apps with no icon string get the
                                            // desktop drawable; others get the bitmap decoded from
                                            // the string. k counts along appList in step with the
                                            // iterator, so get(k) is the same entry as temp.
                                            if (1 == LocalWIActivity.this.appList.get(k).getAppType() || icon == null) {
                                                temp.setIcon(BitmapFactory.decodeResource(LocalWIActivity.this.getResources(), R.drawable.tab_desktop));
                                            } else {
                                                temp.setIcon(LibHDP.stringToBitmap(icon));
                                            }
                                        }
                                        k++;
                                    }
                                }
                                // Second pass: every type-1 app is reset to the desktop drawable,
                                // and each favorite posts message 7 with its index. For example,
                                // with three apps where only index 1 is a favorite, one message 7
                                // with arg1 1 is posted. Message 16 follows only when no app is a
                                // favorite, and message 6 then refreshes the all-apps view.
                                int i = 0;
                                boolean bIsMydesktop = true;
                                for (AppModel tempApp : LocalWIActivity.this.appList) {
                                    if (tempApp.getAppType() == 1) {
                                        Bitmap bitmap2 = BitmapFactory.decodeResource(LocalWIActivity.this.getResources(), R.drawable.tab_desktop);
                                        LocalWIActivity.this.appList.get(i).setIcon(bitmap2);
                                    }
                                    if (LocalWIActivity.this.appList.get(i) != null && LocalWIActivity.this.appList.get(i).getFavoriteFlag() == 1) {
                                        Message message = new Message();
                                        message.what = 7;
                                        message.arg1 = i;
                                        message.arg2 = i;
                                        if (LocalWIActivity.uiHandler != null) {
                                            LocalWIActivity.uiHandler.sendMessage(message);
                                        }
                                        bIsMydesktop = false;
                                    }
                                    i++;
                                }
                                if (bIsMydesktop) {
                                    Message msg = new Message();
                                    msg.what = 16;
                                    if (LocalWIActivity.uiHandler != null) {
                                        LocalWIActivity.uiHandler.sendMessage(msg);
                                    }
                                }
                                Message message3 = new Message();
                                message3.what = 6;
                                if (LocalWIActivity.uiHandler != null) {
                                    LocalWIActivity.uiHandler.sendMessage(message3);
                                }
                                // The initial load ends here, so busy is cleared and a later
                                // cancel no longer closes the activity.
                                LocalWIActivity.this.dismissProgressDialog();
                                LocalWIActivity.this.busy = false;
                            }
                        });
                    }
                }
            });
        } else {
            Log.i("LocalWIActivity", "Start check app list, size: " + this.appList.size());
        }
    }

    @Override
    public void onHeartbeat() {
        // Periodically refreshes the VM list. On success, message 9 repopulates the desktop pages.
        WIInterface.getVmList(this.serverUrl, NetInfoUtils.getDeviceBindingIdentifier(this), new WIInterface.OnResultCallback<GetVMListRsp>() {
            @Override
            public void onResult(GetVMListRsp mgetVmListRsp) {
                // A null reply is ignored without any message or toast.
                if (mgetVmListRsp != null) {
                    int nResultCode = mgetVmListRsp.getResultCode();
                    if (nResultCode == 0) {
                        LocalWIActivity.this.vmList = mgetVmListRsp.getVms();
                        if (LocalWIActivity.this.vmList != null) {
                            Message message = new Message();
                            message.what = 9;
                            if (LocalWIActivity.uiHandler != null) {
                                LocalWIActivity.uiHandler.sendMessage(message);
                            }
                        }
                    } else if (mgetVmListRsp.getResultCode() == 410409 || mgetVmListRsp.getResultCode() == 410202) {
                        Log.i("LocalWIActivity", "Login timeout, need reGetToken. isAnonymous=" + LocalWIActivity.this.guestLogin);
                        // Guest logins cannot renew, so the expiry code is shown and the activity
                        // closes.
                        if (LocalWIActivity.this.guestLogin == 1) {
                            LocalWIActivity.this.errorHandler.showErrorCode(mgetVmListRsp.getResultCode());
                            LocalWIActivity.this.finish();
                            return;
                        }
                        // Unlike the other renewals this one reads the stored encrypted password
                        // from the saved server row for userId rather than the AuthUtils token. If
                        // the row is missing it returns without renewing and without closing.
                        LocalWIActivity.this.serverListAdapter = new ServerListAdapter(LocalWIActivity.this);
                        LocalWIActivity.this.serverListAdapter.open();
                        Cursor cursor = LocalWIActivity.this.serverListAdapter.queryById(LocalWIActivity.this.userId);
                        if (cursor == null || !cursor.moveToFirst()) {
                            LocalWIActivity.this.serverListAdapter.close();
                            return;
                        }
                        char[] passwordDesBase642 = KmcEncrypter.decryptPassWord(cursor.getString(cursor.getColumnIndex("userpassword")));
                        cursor.close();
                        LocalWIActivity.this.serverListAdapter.close();
                        if (LocalWIActivity.this.reGetToken(LocalWIActivity.this.serverUrl, LocalWIActivity.this.userName, passwordDesBase642, LocalWIActivity.this, Constants.unsetValue)) {
                            AuthUtils.clearPasswd(passwordDesBase642);
                            String uuid = NetInfoUtils.getDeviceBindingIdentifier(LocalWIActivity.this);
                            // Reissues the VM list request with this same callback, so a second
                            // reply goes through the same handling.
                            WIInterface.getVmList(LocalWIActivity.this.serverUrl, uuid, this);
                            return;
                        }
                        LocalWIActivity.this.finish();
                    } else if (nResultCode != 0 && -10 != nResultCode) {
                        LocalWIActivity.this.errorHandler.showErrorCode(nResultCode);
                        LocalWIActivity.this.dismissProgressDialog();
                    }
                }
            }
        });
    }

    /**
     * When an app object is given, the position is recomputed as its index in appList by app id;
     * the last match wins. For example, an app whose id sits at index 4 toggles with position 4
     * whatever position was passed. Otherwise the app is taken from appList at the given position.
     */
    @Override
    public boolean onAppLongClick(View view, int postion, AppModel appModel) {
        AppModel temp;
        if (appModel != null) {
            int index = 0;
            for (AppModel tempData : this.appList) {
                if (TextUtils.equals(tempData.getAppId(), appModel.getAppId())) {
                    postion = index;
                }
                index++;
            }
            temp = appModel;
        } else {
            temp = this.appList.get(postion);
        }
        if (temp == null) {
            return false;
        }
        toggleFavorite(temp, postion);
        return true;
    }

    /**
     * The all-apps tab is index 2 when desktops exist and 1 otherwise.
     */
    @Override
    public void showDefaultTab() {
        int tabId = 2;
        if (this.vmCount == 0) {
            tabId = 1;
        }
        this.tabHost.setCurrentTab(tabId);
    }

    /**
     * Stores the requested index and fetches a fresh VM list before connecting. On success,
     * message 21 rebuilds the desktop pages and connects to vmList at that index, so the index
     * refers to the new list. Expiry handling is the same as in onHeartbeat.
     */
    @Override
    public void onConnectClick(int index) {
        this.vmIndex = index;
        Log.i("LocalWIActivity", "enterVM begin.");
        showProgressDialog(true);
        WIInterface.getVmList(this.serverUrl, NetInfoUtils.getDeviceBindingIdentifier(this), new WIInterface.OnResultCallback<GetVMListRsp>() {
            @Override
            public void onResult(GetVMListRsp mgetVmListRsp) {
                if (mgetVmListRsp != null) {
                    int nResultCode = mgetVmListRsp.getResultCode();
                    if (nResultCode == 0) {
                        LocalWIActivity.this.vmList = mgetVmListRsp.getVms();
                        if (LocalWIActivity.this.vmList != null) {
                            Message message = new Message();
                            message.what = 21;
                            if (LocalWIActivity.uiHandler != null) {
                                LocalWIActivity.uiHandler.sendMessage(message);
                            }
                        }
                    } else if (mgetVmListRsp.getResultCode() == 410409 || mgetVmListRsp.getResultCode() == 410202) {
                        Log.i("LocalWIActivity", "Login timeout, need reGetToken. isAnonymous=" + LocalWIActivity.this.guestLogin);
                        if (LocalWIActivity.this.guestLogin == 1) {
                            LocalWIActivity.this.errorHandler.showErrorCode(mgetVmListRsp.getResultCode());
                            LocalWIActivity.this.finish();
                            return;
                        }
                        LocalWIActivity.this.serverListAdapter = new ServerListAdapter(LocalWIActivity.this);
                        LocalWIActivity.this.serverListAdapter.open();
                        Cursor cursor = LocalWIActivity.this.serverListAdapter.queryById(LocalWIActivity.this.userId);
                        if (cursor == null || !cursor.moveToFirst()) {
                            LocalWIActivity.this.serverListAdapter.close();
                            return;
                        }
                        char[] passwordDesBase642 = KmcEncrypter.decryptPassWord(cursor.getString(cursor.getColumnIndex("userpassword")));
                        cursor.close();
                        LocalWIActivity.this.serverListAdapter.close();
                        if (LocalWIActivity.this.reGetToken(LocalWIActivity.this.serverUrl, LocalWIActivity.this.userName, passwordDesBase642, LocalWIActivity.this, Constants.unsetValue)) {
                            AuthUtils.clearPasswd(passwordDesBase642);
                            String uuid = NetInfoUtils.getDeviceBindingIdentifier(LocalWIActivity.this);
                            WIInterface.getVmList(LocalWIActivity.this.serverUrl, uuid, this);
                            return;
                        }
                        LocalWIActivity.this.finish();
                    } else if (nResultCode != 0 && -10 != nResultCode) {
                        LocalWIActivity.this.errorHandler.showErrorCode(nResultCode);
                        LocalWIActivity.this.dismissProgressDialog();
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100 is the session return and 2003 the change-password return; other request codes are
        // ignored.
        switch (requestCode) {
            case 100:
                Log.d("LocalWIActivity", "R.layout.activity_session, resultCode=" + resultCode);
                // Android delivers onActivityResult before onResume, while the handler may still
                // be null from onPause, so it is recreated here; the delayed disconnect below
                // depends on it.
                if (uiHandler == null) {
                    uiHandler = new UiHandler(this);
                }
                if (data != null) {
                    boolean isShutdown = data.getBooleanExtra("extra_hw_shutdown_vm", false);
                    HwCloudParam hwCloudParam = (HwCloudParam) data.getParcelableExtra("extra_hw_cloud_param");
                    // After a shutdown from the session window, the user's sessions are fetched.
                    // Each type-2 session is logged off with the farm id from the returned
                    // parameters, but only while the current session is marked as an app session.
                    if (isShutdown && hwCloudParam != null) {
                        final HwCloudParam srvUrlParam = hwCloudParam;
                        WIInterface.getSessionInfo(this.serverUrl, AuthUtils.getUser(), LibHDP.getDomain(), Constants.unsetValue, new WIInterface.OnResultCallback<SessionInfoRsp>() {
                            @Override
                            public void onResult(SessionInfoRsp rsp) {
                                if (rsp == null) {
                                    Log.i("LocalWIActivity", "logoffAPSSession failed! getSessionInfo failed!");
                                } else if (rsp.getResultCode() == 0) {
                                    if (rsp.getSessionInfoList() != null && rsp.getSessionInfoList().size() > 0) {
                                        for (SessionInfo info : rsp.getSessionInfoList()) {
                                            if (info.getSessionType() == 2 && SessionType.isSessionTypeApp()) {
                                                WIInterface.logoffSession(LocalWIActivity.this.serverUrl, srvUrlParam.farmId, info.getSessionInfoId(), LocalWIActivity.this);
                                            }
                                        }
                                    }
                                } else if (rsp.getResultCode() == 410409 || rsp.getResultCode() == 410202) {
                                    // Renews with the AuthUtils token and retries the same
                                    // request; a failed renewal stops here without closing the
                                    // activity.
                                    char[] passwordDesBase64 = AuthUtils.getToken(AuthUtils.getUser());
                                    boolean tokenRenewed = WIInterface.reGetToken(LocalWIActivity.this.serverUrl, AuthUtils.getUser(), passwordDesBase64, LocalWIActivity.this, Constants.unsetValue);
                                    AuthUtils.clearPasswd(passwordDesBase64);
                                    if (tokenRenewed) {
                                        WIInterface.getSessionInfo(LocalWIActivity.this.serverUrl, AuthUtils.getUser(), LibHDP.getDomain(), Constants.unsetValue, this);
                                    }
                                }
                            }
                        });
                    }
                    // The error code is shown once here, since onStart has already run.
                    this.vmErrorCode = data.getIntExtra("vm_error_code", 0);
                    if (this.vmErrorCode != 0) {
                        this.errorHandler.showErrorWithDetails(this.vmErrorCode, "", 50);
                        this.vmErrorCode = 0;
                    }
                }
                // RESULT_OK disconnects the SDK 35 ms later through the handler; result 202 only
                // shows a toast. Every case dismisses the progress dialog.
                if (resultCode == -1) {
                    Log.i("LocalWIActivity", "onActivityResult: Before vmTerm. ");
                    uiHandler.postDelayed(new Runnable() {
                        public void run() {
                            LocalWIActivity.this.hdpSdk.HdpDisConnect();
                        }
                    }, 35);
                } else if (resultCode == 202) {
                    this.errorHandler.showErrorMessageToast(getString(R.string.no_active_app_confirm_exit));
                }
                dismissProgressDialog();
                return;
            case 2003:
                // Result 1 carries the new encrypted password, which replaces userPassword and is
                // decrypted into the token so later renewals use it.
                if (resultCode == 1) {
                    this.userPassword = data.getStringExtra("CHANGE_PWD");
                    if (this.userPassword != null) {
                        AuthUtils.setToken(KmcEncrypter.decrypt(this.userPassword), this.userName);
                    }
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // 2 is Configuration.ORIENTATION_LANDSCAPE, which switches to the side tab column;
        // portrait shows the normal tab bar and hides the column.
        if (newConfig.orientation == 2) {
            layoutVerticalTabs();
        } else {
            this.tabHost.setVisibility(View.VISIBLE);
            ((LinearLayout) findViewById(R.id.verticleLayout)).setVisibility(View.GONE);
        }
        // The my-apps fragment only has data when apps exist; it is given 5 and 3 in landscape and
        // 4 and 4 in portrait.
        if (this.appCount != 0) {
            MyAppFragment myAppFragment2 = this.myAppFragment;
            int orientation = newConfig.orientation;
            if (orientation == 2) {
                myAppFragment2.updateGrid(5, 3, orientation);
            } else {
                myAppFragment2.updateGrid(4, 4, orientation);
            }
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("LocalWIActivity", "onCreate.");
        super.onCreate(savedInstanceState);
        AhdpApplication.getInstance().addActivity(this);
        this.clipboardManager = (ClipboardManager) getSystemService("clipboard");
        Intent mClipServiceIntent = new Intent(this, MemCacheService.class);
        mClipServiceIntent.setAction(IMemCacheService.class.getName());
        // The flags are BIND_AUTO_CREATE and BIND_IMPORTANT. serviceBound becomes true as soon as
        // the bind request is accepted.
        this.serviceBound = bindService(mClipServiceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        this.fullScreenUtils = new FullScreenUtils(this);
        this.fullScreenUtils.hideStatusOrNavigationBar();
        showProgressDialog(true);
        // Any earlier watchdog is cancelled before a new one is scheduled, so only one timeout
        // task is pending.
        if (this.timer != null) {
            this.timer.cancel();
            this.timer.purge();
            this.timer = null;
        }
        // Runs on the Timer thread after 25000 ms. If a progress dialog is still showing, the
        // toast is posted to the UI thread and the dialog is dismissed; dismissProgressDialog
        // posts itself as well.
        TimerTask timeoutTask = new TimerTask() {
            public void run() {
                if (LocalWIActivity.this.progressDialog != null && LocalWIActivity.this.progressDialog.isShowing()) {
                    LocalWIActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(LocalWIActivity.this, R.string.wait_timeout, Toast.LENGTH_SHORT).show();
                        }
                    });
                    LocalWIActivity.this.dismissProgressDialog();
                }
            }
        };
        this.timer = new Timer();
        this.timer.schedule(timeoutTask, 25000);
        this.busy = true;
        Intent i = getIntent();
        // Returns before setContentView, leaving the dialog and watchdog running with no layout.
        if (i == null) {
            return;
        }
        try {
            if (!analyzeParam(i.getExtras())) {
                Log.e("LocalWIActivity", "analyzeParam failed finish");
                finish();
                return;
            }
        } catch (Exception ex) {
            Log.e("LocalWIActivity", "Exception:" + ex.getMessage());
            finish();
            return;
        }
        this.errorHandler = new HandleErrorCode(this, this.serverUrl);
        setContentView(R.layout.main_tab_layout);
        Log.i("LocalWIActivity", "analyzeParam success vmcount:" + this.vmCount + " appcount:" + this.appCount);
        ImageView mydesktopImage = (ImageView) findViewById(R.id.mydesktop_im);
        ImageView myappImage = (ImageView) findViewById(R.id.myapp_im);
        ImageView allappImage = (ImageView) findViewById(R.id.allapp_im);
        TextView mydesktopTextView = (TextView) findViewById(R.id.mydesktop_tx);
        TextView myappTextView = (TextView) findViewById(R.id.myapp_tx);
        TextView allappTextView = (TextView) findViewById(R.id.allapp_tx);
        // Without VMs (which also covers both counts being 0) there are the two app tabs. With VMs
        // but no apps there is only the desktop tab. Otherwise all three tabs are shown. The
        // side-column images and texts are set to match.
        if (this.vmCount == 0) {
            this.fragmentClasses = new Class[]{MyAppFragment.class, AllAppFragment.class};
            this.tabIcons = new int[]{R.drawable.tab_myapp_select, R.drawable.tab_allapp};
            this.tabTitles = new int[]{R.string.my_app, R.string.all_app};
            this.tabTexts = new String[]{"", ""};
            mydesktopImage.setImageResource(R.drawable.tab_desktop);
            myappImage.setImageResource(R.drawable.tab_myapp_select);
            allappImage.setImageResource(R.drawable.tab_allapp);
            mydesktopTextView.setText(R.string.my_desktop);
            myappTextView.setText(R.string.my_app);
            allappTextView.setText(R.string.all_app);
        } else if (this.appCount == 0) {
            this.fragmentClasses = new Class[]{DesktopFragment.class};
            this.tabIcons = new int[]{R.drawable.tab_desktop_select};
            this.tabTitles = new int[]{R.string.my_desktop};
            this.tabTexts = new String[]{""};
            mydesktopImage.setImageResource(R.drawable.tab_desktop_select);
            myappImage.setImageResource(R.drawable.tab_myapp);
            allappImage.setImageResource(R.drawable.tab_allapp);
            mydesktopTextView.setText(R.string.my_desktop);
            myappTextView.setText(R.string.my_app);
            allappTextView.setText(R.string.all_app);
        } else {
            this.fragmentClasses = new Class[]{DesktopFragment.class, MyAppFragment.class, AllAppFragment.class};
            this.tabIcons = new int[]{R.drawable.tab_desktop_select, R.drawable.tab_myapp, R.drawable.tab_allapp};
            this.tabTitles = new int[]{R.string.my_desktop, R.string.my_app, R.string.all_app};
            this.tabTexts = new String[]{"", "", ""};
            mydesktopImage.setImageResource(R.drawable.tab_desktop_select);
            myappImage.setImageResource(R.drawable.tab_myapp);
            allappImage.setImageResource(R.drawable.tab_allapp);
            mydesktopTextView.setText(R.string.my_desktop);
            myappTextView.setText(R.string.my_app);
            allappTextView.setText(R.string.all_app);
        }
        uiHandler = new UiHandler(this);
        this.viewPager = (NonSwipeableViewPager) findViewById(R.id.pager);
        this.viewPager.setOnPageChangeListener(this);
        this.inflater = LayoutInflater.from(this);
        this.tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // The pager id is the tab host's content container, and the tab spec tag is the localised
        // title.
        this.tabHost.setup(this, getSupportFragmentManager(), R.id.pager);
        this.tabHost.setOnTabChangedListener(this);
        this.tabHost.setBackgroundColor(Color.parseColor("#1a77c4"));
        int tabCount = this.tabTexts.length;
        for (int index = 0; index < tabCount; index++) {
            // Titles are resolved from the resource ids here, so tabTexts starts as empty
            // placeholders of the right length.
            this.tabTexts[index] = getString(this.tabTitles[index]);
            TabHost.TabSpec tabSpec = this.tabHost.newTabSpec(this.tabTexts[index]);
            View tabIndicatorView = this.inflater.inflate(R.layout.tab_content, null);
            ImageView tabImageView = (ImageView) tabIndicatorView.findViewById(R.id.tab_imageview);
            ((TextView) tabIndicatorView.findViewById(R.id.tab_textview)).setText(this.tabTexts[index]);
            tabImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            tabImageView.setImageResource(this.tabIcons[index]);
            this.tabHost.addTab(tabSpec.setIndicator(tabIndicatorView), this.fragmentClasses[index], null);
            this.tabHost.setTag(Integer.valueOf(index));
        }
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // The first layout follows the visible frame: wider than tall selects the side column,
        // matching the landscape branch of onConfigurationChanged.
        if (rect.width() > rect.height()) {
            layoutVerticalTabs();
        } else {
            this.tabHost.setVisibility(View.VISIBLE);
            ((LinearLayout) findViewById(R.id.verticleLayout)).setVisibility(View.GONE);
        }
        this.desktopFragment = new DesktopFragment();
        // The desktop fragment gets both counts and the cloud mode, and the emergency flag goes in
        // its arguments, before it is added to the pager.
        this.desktopFragment.setLaunchInfo(this.vmCount, this.appCount, this.cloudMode);
        this.myAppFragment = new MyAppFragment();
        this.allAppFragment = new AllAppFragment();
        this.desktopFragment.listener = this;
        this.myAppFragment.setFavoriteListener(this);
        Bundle args = new Bundle();
        args.putBoolean("isEmergencyLogin", this.emergencyLogin);
        this.desktopFragment.setArguments(args);
        Rect rect1 = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect1);
        float frameWidth = (float) rect1.width();
        float frameHeight = (float) rect1.height();
        // The my-apps fragment receives both sides of the visible frame, short side first.
        float shortSide = frameWidth > frameHeight ? frameHeight : frameWidth;
        float longSide = frameWidth > frameHeight ? frameWidth : frameHeight;
        this.myAppFragment.setScreenSize(shortSide, longSide);
        this.allAppFragment.setAllAppListener(this);
        LinearLayout mydesktopLayout = (LinearLayout) findViewById(R.id.mydesktop_verticle);
        LinearLayout myappLayout = (LinearLayout) findViewById(R.id.myapp_verticle);
        LinearLayout allappLayout = (LinearLayout) findViewById(R.id.allapp_verticle);
        // The fragment list and the visible side entries follow the same count rules as the tab
        // arrays: desktop only, the two app fragments, or all three.
        if (this.vmCount == 0 || this.appCount == 0) {
            if (this.vmCount != 0) {
                this.fragmentList.add(this.desktopFragment);
                mydesktopLayout.setVisibility(View.VISIBLE);
                myappLayout.setVisibility(View.GONE);
                allappLayout.setVisibility(View.GONE);
            } else if (this.appCount != 0) {
                this.fragmentList.add(this.myAppFragment);
                this.fragmentList.add(this.allAppFragment);
                mydesktopLayout.setVisibility(View.GONE);
                myappLayout.setVisibility(View.VISIBLE);
                allappLayout.setVisibility(View.VISIBLE);
            }
        } else {
            this.fragmentList.add(this.desktopFragment);
            this.fragmentList.add(this.myAppFragment);
            this.fragmentList.add(this.allAppFragment);
            mydesktopLayout.setVisibility(View.VISIBLE);
            myappLayout.setVisibility(View.VISIBLE);
            allappLayout.setVisibility(View.VISIBLE);
        }
        this.viewPager.setAdapter(new MyFragmentAdapter(getSupportFragmentManager(), this.fragmentList));
        // Registers this activity as the static listener for WIInterface and the SSL socket
        // factory, so their callbacks reach this instance.
        WIInterface.setListener(this);
        SSLSocketFactoryEx.setListener(this);
        GetVMListRsp getVmListRspFromCache = LibHDP.getVmListRsp();
        // A cached VM list is shown immediately through message 9, without waiting for a request.
        if (getVmListRspFromCache != null && (this.vmList = getVmListRspFromCache.getVms()) != null) {
            Message msgVmList = new Message();
            msgVmList.what = 9;
            if (uiHandler != null) {
                uiHandler.sendMessage(msgVmList);
            }
        }
        GetVMListRsp getAppListRspFromCache = LibHDP.getAppListRsp();
        // Leaving this block early still runs the SDK setup below
        loadCachedApps:
        {
            // With no cached app list nothing is loading, so busy is cleared and the dialog
            // dismissed now; otherwise both wait for the icon callback.
            if (getAppListRspFromCache == null) {
                this.busy = false;
                dismissProgressDialog();
            } else {
                Log.i("LocalWIActivity", "GetVMListRsp, resultCode: " + getAppListRspFromCache.getResultCode() + ", resultDesc:" + getAppListRspFromCache.getResultDesc());
                if (getAppListRspFromCache.getResultCode() == 0) {
                    this.appList = getAppListRspFromCache.getAppInfos();
                    if (this.appList == null) {
                        break loadCachedApps;
                    }
                    Message message = new Message();
                    message.what = 5;
                    if (uiHandler != null) {
                        uiHandler.sendMessage(message);
                    }
                }
                WIInterface.getAppIcon(this.serverUrl, this.appList, new WIInterface.OnResultCallback<GetAppIconRsp>() {
                    @Override
                    public void onResult(GetAppIconRsp appIconRsp) {
                        int k = 0;
                        // Without icon data every app gets the desktop drawable and each favorite
                        // is posted as message 7. The dialog is dismissed, but no message 6 or 16
                        // is posted on this path.
                        if (appIconRsp == null || appIconRsp.getIconInfos() == null) {
                            for (AppModel tempApp : LocalWIActivity.this.appList) {
                                Bitmap bitmap = BitmapFactory.decodeResource(LocalWIActivity.this.getResources(), R.drawable.tab_desktop);
                                LocalWIActivity.this.appList.get(k).setIcon(bitmap);
                                if (LocalWIActivity.this.appList.get(k) != null && LocalWIActivity.this.appList.get(k).getFavoriteFlag() == 1) {
                                    Message msg = new Message();
                                    msg.what = 7;
                                    msg.arg1 = k;
                                    msg.arg2 = k;
                                    if (LocalWIActivity.uiHandler != null) {
                                        LocalWIActivity.uiHandler.sendMessage(msg);
                                    }
                                }
                                k++;
                            }
                            LocalWIActivity.this.dismissProgressDialog();
                            return;
                        }
                        Iterator<IconInfoModel> iconIterator = appIconRsp.getIconInfos().iterator();
                        while (iconIterator.hasNext()) {
                            IconInfoModel mIconInfoModel = iconIterator.next();
                            String icon = mIconInfoModel.getIcon();
                            String appid = mIconInfoModel.getAppId();
                            int j = 0;
                            Iterator<AppModel> appIterator = LocalWIActivity.this.appList.iterator();
                            while (appIterator.hasNext()) {
                                AppModel temp = appIterator.next();
                                if (temp.getAppId().equals(appid)) {
                                    if (1 == LocalWIActivity.this.appList.get(j).getAppType() || icon == null) {
                                        temp.setIcon(BitmapFactory.decodeResource(LocalWIActivity.this.getResources(), R.drawable.tab_desktop));
                                    } else {
                                        temp.setIcon(LibHDP.stringToBitmap(icon));
                                    }
                                }
                                j++;
                            }
                        }
                        // Same marking pass as in loadAppList; k is still 0 here because the
                        // no-icon branch returned, so it indexes appList in step with the loop.
                        boolean bIsMydesktop = true;
                        for (AppModel tempApp2 : LocalWIActivity.this.appList) {
                            if (tempApp2.getAppType() == 1) {
                                Bitmap bitmap2 = BitmapFactory.decodeResource(LocalWIActivity.this.getResources(), R.drawable.tab_desktop);
                                LocalWIActivity.this.appList.get(k).setIcon(bitmap2);
                            }
                            if (LocalWIActivity.this.appList.get(k) != null && LocalWIActivity.this.appList.get(k).getFavoriteFlag() == 1) {
                                Message msg2 = new Message();
                                msg2.what = 7;
                                msg2.arg1 = k;
                                msg2.arg2 = k;
                                if (LocalWIActivity.uiHandler != null) {
                                    LocalWIActivity.uiHandler.sendMessage(msg2);
                                }
                                bIsMydesktop = false;
                            }
                            k++;
                        }
                        if (bIsMydesktop) {
                            Message msg3 = new Message();
                            msg3.what = 16;
                            if (LocalWIActivity.uiHandler != null) {
                                LocalWIActivity.uiHandler.sendMessage(msg3);
                            }
                        }
                        Message message4 = new Message();
                        message4.what = 6;
                        if (LocalWIActivity.uiHandler != null) {
                            LocalWIActivity.uiHandler.sendMessage(message4);
                        }
                        LocalWIActivity.this.dismissProgressDialog();
                        LocalWIActivity.this.busy = false;
                    }
                });
            }
        }
        // Gives the action provider the handler that exists at this point.
        PlusActionProvider.setHandler(uiHandler);
        // The SDK is created after all listeners and caches are set up; loadVmSession,
        // loadAppSession and onActivityResult use this instance, and onDestroy uninitialises it.
        this.hdpSdk = new HwHdpSdk();
        this.hdpSdk.HdpInit(this, null);
    }

    @Override
    @SuppressLint({"InlinedApi"})
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d("LocalWIActivity", "create menu");
        ActionBar actionBar = getActionBar();
        actionBar.setCustomView(getLayoutInflater().inflate(R.layout.userlist_menu, null));
        // 16 is ActionBar.DISPLAY_SHOW_CUSTOM, so only the inflated custom view is displayed.
        actionBar.setDisplayOptions(16);
        float width = (float) getWindow().getDecorView().getWidth();
        float height = (float) getWindow().getDecorView().getHeight();
        // width becomes the shorter side of the decor view. For 1080 px the exit icon is 162 px
        // wide, or 108 px in PC mode, and the user name text is 37.8 px, or 32.4 px in PC mode.
        if (width > height) {
            width = height;
        }
        ((RelativeLayout) findViewById(R.id.userlist_menu)).setPadding(0, (int) (((float) actionBar.getHeight()) * 0.183f), 0, (int) (((float) actionBar.getHeight()) * 0.183f));
        ImageView exit = (ImageView) findViewById(R.id.user_menu_exit);
        RelativeLayout.LayoutParams exiv = (RelativeLayout.LayoutParams) exit.getLayoutParams();
        if (PcModeUtils.isInPCMode(this) || PcModeUtils.isInPadPCMode()) {
            exiv.width = (int) (0.1f * width);
        } else {
            exiv.width = (int) (0.15f * width);
        }
        exit.setLayoutParams(exiv);
        exit.setPadding((int) (0.0167f * width), (int) (((float) actionBar.getHeight()) * 0.05f), (int) (0.0167f * width), (int) (((float) actionBar.getHeight()) * 0.05f));
        exit.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                // 1 is MotionEvent.ACTION_UP; every other action is consumed with no effect, so
                // the exit dialog opens once per tap.
                if (1 != event.getAction()) {
                    return true;
                }
                LocalWIActivity.this.setResult(0);
                LocalWIActivity.this.showExitDialog();
                return true;
            }
        });
        TextView text = (TextView) findViewById(R.id.user_menu_text);
        if (PcModeUtils.isInPCMode(this) || PcModeUtils.isInPadPCMode()) {
            text.setTextSize(0, 0.03f * width);
        } else {
            text.setTextSize(0, 0.035f * width);
        }
        text.setText(this.userName);
        // Guest logins get no option menu items, only the custom bar.
        if (this.guestLogin == 0) {
            getMenuInflater().inflate(R.menu.main, menu);
        }
        return true;
    }

    /**
     * Message 50 cancels the pending WI request. The activity closes only while busy, that is
     * during the initial load; after a click the dialog just closes.
     */
    @Override
    public void onCustomProgressCancel() {
        Message msgCancel = new Message();
        msgCancel.what = 50;
        if (uiHandler != null) {
            uiHandler.sendMessage(msgCancel);
        }
        if (this.busy) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the watchdog so it cannot touch a destroyed activity, then releases the SDK.
        super.onDestroy();
        if (this.timer != null) {
            this.timer.cancel();
            this.timer.purge();
            this.timer = null;
        }
        if (this.hdpSdk != null) {
            this.hdpSdk.HdpUnInit();
        }
        // Unbinds whenever the bind request was accepted, even if no connection arrived yet.
        if (this.serviceBound) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
        }
    }

    @Override
    public void onDisCertificateWarning(int errorno) {
        Log.w("LocalWIActivity", "onDisCertificateWarning");
    }

    /**
     * Keeps the tab and its icons in step with the pager, and loads data for the page on first
     * view. What a position means depends on the counts: page 0 is the desktop when VMs exist and
     * my apps otherwise, and page 1 is my apps or all apps.
     */
    @Override
    public void onPageSelected(int arg0) {
        Log.i("LocalWIActivity", "Page select, arg0=" + arg0 + ", vmcount=" + this.vmCount + ", appcount=" + this.appCount);
        this.tabHost.setCurrentTab(arg0);
        int i = 0;
        switch (arg0) {
            case 0:
                if (this.vmCount != 0 && this.appCount != 0) {
                    this.tabIcons[0] = R.drawable.tab_desktop_select;
                    this.tabIcons[1] = R.drawable.tab_myapp;
                    this.tabIcons[2] = R.drawable.tab_allapp;
                    // The VM list is requested only when none is loaded yet. A null reply clears
                    // the cached list in LibHDP, and success posts message 9.
                    if (this.vmList == null) {
                        String uuid = NetInfoUtils.getDeviceBindingIdentifier(this);
                        WIInterface.getVmList(this.serverUrl, uuid, new WIInterface.OnResultCallback<GetVMListRsp>() {
                            @Override
                            public void onResult(GetVMListRsp mgetVmListRsp) {
                                if (mgetVmListRsp == null) {
                                    LibHDP.setVmListRsp(null);
                                    return;
                                }
                                if (mgetVmListRsp.getResultCode() == 0) {
                                    LocalWIActivity.this.vmList = mgetVmListRsp.getVms();
                                    if (LocalWIActivity.this.vmList != null) {
                                        Message message = new Message();
                                        message.what = 9;
                                        if (LocalWIActivity.uiHandler != null) {
                                            LocalWIActivity.uiHandler.sendMessage(message);
                                        }
                                    }
                                }
                            }
                        });
                    }
                    this.myAppFragment.refreshFavorites();
                    break;
                } else if (this.vmCount != 0) {
                    this.tabIcons[0] = R.drawable.tab_desktop_select;
                    if (this.vmList == null) {
                        String uuid2 = NetInfoUtils.getDeviceBindingIdentifier(this);
                        WIInterface.getVmList(this.serverUrl, uuid2, new WIInterface.OnResultCallback<GetVMListRsp>() {
                            @Override
                            public void onResult(GetVMListRsp mgetVmListRsp) {
                                if (mgetVmListRsp == null) {
                                    LibHDP.setVmListRsp(null);
                                    return;
                                }
                                if (mgetVmListRsp.getResultCode() == 0) {
                                    LocalWIActivity.this.vmList = mgetVmListRsp.getVms();
                                    if (LocalWIActivity.this.vmList != null) {
                                        Message message = new Message();
                                        message.what = 9;
                                        if (LocalWIActivity.uiHandler != null) {
                                            LocalWIActivity.uiHandler.sendMessage(message);
                                        }
                                    }
                                }
                            }
                        });
                        break;
                    }
                } else if (this.appCount != 0) {
                    // Without VMs page 0 is my apps, which also triggers loading the app list.
                    this.tabIcons[0] = R.drawable.tab_myapp_select;
                    this.tabIcons[1] = R.drawable.tab_allapp;
                    loadAppList();
                    break;
                }
                break;
            case 1:
                if (this.vmCount != 0 && this.appCount != 0) {
                    this.tabIcons[0] = R.drawable.tab_desktop;
                    this.tabIcons[1] = R.drawable.tab_myapp_select;
                    this.tabIcons[2] = R.drawable.tab_allapp;
                    loadAppList();
                    break;
                } else if (this.appCount != 0) {
                    this.tabIcons[0] = R.drawable.tab_myapp;
                    this.tabIcons[1] = R.drawable.tab_allapp_select;
                    loadAppList();
                    this.myAppFragment.refreshFavorites();
                    break;
                }
                break;
            case 2:
                if (this.vmCount != 0 && this.appCount != 0) {
                    this.tabIcons[0] = R.drawable.tab_desktop;
                    this.tabIcons[1] = R.drawable.tab_myapp;
                    this.tabIcons[2] = R.drawable.tab_allapp_select;
                    loadAppList();
                    this.myAppFragment.refreshFavorites();
                    break;
                }
                break;
        }
        // tabIcons has one entry per tab, so each tab widget child gets its icon from the array
        // just updated.
        while (i < this.tabIcons.length) {
            ((ImageView) this.tabHost.getTabWidget().getChildAt(i).findViewById(R.id.tab_imageview)).setImageResource(this.tabIcons[i]);
            i++;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Nulling the handler makes callbacks that arrive while paused drop their UI messages;
        // onResume or onActivityResult creates a new one.
        uiHandler = null;
        CharSequence systemText = this.clipboardManager.getText();
        // If the system clipboard holds exactly the remote text from the cache service, it is
        // cleared so that text does not stay on the device clipboard while the activity is away.
        if (systemText != null && systemText.equals(ClipboardMgr.getInstance().getRemoteText(this.memCacheService))) {
            this.clipboardManager.setText(null);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Landscape is forced by the sensor only when the BS setting is 1 and the device is not in
        // PC mode; otherwise orientation is left to the system.
        int isEnableBs = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_ENABLE_BS) != 1 ? 0 : 1;
        boolean isPcMode = PcModeUtils.isInPadPCMode() || PcModeUtils.isInPCMode(this);
        if (!isPcMode && isEnableBs != 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        if (uiHandler == null) {
            uiHandler = new UiHandler(this);
        }
        // Fills an empty system clipboard with the remote text; onPause removes it again if it is
        // still unchanged.
        if (TextUtils.isEmpty(this.clipboardManager.getText())) {
            this.clipboardManager.setText(ClipboardMgr.getInstance().getRemoteText(this.memCacheService));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("LocalWIActivity", "onStart mVmErrorCode: " + this.vmErrorCode);
        // Shows an error code left by the session window if onActivityResult has not already shown
        // and cleared it.
        if (this.vmErrorCode != 0) {
            this.errorHandler.showErrorWithDetails(this.vmErrorCode, "", 50);
            this.vmErrorCode = 0;
        }
    }

    @Override
    public void onTabChanged(String arg0) {
        // The pager follows the tab, while onPageSelected moves the tab to follow the pager.
        int currentPage = this.tabHost.getCurrentTab();
        this.viewPager.setCurrentItem(currentPage);
    }

    /**
     * Posts message 11 for the UI, then shows the WI timeout toast.
     */
    @Override
    public void onTimeOut(int arg0) {
        Message message = new Message();
        message.what = 11;
        if (uiHandler != null) {
            uiHandler.sendMessage(message);
        }
        this.errorHandler.showErrorCodeToast(getString(R.string.connect_wi_timeout));
    }

    /**
     * The SDK may call this on any thread, so the work is posted to the UI thread. State 3 only
     * dismisses the dialog. State 10 dismisses it and shows the 6033 connect text with no code.
     * State 11 shows the connect error with argVal as the code. Every other state leaves the
     * dialog as it is.
     */
    @Override
    public void onVmStateChanged(final int vmState, final int argVal, int nClientBipClientState) {
        Log.i("LocalWIActivity", "onVmStateChanged, vmState: " + vmState + ", vmArg: " + argVal + ", vmArgVal: " + nClientBipClientState);
        runOnUiThread(new Runnable() {
            public void run() {
                if (vmState != 3) {
                    switch (vmState) {
                        case 10:
                            LocalWIActivity.this.dismissProgressDialog();
                            LocalWIActivity.this.displayResultCode(R.string.Connect_ErrorCode_6033, 0);
                            return;
                        case 11:
                            LocalWIActivity.this.dismissProgressDialog();
                            LocalWIActivity.this.displayResultCode(R.string.Connect_ConnectVmError, argVal);
                            return;
                        default:
                            return;
                    }
                } else {
                    LocalWIActivity.this.dismissProgressDialog();
                }
            }
        });
    }

    /**
     * Same path as onAppClick with a known app: busy is cleared, the device info is refreshed, and
     * the logon starts.
     */
    @Override
    public void onStartApp(AppModel temp) {
        if (temp == null) {
            return;
        }
        this.busy = false;
        initDeviceInfo();
        startAppLogin(temp);
    }

    @Override
    public void onForceShutdown(VmModel vm, boolean force) {
        // The reply is not inspected; any response, null included, just dismisses the dialog.
        showProgressDialog(true);
        this.selectedVm = vm;
        WIInterface.stopUserVM(this.serverUrl, this.userName, this.domain, vm, force, Constants.unsetValue, new WIInterface.OnResultCallback<StopUserVMRsp>() {
            @Override
            public void onResult(StopUserVMRsp stopUserVMRsp) {
                LocalWIActivity.this.dismissProgressDialog();
            }
        });
    }

    @Override
    public void onRestartVm(VmModel vm, boolean soft) {
        // As with shutdown, the reply only ends the progress dialog; soft is forwarded as given.
        showProgressDialog(true);
        this.selectedVm = vm;
        WIInterface.rebootVM(this.serverUrl, this.userName, this.domain, vm, soft, Constants.unsetValue, new WIInterface.OnResultCallback<RebootVmRsp>() {
            @Override
            public void onResult(RebootVmRsp rebootVmRsp) {
                LocalWIActivity.this.dismissProgressDialog();
            }
        });
    }

    @Override
    public void onGetVmlistDone(GetVMListRsp getVmListRsp, int resultCode) {
    }

    @Override
    public void onLoginDone(LoginRSP loginRsp, int resultCode) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Only a connection from MemCacheService is used; it stores the service, fills an empty system
     * clipboard with the remote text and confirms serviceBound. A disconnect changes nothing, so
     * memCacheService keeps the last binder.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (name.getClassName().equals("com.huawei.ahdp.clipboard.MemCacheService")) {
                LocalWIActivity.this.memCacheService = IMemCacheService.Stub.asInterface(service);
                if (TextUtils.isEmpty(LocalWIActivity.this.clipboardManager.getText())) {
                    LocalWIActivity.this.clipboardManager.setText(ClipboardMgr.getInstance().getRemoteText(LocalWIActivity.this.memCacheService));
                }
                LocalWIActivity.this.serviceBound = true;
            }
        }
    };

    /**
     * Holds the activity weakly so queued messages do not keep a finished activity alive. It is
     * created on the main thread, so handleMessage runs there and may touch fragments.
     */
    static class UiHandler extends Handler {
        WeakReference<LocalWIActivity> activityRef;

        UiHandler(LocalWIActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            LocalWIActivity activity = this.activityRef.get();
            switch (msg.what) {
                // 5 and 12 show the whole list again, while 6 refreshes the existing all-apps
                // view, for example after icons arrive.
                case 5:
                case 12:
                    activity.allAppFragment.showAllApps(activity.appList);
                    return;
                case 6:
                    activity.allAppFragment.refreshAllApps(activity.appList);
                    return;
                case 7: {
                    // The index is checked against appList, so an index out of range or a missing
                    // list passes a null app to the favorites fragment.
                    int position = msg.arg1;
                    AppModel added = position >= 0 && activity.appList != null && position < activity.appList.size()
                        ? activity.appList.get(position) : null;
                    activity.myAppFragment.onFavoriteAdded(added);
                    return;
                }
                case 8: {
                    int position = msg.arg1;
                    // A position of -1 from onDeleteFavorite gives a null app here.
                    AppModel removed = position >= 0 && position < activity.appList.size()
                        ? activity.appList.get(position) : null;
                    activity.myAppFragment.onFavoriteRemoved(removed, position, true);
                    return;
                }
                case 9:
                    // The desktop pages are laid out from the shorter side of the visible frame;
                    // message 9 also refreshes them, and 21 instead connects afterwards.
                    if (activity.vmCount > 0) {
                        Rect rect = new Rect();
                        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                        int shortSide = rect.width() > rect.height() ? rect.height() : rect.width();
                        activity.desktopFragment.populateVmPages(activity.vmList, shortSide);
                        activity.desktopFragment.refreshVmPages();
                    }
                    return;
                case 21:
                    if (activity.vmCount > 0) {
                        Rect rect = new Rect();
                        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                        int shortSide = rect.width() > rect.height() ? rect.height() : rect.width();
                        activity.desktopFragment.populateVmPages(activity.vmList, shortSide);
                    }
                    if (activity.vmList != null) {
                        // Connects to the VM at the index stored by onConnectClick, taken from the
                        // list just fetched.
                        activity.onVmConnect(activity.vmList.get(activity.vmIndex));
                    }
                    return;
                case 14:
                    // arg1 is a view id and arg2 a drawable id; a view that is not found is
                    // skipped.
                    View v = activity.findViewById(msg.arg1);
                    if (v != null) {
                        ((ImageView) v).setImageResource(msg.arg2);
                    }
                    return;
                case 16:
                    activity.myAppFragment.updateView();
                    return;
                case 17:
                    // arg1 1 updates both app fragments, 2 restores them, and other values do
                    // nothing.
                    int temp2 = msg.arg1;
                    if (temp2 == 1) {
                        activity.myAppFragment.updateView();
                        activity.allAppFragment.updateView();
                        return;
                    }
                    if (temp2 == 2) {
                        activity.myAppFragment.restoreView();
                        activity.allAppFragment.restoreView();
                    }
                    return;
                case 50:
                    WIInterface.cancelRequest();
                    return;
                case 51:
                    activity.openChangePassword();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Called by the SDK when the session is ready. The WI token (encrypted, as the browser portal
     * passes its own) and the server URL travel with the intent to the session window.
     */
    @Override
    public void onStartVmWindow() {
        Log.i("LocalWIActivity", "onVmReady begin...");
        // The session window receives the encrypted token, the server URL, style 0, the user id
        // and name; the SDK starts it, and the log line is written only when that call returns
        // true.
        Intent vmWindowIntent = new Intent(this, VmWindowActivity.class);
        vmWindowIntent.putExtra("token_id", KmcEncrypter.encrypt(WIInterface.getTokenId()));
        vmWindowIntent.putExtra("server_url", this.serverUrl);
        Bundle uiStylesBundle = new Bundle();
        uiStylesBundle.putInt("ui_style", 0);
        uiStylesBundle.putInt("_id", this.userId);
        uiStylesBundle.putString("username", this.userName);
        vmWindowIntent.putExtras(uiStylesBundle);
        if (this.hdpSdk.HdpStartVmWindow(vmWindowIntent, this)) {
            Log.i("LocalWIActivity", "mIsVmLogined: true");
        }
    }
}

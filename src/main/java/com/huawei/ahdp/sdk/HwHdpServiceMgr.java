/*
 * Starts, binds and watches VmService, then launches, reopens or ends remote sessions through the
 * IVmService proxy. init must run first: it starts the service, creates the background handler
 * thread, starts a hardware decode check and retries binding on a worker thread. hdpConnect parses
 * login parameters on a new thread and calls launchVm, which waits for the binding, may end an
 * existing session, then posts the launch to the handler thread. The service answers through
 * vmCallback; a ready report stores the parameters that startVmWindow later passes to the session
 * activity, while binderDied and release handle losing or dropping the binding.
 */
package com.huawei.ahdp.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.huawei.ahdp.HwHdpApplication;
import com.huawei.ahdp.service.SessionType;
import com.huawei.ahdp.session.HwCloudParam;
import com.huawei.ahdp.session.IVmCallback;
import com.huawei.ahdp.session.IVmService;
import com.huawei.ahdp.session.VmService;
import com.huawei.ahdp.utils.CopyAssetsFile;
import com.huawei.ahdp.utils.HwDecodeCheckTask;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.NetInfoUtils;
import com.huawei.ahdp.wi.cs.App;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registered with the service binder in onServiceConnected, so binderDied runs when the binder
 * dies.
 */
public class HwHdpServiceMgr implements IBinder.DeathRecipient {

    /**
     * With the 200 ms pause after each attempt, a bind loop stops trying after about 2 seconds.
     */
    private static final int TRY_BIND_SERVICE_RETRY_TIMES = 10;

    private static final int TRY_BIND_SERVICE_SLEEP_TIME = 200; //ms

    /**
     * Sent as the back_to_sbc extra by launchVm and startVmWindow; set by setBackToSbc and cleared
     * by vmTerm.
     */
    protected boolean backToSbc = false;

    /**
     * Sent as the cloud_login_mode extra; vmTerm puts it back to 1000, its starting value.
     */
    public int cloudLoginMode = 1000;

    /**
     * Set in onServiceConnected and cleared on disconnect or release; most callers check it for
     * null first because the connection can drop at any time.
     */
    protected IVmService vmService;

    /**
     * Launch time written by doVmLaunch into the parameters it sends; startVmWindow opens a window
     * only for ready parameters carrying this same value, so a ready report from an earlier launch
     * is refused.
     */
    protected String instanceId = "";

    /**
     * Last app list fetched from the service, returned unchanged while the service is not bound.
     */
    private List<App> runningApps = new ArrayList<>();

    /**
     * Key of the previous launch, in the form machineSid|userSid|sessionType, compared by launchVm
     * to spot a user switch.
     */
    private String lastSessionKey = null;

    /**
     * Started in init; launchVm copies its result into each launch as the hardware decode setting.
     */
    private HwDecodeCheckTask decodeCheckTask = null;

    /**
     * Parameters from the latest ready report, later put into the session activity's intent.
     */
    private HwCloudParam cloudParam = null;

    /**
     * Runs launches on the thread created in init; after release quits its looper, posted launches
     * are no longer run.
     */
    private Handler backgroundHandler;

    /**
     * Set only after the callback opened the window; while true, further state 3 reports are
     * ignored, until a new connection, vmTerm, launchVm's re-login or returnToSbc clears it.
     */
    private boolean vmReady = false;

    public HwHdpCallBack callBack = null;

    private Context context = null;

    /**
     * Serves both as the ServiceConnection handed to bindService and unbindService and as the
     * helper that launches and ends sessions.
     */
    protected ReVmServiceConnection reVmConnection;

    /**
     * Registered with the service after each connection and before each re-login intent; vmTerm
     * and release unregister it.
     */
    protected IVmCallback.Stub vmCallback = new IVmCallback.Stub() {
        @Override
        public void vmStateChanged(HwCloudParam paramVm, int vmState, int vmArg, int vmArgVal) {
            Log.i("HwHdpServiceMgr", "vmStateChanged: vmState: " + vmState + ", vmArg: " + vmArg + ", vmArgVal: "
                    + vmArgVal);
            // State 3 goes to onVmReady and states 10 to 12 end the session through vmTerm; the
            // state is then forwarded to callBack, except for a repeated state 3, which returned
            // early.
            switch (vmState) {
                case 3:
                    // 已就绪时不再重复通知
                    if (vmReady) {
                        return;
                    }
                    reVmConnection.onVmReady(paramVm);
                    break;
                case 10:
                case 11:
                case 12:
                    // vmTerm unregisters this callback, yet the forwarding below still runs for
                    // this state.
                    reVmConnection.vmTerm();
                    break;
                default:
                    break;
            }
            if (callBack != null) {
                callBack.onVmStateChanged(vmState, vmArg, vmArgVal);
            }
        }

        @Override
        public void onVmEvent() {
        }
    };

    /**
     * Serialises death linking and callback registration in onServiceConnected with binderDied and
     * release.
     */
    private final Object bindLock = new Object();

    /**
     * Monitor waited on by waitForServiceConnection and notified by onServiceConnected.
     */
    private final Object waitLock = new Object();

    /**
     * Atomic so the bind loops on worker threads see the value written by the connection callbacks
     * and vmTerm.
     */
    public AtomicBoolean serviceBound = new AtomicBoolean(false);

    /**
     * Set by the first wait; until then onServiceConnected skips the notify because no thread has
     * waited.
     */
    private boolean waitingForService = false;

    /**
     * Only stores the context; init must follow before any launch because it creates
     * backgroundHandler and decodeCheckTask.
     */
    public HwHdpServiceMgr(Context paramContext) {
        reVmConnection = new ReVmServiceConnection();

        context = paramContext;
    }

    protected class ReVmServiceConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i("HwHdpServiceMgr", "onServiceConnected begin. ");
            // Connections without a class name or to any service other than VmService are ignored.
            if (null == name || null == name.getClassName()) {
                return;
            }
            if (!name.getClassName().equals("com.huawei.ahdp.session.VmService")) {
                Log.e("HwHdpServiceMgr", "onServiceConnected, class name is invalid! ");
                return;
            }

            synchronized (bindLock) {
                //binder死亡/解除binder绑定的回调机制注册
                try {
                    // A failure here is only logged; the proxy is still stored and used below.
                    service.linkToDeath(HwHdpServiceMgr.this, 0);
                } catch (RemoteException e) {
                    Log.e("HwHdpServiceMgr", "onServiceConnected Exception: " + e.getMessage());
                }
                vmService = IVmService.Stub.asInterface(service);
                try {
                    vmService.registerCallback(vmCallback);
                } catch (RemoteException e) {
                    Log.e("HwHdpServiceMgr", "registerCallback fail:" + e.getMessage());
                }
            }
            // Marked bound outside bindLock, then any waiting launch thread is woken.
            serviceBound.set(true);
            if (waitingForService) {
                synchronized (waitLock) {
                    waitLock.notifyAll();
                }
            }
            // Each new connection starts not ready, so the next state 3 report reaches onVmReady.
            vmReady = false;
        }

        /**
         * Only clears the proxy and flag; rebinding is started by binderDied through the death
         * link.
         */
        public void onServiceDisconnected(ComponentName componentName) {
            vmService = null;
            serviceBound.set(false);
        }

        /**
         * Returns the service's isReady answer, with a missing proxy or a remote failure counted
         * as false; launchVm uses it to choose between re-login and a fresh launch.
         */
        public boolean getVmInstanceStatus() {
            if (vmService == null) {
                Log.i("HwHdpServiceMgr", "getVmInstanceStatus mReVmService is null");
                return false;
            }

            try {
                return vmService.isReady();
            } catch (RemoteException e) {
                Log.e("HwHdpServiceMgr", "getVmInstanceStatus Exception: " + e.getMessage());
                return false;
            }
        }

        private void doVmLaunch(HwCloudParam paramVm) {
            // Read once into a local so a disconnect clearing the field between the check and the
            // call cannot cause a NullPointerException.
            IVmService service = vmService;
            if (service == null) {
                Log.i("HwHdpServiceMgr", "mReVmService is null");
                return;
            }
            try {
                // The launch time, formatted to the second, becomes the instance ID that
                // startVmWindow later compares.
                Date date = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                instanceId = sdf.format(date);
                paramVm.setInstanceID(instanceId);
                Log.i("HwHdpServiceMgr", "Before mReVmService.vmLaunch. mInstanceID:" + instanceId);
                service.connect(paramVm);
            } catch (RemoteException e) {
                Log.e("HwHdpServiceMgr", "doVmLaunch error:" + e.getMessage());
            }
        }

        public void vmLaunch(HwCloudParam paramVm) {
            // Null parameters are dropped with a warning instead of reaching the service.
            if (paramVm == null) {
                Log.w("HwHdpServiceMgr", "hwCloudParam is null.");
                return;
            }
            doVmLaunch(paramVm);
        }

        /**
         * Ends the session in this order: clears local flags, disables the instance, marks
         * unbound, releases the VM, resets the login mode and unregisters vmCallback. A
         * RemoteException from releaseVm skips the last two steps.
         */
        public void vmTerm() {
            Log.i("HwHdpServiceMgr", "!!!!!!!!!!!!!!!!! vmTerm begin");
            if (vmService == null) {
                Log.e("HwHdpServiceMgr", "vmTerm failed! mReVmService is null.");
                return;
            }

            try {
                vmReady = false;
                backToSbc = false;
                setVmInstanceStatus(false);
                // From here getRunningAppList stops querying the service and returns its cached
                // list.
                serviceBound.set(false);
                if (vmService != null) {
                    vmService.releaseVm();
                }
                cloudLoginMode = 1000;
                unregisterVmCallback();
                Log.i("HwHdpServiceMgr", "!!!!!!!!!!!!!!!!! vmTerm end");
            } catch (RemoteException e) {
                Log.w("HwHdpServiceMgr", "Force HDPClient Quit: " + e.getMessage());
            }
        }

        /**
         * Stores the parameters even with no callback, but marks ready only after onStartVmWindow
         * ran, so a later state 3 retries when no callback was set.
         */
        public void onVmReady(HwCloudParam paramVm) {
            Log.i("HwHdpServiceMgr", "!!!!!!!!!!!!!!!!! onVmReady");
            cloudParam = paramVm;
            if (callBack != null) {
                callBack.onStartVmWindow();
                vmReady = true;
            }
        }
    }

    private void setVmInstanceStatus(boolean paramBoolean) {
        if (vmService == null) {
            Log.i("HwHdpServiceMgr", "setVmInstanceStatus mReVmService is null");
            return;
        }

        try {
            vmService.setEnabled(paramBoolean);
        } catch (RemoteException e) {
            Log.e("HwHdpServiceMgr", "setVmInstanceStatus Exception: " + e.getMessage());
        }
    }

    private void unregisterVmCallback() {
        try {
            if (vmService != null) {
                vmService.unregisterCallback(vmCallback);
            }
        } catch (RemoteException e) {
            Log.e("HwHdpServiceMgr", "UnregisterVmCallback Exception: " + e.getMessage());
        }
    }

    /**
     * Asks the service to close; used by waitForServiceConnection when binding has not completed
     * within 4 seconds.
     */
    private void forceKillProcess() {
        if (vmService == null) {
            return;
        }
        Log.w("HwHdpServiceMgr", "Force kill Process");
        try {
            vmService.close();
        } catch (RemoteException ignored) {
            Log.w("HwHdpServiceMgr", "RemoteException: " + ignored.getMessage());
        }
    }

    /**
     * Blocks the caller up to 4 seconds for onServiceConnected; if still unbound it calls
     * forceKillProcess and waits up to 2 more seconds, about 6 seconds in all. It returns even if
     * the service never binds, and any notify or spurious wake-up ends a wait early.
     */
    private void waitForServiceConnection() {
        if (serviceBound.get()) {
            return;
        }
        Log.i("HwHdpServiceMgr", "wait to connect service");
        synchronized (waitLock) {
            try {
                waitingForService = true;
                waitLock.wait(4000);
                if (!serviceBound.get()) {
                    Log.w("HwHdpServiceMgr", "wait to connect service error");
                    forceKillProcess();
                    waitLock.wait(2000);
                }
                Log.i("HwHdpServiceMgr", "wait to connect service end");
            } catch (InterruptedException ignored) {
                Log.w("HwHdpServiceMgr", "InterruptedException: " + ignored.getMessage());
            }
        }
    }


    /**
     * Connect from non-ui thread.
     *
     * @param params           - 云机相关信息
     * @param decodedParamsUrl - 登录的URL，转码后的状态
     */
    public int hdpConnect(final String params, final String decodedParamsUrl) {
        // hdpConnect returns 0 at once; parse failures and launch results are only logged on this
        // thread.
        Thread connectThread = new Thread(() -> {
            try {
                Log.i("HwHdpServiceMgr", "HdpConnect: url length: " + decodedParamsUrl.length());
                // 解码登录URL
                String decode = URLDecoder.decode(decodedParamsUrl, "UTF-8");
                HwCloudParam doConnectBackground = HwCloudParam.parse(params, decode);
                if (doConnectBackground == null) {
                    Log.e("HwHdpServiceMgr", "Parse params failed! " + "hwCloudParam is null");
                    return;
                }
                Log.i("HwHdpServiceMgr", "Start launch vm: "
                        + doConnectBackground.vmName);
                launchVm(doConnectBackground);

            } catch (UnsupportedEncodingException e) {
                Log.w("HwHdpServiceMgr", "UnsupportedEncodingException, " + "doConnectBackground failed!");
            }
        });
        connectThread.start();
        return 0;
    }

    /**
     * Starts VmService with an explicit intent, the handler thread, the decode check and asset
     * copying, and sets a fixed host with a null token that launchVm later copies into each
     * launch. Binding happens on a new thread, so true is returned without waiting for it.
     */
    public boolean init() {

        if (context == null) {
            Log.e("HwHdpServiceMgr", "Hdp sdk init failed! Context is null.");
            return false;
        }

        HandlerThread sessionThread = new HandlerThread("trmp-aui");
        sessionThread.start();

        // 检测硬件解码能力
        decodeCheckTask = new HwDecodeCheckTask();
        decodeCheckTask.execute();
        backgroundHandler = new Handler(sessionThread.getLooper());
        Intent intent = new Intent(context, VmService.class);
        startVmService(intent);

        new CopyAssetsFile(context).copyAllAssets();

        final HwHdpApplication hwHdpApp = HwHdpApplication.getInstance();
        hwHdpApp.setHostAndToken("Workspace", null);
        new Thread(() -> {
            // 重试10次
            try {
                // bindService is called again on each pass until onServiceConnected sets
                // serviceBound; after 10 passes the loop ends quietly even if never bound.
                for (int i = 0; i < TRY_BIND_SERVICE_RETRY_TIMES && !serviceBound.get(); i++) {
                    Log.i("HwHdpServiceMgr", "Begin bind VmService, retry: " + (i + 1));
                    if (context == null) {
                        Log.e("HwHdpServiceMgr", "Hdp sdk context is null.");
                        return;
                    }
                    Intent intent1 = new Intent(context, VmService.class);
                    intent1.setAction(IVmService.class.getName());
                    context.bindService(intent1, reVmConnection, Context.BIND_AUTO_CREATE);
                    Thread.sleep(TRY_BIND_SERVICE_SLEEP_TIME);
                }
            } catch (InterruptedException e) {
                Log.w("HwHdpServiceMgr", "Bind server exception: " + e.getMessage());
            }


        }).start();
        return true;
    }

    /**
     * Reports state 6 to the callback, then runs the same ten-try bind loop as init on a new
     * thread; bindLock is held only while the thread is started.
     */
    @Override
    public void binderDied() {
        Log.i("HwHdpServiceMgr", "binderDied, need bind service.");
        synchronized (bindLock) {
            serviceBound.set(false);

            if (callBack != null) {
                callBack.onVmStateChanged(6, 0, 0);
            }

            new Thread(() -> {
                // 重试10次
                try {
                    for (int i = 0; i < TRY_BIND_SERVICE_RETRY_TIMES && !serviceBound.get(); i++) {
                        Log.i("HwHdpServiceMgr", "Begin bind VmService, retry: " + (i + 1));
                        if (context == null) {
                            Log.e("HwHdpServiceMgr", "Hdp sdk context is null.");
                            return;
                        }
                        Intent intent1 = new Intent(context, VmService.class);
                        intent1.setAction(IVmService.class.getName());
                        context.bindService(intent1, reVmConnection, Context.BIND_AUTO_CREATE);
                        Thread.sleep(TRY_BIND_SERVICE_SLEEP_TIME);
                    }
                } catch (InterruptedException e) {
                    Log.w("HwHdpServiceMgr", "Bind server exception: " + e.getMessage());
                }


            }).start();
        }
    }

    /**
     * Unlinks the death recipient first so a later death of the service process no longer starts
     * rebinding. quitSafely lets messages already due, such as a queued launch, run before the
     * handler thread stops.
     */
    public boolean release() {
        // vmTerm clears serviceBound while the binding stays, so the service itself is checked.
        if (vmService != null) {
            synchronized (bindLock) {
                vmService.asBinder().unlinkToDeath(this, 0);
                unregisterVmCallback();
                if (context == null) {
                    Log.e("HwHdpServiceMgr", "Hdp sdk context is null.");
                } else {
                    context.unbindService(reVmConnection);
                    serviceBound.set(false);
                    vmService = null;
                }
            }
        }
        backgroundHandler.getLooper().quitSafely();
        return true;
    }

    /**
     * Unlike most methods here, a RemoteException reaches the caller.
     */
    public boolean isVmRunning() throws RemoteException {
        if (vmService == null) {
            return false;
        }
        return vmService.isSessionActive();
    }

    /**
     * Null is refused, so an existing callback cannot be cleared through this method.
     */
    public void setCallBack(HwHdpCallBack paramHdpCallBack) {
        if (paramHdpCallBack == null) {
            Log.w("HwHdpServiceMgr", "Set hdp call back is null.");
            return;
        }
        callBack = paramHdpCallBack;
    }

    /**
     * Sends a re-login intent to the service, carrying the app's window ID when an app is given,
     * then registers vmCallback again, which vmTerm removes. Any exception, including one from a
     * null proxy, is only logged.
     */
    public void returnToSbc(App paramBaseApp) {
        try {
            if (context == null) {
                Log.e("HwHdpServiceMgr", "Hdp sdk context is null.");
                return;
            }
            // 重新登录SBC
            Intent intent = new Intent(context, VmService.class);
            intent.setAction("action_login_sbc");
            intent.putExtra("back_to_sbc", true);
            if (paramBaseApp != null) {
                intent.putExtra("back_to_sbc_app_id",
                        paramBaseApp.getAppinfo().getAppWindowsId());
            }

            Log.i("HwHdpServiceMgr", "backToSbc: startService");
            // The service reports ready again for the window it reopens.
            vmReady = false;
            startVmService(intent);
            vmService.registerCallback(vmCallback);
        } catch (Exception e) {
            Log.e("HwHdpServiceMgr", "Failed to Activity VM: " + e.getMessage());
        }
    }

    /**
     * Replaces the cache only while bound; the service is queried twice, once for the result and
     * once for the logged size.
     */
    public List<App> getRunningAppList() throws RemoteException {
        if (runningApps == null) {
            runningApps = new ArrayList<>();
        }
        if (serviceBound.get()) {
            runningApps = vmService.getAppList();
            Log.i("HwHdpServiceMgr", "mReVmService.getRunningAppList():"
                    + vmService.getAppList().size());
        } else {
            Log.i("HwHdpServiceMgr", "mReVmService is not bound,could not get running app");
        }
        return runningApps;
    }

    /**
     * Forces the target to VmService in this package whatever the intent named; an
     * IllegalStateException from startService, which Android raises when a service start is not
     * allowed, is only logged.
     */
    public void startVmService(Intent paramIntent) {
        if (context == null) {
            Log.e("HwHdpServiceMgr", "Hdp sdk context is null.");
            return;
        }
        try {
            paramIntent.setClassName(context.getPackageName(), VmService.class.getName());
            context.startService(paramIntent);
        } catch (IllegalStateException e) {
            Log.w("HwHdpServiceMgr", "Start vmservice failed! " + "IllegalStateException: " + e.getMessage());
        }
    }

    public void terminateVm() {
        if (reVmConnection != null) {
            reVmConnection.vmTerm();
        } else {
            Log.e("HwHdpServiceMgr", "Term vm failed! mReVmCnn is null");
        }
    }

    public void setBackToSbc(boolean paramBoolean) {
        backToSbc = paramBoolean;
    }

    /**
     * Returns false only when reVmConnection is null; every other path returns true, whether the
     * launch succeeds or not.
     */
    public boolean launchVm(HwCloudParam hwCloudParam) {
        waitForServiceConnection();
        if (reVmConnection == null) {
            return false;
        }
        Log.i("HwHdpServiceMgr", "mSbcStarted: "
                + reVmConnection.getVmInstanceStatus() + ", sessionType: " + hwCloudParam.sessionType);
        // Session type 2 marks an app session; the flag and the raw type are global and are read
        // by the checks below.
        if (hwCloudParam.sessionType == 2) {
            SessionType.setSessionTypeApp(true);
        } else {
            SessionType.setSessionTypeApp(false);
        }

        SessionType.setSessionType(hwCloudParam.sessionType);

        //userSid和machineSid用户用户判断是否切换登录用户
        String newSessionKey = hwCloudParam.machineSid + "|" + hwCloudParam.userSid + "|" + hwCloudParam.sessionType;
        // Example: previous key m1|u1|2 and new key m1|u2|2 differ in an app session, so the old
        // session ends before continuing; on the first launch the key is null and nothing ends.
        if (SessionType.isSessionTypeApp() && !TextUtils.isEmpty(lastSessionKey)
                && !lastSessionKey.equals(newSessionKey)) {
            Log.i("HwHdpServiceMgr", "User changed, release session start");
            reVmConnection.vmTerm();
            Log.i("HwHdpServiceMgr", "User changed, release session end");
        }
        lastSessionKey = newSessionKey;

        // When the service reports ready, an app session is reused through a re-login intent,
        // while any other type is ended and launched again below.
        if (reVmConnection.getVmInstanceStatus()) {
            if (SessionType.isSessionTypeApp()) {
                try {

                    if (context == null) {
                        Log.e("HwHdpServiceMgr", "Hdp sdk context is null.");
                    } else {
                        Intent intent = new Intent(context, VmService.class);
                        intent.setAction("action_login_sbc");
                        intent.putExtra("sbc_logininfo_token", hwCloudParam.loginInfoTicket);
                        intent.putExtra("sbc_login_info_url", hwCloudParam.url);
                        intent.putExtra("cloud_login_mode", cloudLoginMode);
                        intent.putExtra("back_to_sbc", backToSbc);
                        Log.i("HwHdpServiceMgr", "startService for sbc");
                        // Cleared so the ready report for the re-login opens a window again.
                        vmReady = false;
                        startVmService(intent);
                        vmService.registerCallback(vmCallback);
                    }
                } catch (Exception e) {
                    Log.e("HwHdpServiceMgr", "Failed to Activity VM: " + e.getMessage());
                }
                return true;
            }
            Log.i("HwHdpServiceMgr", "Sbc is already started, should realse it.");
            // Realse Sbc
            reVmConnection.vmTerm();
            Log.i("HwHdpServiceMgr", "releaseSession over");
        }

        // A fresh launch fills in the VM name, MAC address, decode support, host, token and log
        // file path before posting.
        SessionType.setVmName(hwCloudParam.vmName);

        String str = NetInfoUtils.getMacAddress();
        Log.i("HwHdpServiceMgr", "mReVmCnn.vmLaunch");
        hwCloudParam.setMac(str);
        hwCloudParam.setUseHwDecode(decodeCheckTask.getSupported());
        hwCloudParam.setUserId(HwHdpApplication.getInstance().getHost());
        hwCloudParam.setAccessToken(HwHdpApplication.getInstance().getToken());

        String logPath = Log.getLogCatFilePath();
        hwCloudParam.logFileName = logPath;

        // 在后台线程中启动虚拟机
        final ReVmServiceConnection connection = reVmConnection;
        // Waits again because the vmTerm calls above clear serviceBound.
        waitForServiceConnection();
        Log.i("HwHdpServiceMgr", "vmlaunch begin... mIsReVmBound: " + serviceBound.get());
        backgroundHandler.post(() -> connection.vmLaunch(hwCloudParam));
        return true;
    }

    /**
     * Opens the session activity only when the latest ready parameters carry the latest launch's
     * instance ID; the intent also carries ready status, the back_to_sbc flag and login mode, and
     * the result returns under REQ_ACTIVITY_SESSION.
     */
    public boolean startVmWindow(Intent paramIntent, Activity paramActivity) {
        if (cloudParam != null) {
            String str = instanceId;
            Log.i("HwHdpServiceMgr", "hwCloudParam.getInstanceID: "
                    + cloudParam.getInstanceID() + ", instanceId: " + str);
            if (str.equals(cloudParam.getInstanceID())) {
                paramIntent.putExtra("extra_hw_cloud_param", cloudParam);
                paramIntent.putExtra("sbc_instance_start", reVmConnection.getVmInstanceStatus());
                paramIntent.putExtra("back_to_sbc", backToSbc);
                paramIntent.putExtra("cloud_login_mode", cloudLoginMode);
                paramIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                paramActivity.startActivityForResult(paramIntent, HdpDefines.REQ_ACTIVITY_SESSION);
                Log.i("HwHdpServiceMgr", "Start vm windows success!!!");
                return true;
            }
            Log.e("HwHdpServiceMgr", "Start vm windows failed! instance id is not matched.");
            return false;
        }
        Log.e("HwHdpServiceMgr", "Start vm windows failed! mHwCloudParam is null.");
        return false;
    }

}

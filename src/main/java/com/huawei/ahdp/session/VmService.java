/*
 * Hosts a cloud desktop session as an Android service and hands session work to an IVmOperate
 * implementation. Clients bind with one of two actions: the VmService class name returns a
 * LocalBinder for same-process access, and the IVmService name returns the AIDL stub for remote
 * callers. connect() first picks the implementation through selectOperate, and later lifecycle
 * calls are delegated to it; without one, they fall back to killing the process. The callback and
 * callbackList are guarded by lock, a screen receiver keeps screenOff current, and onCreate starts
 * a "vm-srv" handler thread that onDestroy quits.
 */
package com.huawei.ahdp.session;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteCallbackList;

import androidx.annotation.VisibleForTesting;

import com.huawei.ahdp.HwHdpApplication;
import com.huawei.ahdp.model.HdpNatives;
import com.huawei.ahdp.sdk.HdpSharedConfig;
import com.huawei.ahdp.session.operate.IVmOperate;
import com.huawei.ahdp.session.operate.VmOperateImplV2;
import com.huawei.ahdp.session.tools.TestInterface;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.VersionUtils;
import com.huawei.ahdp.wi.cs.App;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class responsible for start HDP session
 */
public class VmService extends Service {

    /**
     * Only start intents with this action are handled: they update backToSbcAppId and are
     * forwarded to operate.
     */
    public static final String ACTION_LOGIN_SBC = "action_login_sbc";

    public static final String LOGIN_BACK_TO_SBC = "back_to_sbc";

    /**
     * Initial value of backToSbcAppId, and the value read when the start intent lacks the app id
     * extra.
     */
    public static final int DEFAULT_WINDOW_ID = -1;

    public static final String LOGIN_BACK_TO_SBC_APP_ID = "back_to_sbc_app_id";

    public static final String SBC_INSTANCE_START = "sbc_instance_start";

    public static final String CLOUD_LOGIN_MODE = "cloud_login_mode";

    public static final String SBC_LOGIN_INFO_TOKEN = "sbc_logininfo_token";

    public static final String SBC_LOGIN_INFO_URL = "sbc_login_info_url";

    /**
     *app list
     */
    public  static List<App> appList = new ArrayList<>();

    private static final String TAG = "VmService";

    /**
     * Volatile because the stub's setEnabled and isReady run on binder threads while
     * setInstanceStatus may be called from others.
     */
    private volatile boolean instanceStatus = false;

    /**
     * Monitor for callback and callbackList registration, exposed through getLock so other code
     * can hold the same monitor.
     */
    private final Object lock = new Object();
    /**
     * Fields are package-private, so only classes in this package can fill them in.
     */
    public static class  VmResolutionInfo {
        int dpi;
        int height;
        int width;
        int rotation;
        boolean fullScreen;
    }


    /**
     * Static, so every service instance in the process shares this one object.
     */
    public static VmResolutionInfo resolutionInfo = new VmResolutionInfo();

    /**
     * Remote listeners added and removed through the stub's registerCallback and
     * unregisterCallback.
     */
    protected final RemoteCallbackList<IVmCallback> callbackList = new RemoteCallbackList<>();

    public  int  backToSbcAppId = DEFAULT_WINDOW_ID;

    private final IBinder localBinder = new LocalBinder();

    /**
     * Written only by screenReceiver and read through isScreenOff.
     */
    private boolean screenOff;

    private TestInterface testInterface;

    /**
     * Session-active flag that setReady changes and the stub's isSessionActive reports, separate
     * from instanceStatus.
     */
    private AtomicBoolean ready = new AtomicBoolean(false);

    public  static  boolean enabled = false;

    private Handler handler;

    /**
     * Package-private so selectOperate can swap it; stays null until a connect with an HDP V2
     * parameter, so the other delegating paths check for null first.
     */
    IVmOperate operate;

    protected VmCallback callback;

    private final IVmService.Stub serviceStub = new IVmService.Stub() {
        @Override
        public boolean isReady() {
            // Reports instanceStatus, set by setEnabled or setInstanceStatus, not the session flag
            // held in ready.
            return instanceStatus;
        }

        @Override
        public boolean connect(HwCloudParam param) {
            // Runs before connecting so that operate matches the protocol version of this
            // parameter.
            selectOperate(VmService.this, param);
            return operate.connect(param);
        }

        @Override
        public int getStatus() {
            Log.i(TAG, "stop Shared Space");
            return HdpNatives.nHdpStopSharedSpace();
        }

        @Override
        public boolean isSessionActive() {
            return ready.get();
        }

        @Override
        public void setEnabled(boolean enabled) {
            Log.i(TAG, "setVmInstanceStatus: " + enabled);
            instanceStatus = enabled;
        }

        @Override
        public void close() {
            Log.i(TAG, "Killing process: " + Process.myPid());
            // Ends the process at once, so onDestroy and its cleanup do not run.
            Process.killProcess(Process.myPid());
        }

        @Override
        public void registerCallback(IVmCallback callback) {
            if (callback == null) {
                return;
            }

            // Registration is done while holding lock, so it is serialized with any other code
            // that holds the same monitor.
            synchronized (lock) {
                callbackList.register(callback);
            }
        }

        @Override
        public void unregisterCallback(IVmCallback callback) {
            if (callback == null) {
                return;
            }
            synchronized (lock) {
                callbackList.unregister(callback);
            }
        }

        @Override
        public void releaseVm() {
            Log.i(TAG, "vmTerm begin exit...");

            // With an implementation selected, teardown is delegated to it; without one, no
            // session exists and the process is killed instead. The service is stopped in both
            // cases.
            if (operate != null) {
               operate.terminate();
            } else {
                Log.i(TAG, "Killing process: " + Process.myPid());
                Process.killProcess(Process.myPid());
            }
            stopSelf();
        }


        @Override
        public String queryConfig(HdpSharedConfig config, String spaceId) {
            Log.i(TAG, "start Shared Space");
            return HdpNatives.nHdpStartSharedSpace(config, spaceId);
        }

        @Override
        @VisibleForTesting
        public String getTestValue(int option) {
            Log.v(TAG, "getTestValue option " + option + ", mTestInterface " + testInterface);
            // Until setTestInterface has been called, callers receive the fixed "not_ready"
            // marker.
            if (testInterface == null) {
                return "not_ready";
            }

            return testInterface.getTestValue(option);
        }

        @Override
        public List<App> getAppList() {
            // Returns the static appList object itself, not a copy.
            return appList;
        }

        @Override
        protected TestInterface getTestInterface() {
            return testInterface;
        }
    };

    /**
     * A null parameter changes nothing. For a V2 parameter, an existing VmOperateImplV2 is reused,
     * and any other implementation is released before it is replaced. Non-V2 parameters leave
     * operate as it was.
     */
    static void  selectOperate(VmService vmService, HwCloudParam cloudParam) {
        if (cloudParam == null) {
            return;
        }
        if (VersionUtils.isHdpV2(cloudParam)) {
            if (vmService.operate == null) {
                vmService.operate = new VmOperateImplV2(vmService);
            } else {
                if (!(vmService.operate instanceof VmOperateImplV2)) {
                    vmService.operate.release();
                    vmService.operate = null;
                    vmService.operate = new VmOperateImplV2(vmService);
                }
            }
        }
    }

    public Handler getHandler() {
        return handler;
    }

    public Object getLock() {
        return lock;
    }

    public RemoteCallbackList<IVmCallback> getCallbackList() {
        return callbackList;
    }

    public VmCallback getCallback() {
        return callback;
    }

    public boolean isScreenOff() {
        return screenOff;
    }

    public void setReady(boolean ready) {
        this.ready.set(ready);
    }

    public void setTestInterface(TestInterface testInterface) {
        this.testInterface = testInterface;
    }

    public void setInstanceStatus(boolean instanceStatus) {
        this.instanceStatus = instanceStatus;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The action string selects the binder. An intent with any other action, or with none,
        // gets null, so the bind is refused.
        if (VmService.class.getName().equals(intent.getAction())) {
            return localBinder;
        }

        if (IVmService.class.getName().equals(intent.getAction())) {
            return (IBinder) serviceStub;
        }

        return null;
    }

    @Override
    public void onCreate() {
        android.util.Log.i(TAG, "---------------- Hdp VmService start --------------------");
        // Application init runs first because the log directory below is read from the application
        // instance.
        HwHdpApplication.getInstance().init2(getApplication());
        Log.i(TAG, "onCreate begin.");

        String logRootPath = HwHdpApplication.getInstance().getLogDirectory(this);
        Log.setLogRootPath(logRootPath);
        Log.setContext(this);
        Log.i(TAG, Log.getLogRootPath());

        // The Looper of this background thread backs the handler that getHandler returns.
        HandlerThread serviceThread = new HandlerThread("vm-srv");
        serviceThread.start();
        handler = new Handler(serviceThread.getLooper());
        // The receiver is registered here and unregistered in onDestroy, so each service lifetime
        // has exactly one registration.
        IntentFilter filter = new IntentFilter("android.intent.action.SCREEN_ON");
        filter.addAction("android.intent.action.SCREEN_OFF");
        filter.addAction("android.intent.action.USER_PRESENT");

        registerReceiver(screenReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // quitSafely delivers messages that are already due and then ends the "vm-srv" thread.
        handler.getLooper().quitSafely();
        unregisterReceiver(screenReceiver);
        if (operate != null) {
            operate.release();
        }
        Log.i(TAG, "---------------- Hdp VmService destroy --------------------");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_LOGIN_SBC.equals(intent.getAction())) {
            try {
                // If reading the extra throws, the exception is ignored and the previous
                // backToSbcAppId is kept.
                backToSbcAppId  = intent.getIntExtra(LOGIN_BACK_TO_SBC_APP_ID, DEFAULT_WINDOW_ID);
            } catch (Exception e) {
            }
            if (operate != null) {
                operate.handleIntent(intent);
            }

        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start intent arrives.
        return START_NOT_STICKY;
    }

    /**
     * Returns null, and logs an error, while no implementation has been selected.
     */
    public   HwCloudParam getConnectParam() {
       if (operate == null) {
           Log.e(TAG, "get connect param error");
           return null;
       }
       return  operate.getConnectParam();
    }

    public void setCallback(VmCallback callback) {
        synchronized (lock) {
            // Only the assignment is guarded; operate is notified after the lock has been
            // released.
            this.callback = callback;
        }

        if (operate != null) {
            operate.onCallbackChanged();
        }
    }

    /**
     * Without an implementation, the process is killed only when kill is true. stopSelf runs in
     * every case.
     */
    public void stopVm(boolean kill) {
       if (operate != null) {
           operate.stop(kill);
       } else {
           if (kill) {
               Log.i(TAG, "Killing process: " + Process.myPid());
               Process.killProcess(Process.myPid());
           }
       }

        stopSelf();
    }

    public void removeCallback(VmCallback callback) {
        synchronized (lock) {
            // Clears the callback only if the caller still owns it. For example, if A is set, then
            // B is set, and then A is removed, B stays registered.
            if (this.callback == callback) {
                this.callback = null;
            }
        }
    }

    /**
     * SCREEN_OFF sets screenOff to true; SCREEN_ON and USER_PRESENT set it to false.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                screenOff = false;
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                screenOff = true;
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                screenOff = false;
            }
        }
    };

    /**
     * Returned for the VmService action, so same-process clients can call the service object
     * directly.
     */
    public class LocalBinder extends Binder {
        public VmService getService() {
            return VmService.this;
        }
    }
    /**
     * A single in-process listener, set through setCallback and cleared through removeCallback.
     */
    public interface VmCallback {
        void onResolutionChanged(int  width, int  height, int  dpi, boolean  fullScreen);

        void onVmStateChanged(int vmState, int vmArg, int vmArgVal, boolean enableMobileToast);
    }
}

/*
 * Binds this activity to VmService, keeps the bound IVmService and its death link, and forwards VM
 * launch requests to it. onCreate starts the service, runs a hardware AVC decode probe in the
 * background, and starts binding through binderDied's retry thread. onServiceConnected links to
 * death, registers the callback stub and wakes any thread blocked in waitForServiceBind.
 * startLaunchVm waits for the binding, then either sends a login-SBC intent, or terminates and
 * relaunches, or launches fresh; the launch itself runs on a dedicated handler thread. State
 * changes return through IVmCallbackStub on the UI thread and end in vmReady or vmTerm.
 */
package com.huawei.ahdp.wi;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.ImageFormat;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.Surface;

import androidx.annotation.Keep;

import com.huawei.ahdp.BaseActivity;
import com.huawei.ahdp.service.SessionType;
import com.huawei.ahdp.session.HwCloudParam;
import com.huawei.ahdp.session.IVmCallback;
import com.huawei.ahdp.session.IVmService;
import com.huawei.ahdp.session.VmService;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.NetInfoUtils;
import com.huawei.ahdp.wi.cs.App;
import com.huawei.ahdp.wi.cs.WIInterface;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 中间件Activity, 用来弹起VM应用
 */
public class TrampolineActivity extends BaseActivity implements IBinder.DeathRecipient {
    private static final String TAG = "TrampolineAui";

    /**
     * Intent extra key of the token id.
     */
    public static final String EXTRA_HW_TOKEN_ID = "token_id";

    /**
     * Intent extra key of the UI style.
     */
    public static final String EXTRA_HW_UI_STYLE = "ui_style";

    public static final String EXTRA_LOW_VERSION_STYLE = "android_low_version_style";

    /**
     * 登录VM会话Activity的requestCode.
     */
    @Keep
    public static final int REQ_ACTIVITY_SESSION = 1000;

    /**
     * 判断是否sbc回到WI标志位
     */
    @Keep
    protected boolean mIsSBCBackToWI = false;

    /**
     * Sent as the cloud_login_mode extra in the login-SBC intent; vmTerm puts it back to 1000
     * after a successful releaseVm.
     */
    @Keep
    protected int mAccessMode = 1000;

    /**
     * Replaced on each doVmLaunch with a timestamp of second resolution and copied into the launch
     * parameters.
     */
    @Keep
    protected String mInstanceID = "";

    /**
     * 用于桌面退出标识
     */
    public static final int BACK_TO_WI_SET_TOKEN_EXIT = 203;

    /**
     * 获取到的运行中的应用列表
     */
    private List<App> runningApps = new ArrayList<>();

    /**
     * 上一次调VMlaunch启动时的SbcId
     */
    private String lastSbcId = null;

    /**
     * 用于VmServcie的调用结果回调的stub类
     */
    @Keep
    protected IVmCallback.Stub mReVmCallback = new IVmCallbackStub(this);

    /**
     * 标志是否需要使用硬件解码.
     */
    @Keep
    protected static boolean mUseHwDecode = false;

    /**
     * vm server service.
     */
    @Keep
    public IVmService mReVmService;

    /**
     * 保护服务绑定状态的锁
     */
    private final Object bindStateLock = new Object();

    /**
     * 用于等待服务绑定完成的通知
     */
    private final Object bindWaitLock = new Object();

    // 服务是否已经绑定.
    @Keep
    public AtomicBoolean mIsReVmBound = new AtomicBoolean(false);

    /**
     * 是否有线程在等待服务绑定
     */
    private boolean waitingForBind = false;

    /**
     * The same instance is passed to every bindService call and to unbindService, so the unbind
     * matches the binding it made.
     */
    @Keep
    protected ReVmServiceConnection mReVmCnn = new ReVmServiceConnection();

    /**
     * 用于在后台线程启动VM的handler
     */
    private Handler looperHandler;

    /**
     * Asks the bound service to close; it does nothing when no service reference is held, and it
     * only logs a RemoteException.
     */
    private void forceKillVmProcess() {
        if (mReVmService == null) {
            return;
        }
        Log.w(TAG, "forceKillProcess");
        try {
            mReVmService.close();
        } catch (RemoteException e) {
            Log.w(TAG, "RemoteException: " + e.getMessage());
        }
    }

    /**
     * Blocks the caller for up to 4000 ms; if still unbound it closes the service and waits up to
     * 2000 ms more, so about 6 s at worst. It returns quietly even when binding never finished, so
     * callers must still check mReVmService themselves.
     */
    private void waitForServiceBind() {
        // 等待服务绑定/重绑定.
        int verifyTimeOut = 4000;
        int verifyTimeOutRetry = 2000;
        if (!mIsReVmBound.get()) {
            Log.i(TAG, "wait to connect service");
            synchronized (bindWaitLock) {
                try {
                    // Tells onServiceConnected to take bindWaitLock and call notifyAll; wait()
                    // releases the monitor so that notify can get in.
                    waitingForBind = true;
                    bindWaitLock.wait(verifyTimeOut);
                    // wait() returns on timeout and on notify alike, so the bound flag is checked
                    // again to tell them apart.
                    if (!mIsReVmBound.get()) {
                        Log.w(TAG, "wait to connect service error");
                        forceKillVmProcess();
                        // onServiceConnected's notifyAll can still end this second wait early.
                        bindWaitLock.wait(verifyTimeOutRetry);
                    }
                    Log.i(TAG, "wait to connect service end");
                } catch (InterruptedException e) {
                    Log.w(TAG, "InterruptedException: " + e.getMessage());
                }
            }
        }
    }

    /**
     * vmService 死亡回调
     */
    @Override
    public void binderDied() {
        // Serves both as the death callback and as the first bind from onCreate. It clears the
        // bound flag, then a separate thread calls bindService up to 10 times, 200 ms apart. The
        // thread stops as soon as onServiceConnected sets the flag, giving about 2 s of attempts
        // at most.
        synchronized (bindStateLock) {
            Log.i(TAG, "binderDied, need bindservice.");
            mIsReVmBound.set(false);
            new Thread(() -> {
                try {
                    // If the connection arrives during the third sleep, the check fails before the
                    // fourth call. With no connection the thread ends after the tenth sleep.
                    for (int i = 0; !mIsReVmBound.get() && (i < 10); i++) {
                        Log.i(TAG, "Begin bind VmService, retry: " + (i + 1));
                        Intent intent = new Intent(TrampolineActivity.this, VmService.class);
                        // The action carries the AIDL interface name together with the explicit
                        // VmService component.
                        intent.setAction(IVmService.class.getName());
                        bindService(intent, mReVmCnn, BIND_AUTO_CREATE);
                        Thread.sleep(200);
                    }
                } catch (InterruptedException e) {
                    Log.w(TAG, "Bind server exception: " + e.getMessage());
                }
            }).start();
        }
    }

    /**
     * Acts only while bound, and runs under bindStateLock so it cannot interleave with
     * onServiceConnected or binderDied. Unlinking first keeps a later death of the service from
     * calling binderDied and starting the rebind loop again. A failed unregister is logged, and
     * unbinding still goes ahead.
     */
    @Keep
    public void cleanUp() {
        synchronized (bindStateLock) {
            if (mIsReVmBound.get()) {
                mReVmService.asBinder().unlinkToDeath(this, 0);
                try {
                    mReVmService.unregisterCallback(mReVmCallback);
                } catch (RemoteException exception) {
                    Log.e(TAG, "Exception: " + exception.getMessage());
                }
                unbindService(mReVmCnn);
                mIsReVmBound.set(false);
            }
        }
    }

    /**
     * 获取服务器运行的应用列表
     *
     * @return apps which are running on server
     * @throws RemoteException 远程操作异常
     */
    @Keep
    public List<App> getRunningApp() throws RemoteException {
        // Rebuilds the list if the field was replaced by null.
        if (null == runningApps) {
            runningApps = new ArrayList<>();
        }
        // When unbound, it returns the last list it fetched, which at first is empty. A
        // RemoteException from the service reaches the caller.
        if (mIsReVmBound.get()) {
            runningApps = mReVmService.getAppList();
            Log.i(TAG, "mReVmService.getRunningAppList():" + mReVmService.getAppList().size());
        } else {
            Log.i(TAG, "mReVmService is not bound,could not get running app");
        }
        return runningApps;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // create handler thread and start it, used to launch the VM
        HandlerThread handlerThread = new HandlerThread("trmp-aui");
        // The thread must be started before getLooper, which waits until the thread's looper is
        // ready.
        handlerThread.start();

        // 利用MediaCodec进行硬件解码检查, API24以上进行检查
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            new HwDecodeCheckTask().execute();
        }
        looperHandler = new Handler(handlerThread.getLooper());

        // 启动VmService.
        Intent intent = new Intent(this, VmService.class);
        // Starting the service separately lets it keep running apart from the binding that
        // binderDied then sets up.
        onStartVmService(intent);
        // bindService(action)
        binderDied();
    }

    @Override
    protected void onDestroy() {
        // 释放资源.
        super.onDestroy();
        // Unbinds before the handler thread stops; quitSafely lets runnables already due finish
        // and drops later ones.
        cleanUp();
        looperHandler.getLooper().quitSafely();
    }

    @Keep
    protected void onStartVmService(Intent intent) {
        // On newer Android releases startService throws IllegalStateException when background
        // starts are not allowed; here that is only logged.
        try {
            startService(intent);
        } catch (IllegalStateException e) {
            Log.w(TAG, "Start vmservice failed! IllegalStateException: " + e.getMessage());
        }
    }

    /**
     * Returns TRUE only if the named AVC decoder can be created, supports adaptive playback (or
     * reports no capabilities), configures on a 16x16 surface, and writes 1 into the readiness key
     * of its output format. Every other path returns FALSE.
     */
    @Keep
    public static class HwDecodeCheckTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... args) {
            final MediaCodec codec;
            try {
                // createByCodecName throws when the device has no decoder of that name; that is
                // caught and treated as no hardware decode.
                codec = MediaCodec.createByCodecName("OMX.hisi.video.decoder.avc");
            } catch (Exception e) {
                return Boolean.FALSE;
            }
            if (codec == null) {
                return Boolean.FALSE;
            }

            MediaCodecInfo codecInfo = codec.getCodecInfo();
            // A null codecInfo or null capabilities skips the adaptive playback check rather than
            // failing the probe.
            if (codecInfo != null) {
                MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType("video/avc");
                if (capabilities != null && !capabilities.isFeatureSupported(
                        MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback)) {
                    Log.w(TAG, "MediaCodec doesn't support adaptive playback");
                    codec.release();
                    return Boolean.FALSE;
                }
            }

            final boolean hwDecode = true;
            final MediaFormat format = new MediaFormat();

            // 配置最小尺寸的AVC解码格式
            int maxSize = 16;
            format.setInteger(MediaFormat.KEY_WIDTH, maxSize);
            format.setInteger(MediaFormat.KEY_HEIGHT, maxSize);
            format.setString(MediaFormat.KEY_MIME, "video/avc");
            // 请求云电脑视频场景
            format.setInteger("vendor.hisi-ext-video-dec-avc.video-scene-for-cloud-pc-req", 1);
            // The readiness key is preset to -1; the decoder is expected to change it to 1 in its
            // output format once configure has taken the request.
            format.setInteger("vendor.hisi-ext-video-dec-avc.video-scene-for-cloud-pc-rdy", -1);

            // Provides an output Surface for configure; two images at most, YUV_420_888. From here
            // on every exit closes the reader.
            ImageReader reader = ImageReader.newInstance(
                    maxSize, maxSize, ImageFormat.YUV_420_888, 2);
            if (reader == null) {
                codec.release();
                return Boolean.FALSE;
            }

            Surface surface = reader.getSurface();
            if (surface == null) {
                codec.release();
                reader.close();
                return Boolean.FALSE;
            }
            try {
                // With no crypto and flags 0 the codec is configured as a decoder; a
                // RuntimeException here means the decoder refused the format.
                codec.configure(format, surface, null, 0 );
            } catch (RuntimeException e) {
                codec.release();
                reader.close();
                return Boolean.FALSE;
            }

            // If the key is missing, acknowledge stays 0 and the probe fails; a value of -1 fails
            // too.
            int acknowledge = 0;
            MediaFormat outFormat = codec.getOutputFormat();
            if (outFormat != null) {
                final String key = "vendor.hisi-ext-video-dec-avc.video-scene-for-cloud-pc-rdy";
                if (outFormat.containsKey(key) == true) {
                    acknowledge = outFormat.getInteger(key);
                }
            }
            // The codec is only configured, never started, and it is released before the result is
            // returned.
            codec.release();
            reader.close();

            if (acknowledge != 1) {
                return Boolean.FALSE;
            }
            return hwDecode;
        }

        @Override
        protected void onPostExecute(Boolean res) {
            // Runs on the main thread and writes the static flag shared by all instances of this
            // activity.
            mUseHwDecode = res;
        }
    }

    @Keep
    protected void runStateChangedOnUi(HwCloudParam param, int state, int instanceId, int errCode) {
        // State 3 goes to vmReady, states 10 and 11 go to vmTerm, and all other states are
        // ignored; instanceId and errCode are not used here.
        switch (state) {
            case 3:
                mReVmCnn.vmReady(param);
                break;
            case 10:
            case 11:
                mReVmCnn.vmTerm();
                break;
            default:
                break;
        }
    }

    /**
     * 启动VM; 应用会话且已有实例时通过VmService登录SBC, 否则重新启动VM
     *
     * @param param 启动参数
     * @return 连接对象为空时返回false
     */
    @Keep
    public boolean startLaunchVm(HwCloudParam param) {
        // May block for about 6 s when the service is not yet bound.
        waitForServiceBind();
        if (mReVmCnn == null) {
            return false;
        }
        Log.i(TAG, "mSbcStarted: " + mReVmCnn.getVmInstanceStatus() + ", sessionType: " + param.sessionType);
        // Session type 2 counts as an app session; both static setters run before the sbcId
        // comparison depends on them.
        SessionType.setSessionTypeApp(param.sessionType == 2);
        SessionType.setSessionType(param.sessionType);
        // For example, machineSid "m1", userSid "u1" and type 2 give "m1|u1|2". A later
        // app-session call with "m1|u2|2" terminates the current VM first. The first call has a
        // null lastSbcId, so it terminates nothing.
        String sbcId = param.machineSid + "|" + param.userSid + "|" + param.sessionType;
        if (SessionType.isSessionTypeApp() && !TextUtils.isEmpty(lastSbcId) && !lastSbcId.equals(sbcId)) {
            Log.i(TAG, "User changed, release session start");
            mReVmCnn.vmTerm();
            Log.i(TAG, "User changed, release session end");
        }
        lastSbcId = sbcId;
        // If the instance is ready, an app session only sends a login intent to the service and
        // returns. Any other session type terminates the instance and falls through to a fresh
        // launch.
        if (mReVmCnn.getVmInstanceStatus()) {
            if (SessionType.isSessionTypeApp()) {
                try {
                    Intent intent = new Intent(this, VmService.class);
                    intent.setAction("action_login_sbc");
                    intent.putExtra("sbc_logininfo_token", param.loginInfoTicket);
                    intent.putExtra("sbc_login_info_url", param.url);
                    intent.putExtra("cloud_login_mode", mAccessMode);
                    intent.putExtra("back_to_sbc", mIsSBCBackToWI);
                    Log.i(TAG, "startService for sbc");
                    onStartVmService(intent);
                    // The callback is registered again because vmReady unregisters it once a VM is
                    // ready.
                    mReVmService.registerCallback(mReVmCallback);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to Activity VM: " + e.getMessage());
                }
                // Returns true even when the login intent or the registration threw.
                return true;
            }
            Log.i(TAG, "Sbc is already started, should realse it.");
            mReVmCnn.vmTerm();
            Log.i(TAG, "releaseSession over");
        }
        SessionType.setVmName(param.vmName);
        String macAddress = NetInfoUtils.getMacAddress();
        Log.d(TAG, "mReVmCnn.vmLaunch");
        // Fills the parameters from the MAC address, the probe result and the mApp credentials;
        // vmLaunch works asynchronously, so true means only that the launch was queued.
        param.setMac(macAddress);
        param.setUseHwDecode(mUseHwDecode);
        param.setOpenId(mApp.getOpenId());
        param.setUserId(mApp.getLoginUserId());
        param.setAccessToken(mApp.getAccessToken());
        param.logFileName = Log.getLogCatFilePath();
        mReVmCnn.vmLaunch(param);
        return true;
    }

    /**
     * 用于调用VmService的launchVM的ServiceConnection类
     */
    @Keep
    public class ReVmServiceConnection implements ServiceConnection {
        protected ReVmServiceConnection() {
        }

        /**
         * Ignores any component other than VmService. Link, wrap and register failures are logged,
         * yet the bound flag is still set.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.i(TAG, "onServiceConnected begin. ");
            String serviceName = "com.huawei.ahdp.session.VmService";
            if (name.getClassName().equals(serviceName) == false) {
                Log.e(TAG, "onServiceConnected, class name is invalid! ");
                return;
            }

            synchronized (bindStateLock) {
                try {
                    binder.linkToDeath(TrampolineActivity.this, 0);
                } catch (RemoteException exception) {
                    Log.e(TAG, "Exception: " + exception.getMessage());
                }
                mReVmService = IVmService.Stub.asInterface(binder);
                try {
                    // 注册回调至服务端，用于接收启动VM客户端的回调通知
                    mReVmService.registerCallback(mReVmCallback);
                } catch (RemoteException e) {
                    Log.e(TAG, "registerCallback fail:" + e.getMessage());
                }
            }
            // Set after mReVmService is assigned, so a thread released by this flag finds the
            // reference in place.
            mIsReVmBound.set(true);
            if (waitingForBind) {
                synchronized (bindWaitLock) {
                    bindWaitLock.notifyAll();
                }
            }
        }

        /**
         * Only clears local state; rebinding is left to the binderDied path.
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // 服务断开，将本地Binder引用清空
            mReVmService = null;
            mIsReVmBound.set(false);
        }

        /**
         * Reports the service's isReady, or false when there is no service or the call fails.
         */
        public boolean getVmInstanceStatus() {
            if (mReVmService != null) {
                try {
                    return mReVmService.isReady();
                } catch (RemoteException exception) {
                    Log.e(TAG, "Exception: " + exception.getMessage());
                }
            } else {
                Log.i(TAG, "getVmInstanceStatus mReVmService is null");
            }
            return false;
        }

        public void setVmInstanceStatus(boolean instanceStatus) {
            if (mReVmService != null) {
                try {
                    mReVmService.setEnabled(instanceStatus);
                } catch (RemoteException exception) {
                    Log.e(TAG, "Exception: " + exception.getMessage());
                }
            } else {
                Log.i(TAG, "setVmInstanceStatus mReVmService is null");
            }
        }

        /**
         * Waits for the binding on the caller's thread, then posts the work to the handler thread.
         * For on-demand VMs the launch runs only inside the sign-key callback, so a subclass must
         * invoke keyCb. An empty key leaves param.signKey unchanged.
         */
        public void vmLaunch(final HwCloudParam param) {
            waitForServiceBind();
            Log.i(TAG, "vmlaunch begin... " + "mIsReVmBound: " + mIsReVmBound.get());
            looperHandler.post(() -> {
                if (param == null) {
                    Log.w(TAG, "hwCloudParam is null.");
                    return;
                }
                if (param.onDemandVm) {
                    String signVm = param.srvUrl;
                    String vmId = param.vmName;
                    onRetrieveSignKey(signVm, vmId, signKey -> {
                        if (!TextUtils.isEmpty(signKey)) {
                            param.signKey = signKey;
                        }
                        doVmLaunch(param);
                    });
                } else {
                    doVmLaunch(param);
                }
            });
        }

        /**
         * Copies the field to a local first, so a concurrent onServiceDisconnected cannot null it
         * between the check and the call.
         */
        private void doVmLaunch(HwCloudParam param) {
            IVmService service = mReVmService;
            if (service == null) {
                Log.i(TAG, "mReVmService is null");
                return;
            }
            try {
                // 启动会话
                Date date = new Date();
                // Two launches within the same second get the same instance ID.
                SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                mInstanceID = simpleDate.format(date);
                param.setInstanceID(mInstanceID);
                Log.i(TAG, "Before mReVmService.vmLaunch. " + "mInstanceID:" + mInstanceID);
                // The outcome comes back through vmStateChanged, not through a return value.
                service.connect(param);
            } catch (RemoteException exception) {
                Log.e(TAG, "doVmLaunch error:" + exception.getMessage());
            }
        }

        /**
         * After this, state changes stop arriving until startLaunchVm registers the callback
         * again.
         */
        public void vmReady(HwCloudParam param) {
            if (mReVmService != null) {
                try {
                    // 反注册vm回调
                    mReVmService.unregisterCallback(mReVmCallback);
                } catch (RemoteException exception) {
                    Log.e(TAG, "Exception: " + exception.getMessage());
                }
            }
            onVmReady(param);
        }

        /**
         * Clearing the bound flag leaves the binding in place, but the next waitForServiceBind
         * waits until onServiceConnected sets the flag again or its timeouts run out. A
         * RemoteException from releaseVm skips resetting mAccessMode.
         */
        public void vmTerm() {
            if (mReVmService != null) {
                try {
                    mIsSBCBackToWI = false;
                    setVmInstanceStatus(false);
                    // 重置VM服务绑定状态为false.
                    mIsReVmBound.set(false);
                    mReVmService.releaseVm();
                    mAccessMode = 1000;
                } catch (RemoteException exception) {
                    Log.w(TAG, "Force HDPClient Quit: " + exception.getMessage());
                }
            } else {
                Log.e(TAG, "vmTerm failed! mReVmService is null.");
            }
        }
    }

    /**
     * 请求VM签名密钥
     * 子类重写该函数, 通过回调返回签名密钥
     *
     * @param srvaddr 服务器地址
     * @param vmName  Vm名称
     * @param keyCb   回调函数
     */
    @Keep
    protected void onRetrieveSignKey(String srvaddr, String vmName, WIInterface.OnResultCallback<String> keyCb) {
    }

    /**
     * VM就绪回调，由子类重写
     * @param param 启动参数
     */
    @Keep
    protected void onVmReady(HwCloudParam param) {
    }

    /**
     * Holds the activity only weakly, so a callback the service may keep cannot hold the activity
     * in memory.
     */
    protected static class IVmCallbackStub extends IVmCallback.Stub {
        private WeakReference<TrampolineActivity> activityRef;

        IVmCallbackStub(TrampolineActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Requests to fetch the access token again are ignored by this stub.
         */
        @Override
        public void reGetAccessToken() {
        }

        @Override
        public void vmStateChanged(HwCloudParam param, int state, int instanceId, int errCode) {
            if (activityRef == null) {
                return;
            }
            TrampolineActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, " vmState changed: vmState: " + state);
                    activity.runStateChangedOnUi(param, state, instanceId, errCode);
                }
            });

        }
    }
}

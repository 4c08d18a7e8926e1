/*
 * Drives one native client session from connect(param) to its end. Native reports then set the VM
 * state. Two flags shape the flow: connected turns true when the session window starts, and closed
 * turns true on the first stop or native close. Because of closed, only the first of stopClient or
 * onHdpClose3 acts, and later native reports are dropped. Each state goes through notifyState to
 * the remote callbacks, under the service lock, and then to the window callback. The last state is
 * remembered so that a window callback set later receives it in onCallbackChanged.
 */
package com.huawei.ahdp.session.operate;

import android.content.Intent;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.huawei.ahdp.control.DisplayUtil;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.model.HdpNativeCall;
import com.huawei.ahdp.model.HdpNatives;
import com.huawei.ahdp.sdk.HdpDefines;
import com.huawei.ahdp.session.HwCloudParam;
import com.huawei.ahdp.session.IVmCallback;
import com.huawei.ahdp.session.SbcAppPresenter;
import com.huawei.ahdp.session.VmService;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.NetInfoUtils;

/**
 * Session driver for hpd_2.0 parameters (VersionUtils.isHdpV2). The native client reports through
 * HdpNativeCall.CloudClientListener; each report becomes a VM state (sdk/HdpDefines) that goes to
 * the remote callbacks with the connect param and to the session window.
 * <p>
 * onHdpClose(kind, reason): before the session was connected it is VM_ERROR_CN with the reason;
 * afterwards kind 0 is a disconnect by the server, VM_DISCONNECTED / VM_ARG_QUIT with the reason
 * (after a normal end, kind 0 reason 0, the window has already left through exitVm and quit), and
 * any other kind is VM_ERROR_ST with the reason. onReconnectVm(true / false) is state VM_ARG_RCNN with VM_DISCONNECTED /
 * VM_CONNECTED.
 */
public class VmOperateImplV2 implements IVmOperate, HdpNativeCall.CloudClientListener {
    private static final String TAG = "VmOperateImplV2";

    private final VmService service;

    private HwCloudParam param;

    /**
     * Turns true only in onStartVmWindow while the session is not closed; onHdpClose3 uses it to
     * tell a connect error from the end of a running session.
     */
    private volatile boolean connected = false;

    /**
     * Set once the native client is stopped or has closed; nothing more is reported then.
     */
    private volatile boolean closed = true;

    /**
     * The last reported state, arg and argVal, written under the service lock in notifyRemote;
     * VM_ARG_NONE in lastState means nothing has been reported yet, so onCallbackChanged replays
     * nothing.
     */
    private int lastState = HdpDefines.VM_ARG_NONE;

    private int lastArg = HdpDefines.VM_ARG_NONE;

    private int lastArgVal = 0;

    public VmOperateImplV2(VmService service) {
        this.service = service;
    }

    @Override
    public boolean connect(HwCloudParam param) {
        Log.i(TAG, "connect: " + param.vmName + ", sessionType: " + param.sessionType);
        this.param = param;
        // Resetting both flags re-arms reporting for the new session; closed starts out true, so
        // no native report is handled before the first connect.
        connected = false;
        closed = false;
        // The listener is registered before the client starts, so reports from the starting client
        // reach this object.
        HdpNativeCall.getInstance().setCloudClientListener(this);
        // The running apps of an application session are reported from the start.
        SbcAppPresenter.getInstance().publishAppList();
        HdpNatives.nHdpSetHdpSettings(getHdpSettings());
        HdpNatives.nHdpSetDisplaySettings(getDisplaySettings());
        notifyState(HdpDefines.VM_CONNECTING, HdpDefines.VM_ARG_NONE, 0);
        HdpNatives.nStartHdpClient(param.url);
        // Always returns true; a failure to connect arrives later as VM_ERROR_CN through
        // onHdpClose3.
        return true;
    }

    @Override
    public void connect() {
        HdpNatives.DisplaySettings settings = getDisplaySettings();
        HdpNatives.nHdpSetDisplaySettings(settings);
        VmService.VmCallback callback = service.getCallback();
        if (callback != null) {
            // Type 0 fits the resolution to the screen.
            boolean fullScreen = HDPSettings.get(service, HDPSettings.Sym.USER_SETTING_RESOLUTON_TYPE) == 0;
            callback.onResolutionChanged(settings.getWidth(), settings.getHeight(), settings.getDensity(), fullScreen);
        }
    }

    @Override
    public void quit() {
        Log.i(TAG, "quit, closed: " + closed);
        // Only a call that actually stops a running client reports VM_DISCONNECTED with
        // VM_ARG_QUIT, and only to the remote callbacks; the window callback is not told.
        if (stopClient()) {
            notifyRemote(HdpDefines.VM_DISCONNECTED, HdpDefines.VM_ARG_QUIT, 0);
        }
    }

    @Override
    public void stop(boolean kill) {
        Log.i(TAG, "stop, kill: " + kill);
        stopClient();
        // killProcess ends this process right after the native stop.
        if (kill) {
            Log.i(TAG, "Killing process: " + Process.myPid());
            Process.killProcess(Process.myPid());
        }
    }

    @Override
    public void terminate() {
        stopClient();
        // A window still open ends itself (and the process) through stopVm.
        if (service.getCallback() == null) {
            Log.i(TAG, "Killing process: " + Process.myPid());
            Process.killProcess(Process.myPid());
        }
    }

    @Override
    public void release() {
        stopClient();
        // Unregistering after the stop keeps later native reports from reaching this object.
        HdpNativeCall.getInstance().setCloudClientListener(null);
    }

    @Override
    public void handleIntent(Intent intent) {
        String url = intent.getStringExtra(VmService.SBC_LOGIN_INFO_URL);
        Log.i(TAG, "handleIntent: back to sbc " + intent.getBooleanExtra(VmService.LOGIN_BACK_TO_SBC, false)
                + ", app id " + service.backToSbcAppId + ", new app " + (url != null));
        // With a URL, that app is started in the running session; without one, only the state is
        // reported again.
        if (url != null) {
            HdpNatives.nStartHdpApp(url);
        }
        // VM_CONNECTED is sent again only for a live session, so the re-entered window and the
        // remote callbacks see it as connected.
        if (connected && !closed) {
            notifyState(HdpDefines.VM_CONNECTED, HdpDefines.VM_ARG_NONE, 0);
        }
    }

    @Override
    public HwCloudParam getConnectParam() {
        return param;
    }

    @Override
    public void onCallbackChanged() {
        VmService.VmCallback callback = service.getCallback();
        // notifyRemote also records the state that quit sends to the remote side only, so a new
        // window callback can receive VM_DISCONNECTED with VM_ARG_QUIT here.
        if (callback != null && lastState != HdpDefines.VM_ARG_NONE) {
            callback.onVmStateChanged(lastState, lastArg, lastArgVal, isMobileToastEnabled());
        }
    }

    @Override
    public void onStartVmWindow() {
        // A window start after a stop or close is ignored, so connected never turns true for a
        // session that has already ended.
        if (closed) {
            return;
        }
        connected = true;
        notifyState(HdpDefines.VM_CONNECTED, HdpDefines.VM_ARG_NONE, 0);
    }

    @Override
    public void onReconnectVm2(boolean isReconnect) {
        if (closed) {
            return;
        }
        // true is reported with arg VM_DISCONNECTED and false with VM_CONNECTED, always with
        // argVal 0.
        notifyState(HdpDefines.VM_ARG_RCNN, isReconnect ? HdpDefines.VM_DISCONNECTED : HdpDefines.VM_CONNECTED, 0);
    }

    @Override
    public void onHdpClose3(int closeCode, int type) {
        Log.i(TAG, "onHdpClose: " + closeCode + ", " + type + ", closed: " + closed);
        // Only the first close or stop counts; a close that follows stopClient is dropped, so no
        // second end state is reported.
        if (closed) {
            return;
        }
        closed = true;
        if (!connected) {
            // The argument order differs per case. E.g. onHdpClose3(0, 5) reports VM_ERROR_CN, 5,
            // 0 before the session is connected. Once it is connected, the same call reports
            // VM_DISCONNECTED, VM_ARG_QUIT, 5.
            notifyState(HdpDefines.VM_ERROR_CN, type, closeCode);
        } else if (closeCode == 0) {
            notifyState(HdpDefines.VM_DISCONNECTED, HdpDefines.VM_ARG_QUIT, type);
        } else {
            notifyState(HdpDefines.VM_ERROR_ST, type, closeCode);
        }
    }

    /**
     * Stops the native client unless it has already ended; true when it was running.
     */
    private boolean stopClient() {
        if (closed) {
            return false;
        }
        // closed is set before the native stop, so an onHdpClose3 caused by the stop is dropped.
        closed = true;
        HdpNatives.nStopHdpClient();
        return true;
    }

    private void notifyState(int state, int arg, int argVal) {
        // The remote callbacks are told first; the window callback is then called outside the
        // service lock.
        notifyRemote(state, arg, argVal);
        VmService.VmCallback callback = service.getCallback();
        if (callback != null) {
            callback.onVmStateChanged(state, arg, argVal, isMobileToastEnabled());
        }
    }

    private void notifyRemote(int state, int arg, int argVal) {
        Log.i(TAG, "vmStateChanged: " + state + ", " + arg + ", " + argVal);
        RemoteCallbackList<IVmCallback> callbacks = service.getCallbackList();
        // The lock keeps the state snapshot and the broadcast together; RemoteCallbackList
        // broadcasts cannot overlap, so finishBroadcast runs in finally after every
        // beginBroadcast.
        synchronized (service.getLock()) {
            lastState = state;
            lastArg = arg;
            lastArgVal = argVal;
            int count = callbacks.beginBroadcast();
            try {
                for (int i = 0; i < count; i++) {
                    try {
                        callbacks.getBroadcastItem(i).vmStateChanged(param, state, arg, argVal);
                    } catch (RemoteException e) {
                        Log.e(TAG, "vmStateChanged failed: " + e.getMessage());
                    }
                }
            } finally {
                callbacks.finishBroadcast();
            }
        }
    }

    private boolean isMobileToastEnabled() {
        return HDPSettings.get(service, HDPSettings.Sym.USER_SETTING_MOBILE_TOAST) == 1;
    }

    private HdpNatives.HdpSettings getHdpSettings() {
        HdpNatives.HdpSettings settings = new HdpNatives.HdpSettings();
        settings.setEnableFps(HDPSettings.get(service, HDPSettings.Sym.USER_SETTING_FPS_VIEW) == 1);
        settings.setEnableNetDelay(HDPSettings.get(service, HDPSettings.Sym.USER_SETTING_SHOW_DELAY) == 1);
        settings.setEnableTrackerDecoder(HDPSettings.get(service, HDPSettings.Sym.USER_SETTING_SHOW_TACKER_DECODER) == 1);
        settings.setEnableMediaCodec(isMediaCodecEnabled());
        settings.setFilesPath(service.getFilesDir().getPath());
        settings.setLogPath(Log.getLogRootPath());
        settings.setNetType(NetInfoUtils.checkNetType(service));
        return settings;
    }

    private HdpNatives.DisplaySettings getDisplaySettings() {
        HdpNatives.DisplaySettings settings = DisplayUtil.getRealResolutionInfo(service,
                DisplayUtil.getScreenWith(service), DisplayUtil.getScreenHeight(service), 0);
        // param is null before the first connect(param), and hardware H.264 decoding then stays
        // off.
        settings.setUseHwH264Decode(param != null && param.getUseHwDecode());
        settings.setUseMediaCodec(isMediaCodecEnabled());
        return settings;
    }

    private boolean isMediaCodecEnabled() {
        // Read from the UserConfigs.ini asset, where the value 1 enables it; both the HDP settings
        // and the display settings use it.
        return HDPSettings.Assets.getInt(service, "UserConfigs.ini", "Enable_MediaCodec") == 1;
    }
}

package com.huawei.ahdp.session.operate;

import android.content.Intent;

import com.huawei.ahdp.session.HwCloudParam;

/**
 * Session driver of VmService: starts and stops the native client and reports the session states
 * to the remote callbacks (main side) and to the session window.
 */
public interface IVmOperate {
    /**
     * Starts a session for the launch parameters (remote connect of the main side).
     */
    boolean connect(HwCloudParam param);

    /**
     * Attaches the session window that has just bound the service: sends it the resolution.
     */
    void connect();

    /**
     * The user leaves the session.
     */
    void quit();

    /**
     * The session window is gone; kill also ends the process.
     */
    void stop(boolean kill);

    /**
     * The main side releases the session.
     */
    void terminate();

    void release();

    /**
     * Handles action_login_sbc: an application session is entered again.
     */
    void handleIntent(Intent intent);

    HwCloudParam getConnectParam();

    /**
     * The window callback of VmService was set or replaced.
     */
    void onCallbackChanged();
}

/*
 * Shows a short toast whenever the receiver reports a mobile network connection and the window has
 * that notice enabled.
 */
package com.huawei.ahdp.listener;

import android.app.Activity;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.huawei.ahdp.core.R;
import com.huawei.ahdp.session.VmWindow;
import com.huawei.ahdp.utils.NetWorkStateReceiver;

/**
 * 网络连接监听器
 */
public class NetWorkStateListener implements NetWorkStateReceiver.NetStateChangeListener {
    private final VmWindow vmWindow;

    public NetWorkStateListener(@NonNull Activity activity) {
        // The activity must be a VmWindow; the cast throws otherwise.
        this.vmWindow = (VmWindow) activity;
    }

    @Override
    public void onMobileNetworkConnected() {
        if (vmWindow.isMobileToastEnabled()) {
            Toast.makeText(vmWindow, R.string.mobile_net_toast, Toast.LENGTH_SHORT).show();
        }
    }
}

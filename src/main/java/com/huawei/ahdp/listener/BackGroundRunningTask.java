/*
 * Polls once a second, on whatever thread runs it, whether the session may keep living. Once the
 * app is in the background and none of the allowances hold (background running, PC mode, the
 * advanced setting), it flags termination, exits the VM and ends its loop.
 */
package com.huawei.ahdp.listener;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.huawei.ahdp.session.VmWindow;
import com.huawei.ahdp.utils.LifeCircleUtils;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.PcModeUtils;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 后台运行任务
 */
public class BackGroundRunningTask implements Runnable {
    private final VmWindow vmWindow;
    private final Lock lock;

    public BackGroundRunningTask(@NonNull Activity activity) {
        lock = new ReentrantLock();
        this.vmWindow = (VmWindow) activity;
    }

    @Override
    public void run() {
        while (true) {
            try {
                // An interrupt is only logged; the loop keeps polling.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Log.e("BackGroundRunningTask", e.getMessage());
            }

            lock.lock();
            boolean isQuitImmediately = LifeCircleUtils.isAppOnForeground() || vmWindow.isBackgroundRunEnabled()
                    || PcModeUtils.isInPCMode(vmWindow) || vmWindow.isAdvancedSettingOpen();
            if (!isQuitImmediately) {
                Log.i("BackGroundRunningTask", "Ready to quit due to app run in background and "
                        + (vmWindow.isBackgroundRunEnabled() ? "allow" : "disallow") + " run in background.");
                Log.i("BackGroundRunningTask", "mIsNeedRunBackground : " + vmWindow.isAdvancedSettingOpen());
                // Termination is flagged before exitVm runs, and the lock is released before
                // returning.
                vmWindow.setTermPending(true);
                vmWindow.exitVm(false);
                lock.unlock();
                return;
            }
            lock.unlock();
        }
    }
}

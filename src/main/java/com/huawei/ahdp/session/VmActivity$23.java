/*
 * Background watchdog that ends the session once the app is neither in the foreground nor busy
 * with file redirection. Each second it takes the activity lock, checks both conditions, and
 * releases the lock before sleeping. When both are false, it marks the user as disconnected and
 * calls exitVm(false) while still holding the lock, then returns.
 */
package com.huawei.ahdp.session;

import com.huawei.ahdp.utils.Log;

class VmActivity$23 implements Runnable {
    final VmActivity activity;

    VmActivity$23(VmActivity activity) {
        this.activity = activity;
    }

    public void run() {
        while (true) {
            this.activity.lock.lock();
            if (VmActivity.isInForegroundOrActive(this.activity) || this.activity.fdRedirProxy.isBusy()) {
                this.activity.lock.unlock();
                try {
                    // An interrupt only cuts this sleep short; the loop goes on polling.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            } else {
                Log.v("VmAct", "Ready to quit due to app run in background and " + (this.activity.enableBgRun ? "allow" : "disallow") + " run in background.");
                Log.v("VmAct", "mIsNeedRunBackground : " + this.activity.needRunBackground);
                this.activity.userDisconnected = true;
                this.activity.exitVm(false);
                this.activity.lock.unlock();
                return;
            }
        }
    }
}

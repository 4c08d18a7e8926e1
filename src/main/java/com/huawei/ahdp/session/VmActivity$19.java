/*
 * Runnable that hides the activity's VM wait layout when it runs.
 */
package com.huawei.ahdp.session;

class VmActivity$19 implements Runnable {
    final VmActivity activity;

    VmActivity$19(VmActivity activity) {
        this.activity = activity;
    }

    public void run() {
        this.activity.hideVmWaitLayout();
    }
}

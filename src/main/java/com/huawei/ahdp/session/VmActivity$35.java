/*
 * Pushes position to fpsView and, if bottomFragment exists, selects that item there; both fields
 * must be set before run.
 */
package com.huawei.ahdp.session;

class VmActivity$35 implements Runnable {
    int position;
    VmActivity activity;

    public void run() {
        this.activity.fpsView.update(this.position);
        if (this.activity.bottomFragment != null) {
            this.activity.bottomFragment.selectItem(this.position);
        }
    }
}

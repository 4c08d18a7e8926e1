/*
 * Unless sessionMode is 1, first calls the drawer layout's t with the menu content. It then shows
 * the exit dialog with the no_active_app_confirm_exit message.
 */
package com.huawei.ahdp.session;

import com.huawei.ahdp.core.R;

class VmActivity$39 implements Runnable {
    VmActivity activity;

    public void run() {
        if (this.activity.sessionMode != 1) {
            this.activity.drawerLayout.t(this.activity.menuContent, true);
        }
        VmActivity.showExitDialog(this.activity, R.string.no_active_app_confirm_exit);
    }
}

/*
 * Acts on control-center page selection: page 0 opens the logout dialog, page 1 requests the
 * advanced settings, and any other page does nothing.
 */
package com.huawei.ahdp.session;

import com.huawei.ahdp.control.DrawerHandler;

class VmActivity$63 implements DrawerHandler.ControlCenterListener {
    final VmActivity activity;

    VmActivity$63(VmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int v) {
        if (v == 0) {
            this.activity.showLogoutDialog();
        } else if (v == 1) {
            this.activity.reqAdvancedSetting();
        }
    }
}

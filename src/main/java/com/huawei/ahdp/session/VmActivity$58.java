/*
 * Routes float-menu item clicks. Index 100 releases pointer capture. Otherwise session type 2 goes
 * to onSbcMenuAction before any icon check, a menu with exactly three icons goes to
 * onFloatMenuAction, and all others go to onAppMenuSelected.
 */
package com.huawei.ahdp.session;

import com.huawei.ahdp.control.HwFab;
import com.huawei.ahdp.core.R;
import com.huawei.ahdp.service.SessionType;

class VmActivity$58 implements HwFab.MenuListener {
    final VmActivity activity;

    VmActivity$58(VmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(int index) {
        if (index == 100) {
            if (!this.activity.fab.getIcons().contains(R.drawable.float_vdi_app)) {
                SessionType.getSessionType();
            }
            this.activity.releasePointerCapture();
        } else if (SessionType.getSessionType() == 2) {
            VmActivity.onSbcMenuAction(this.activity, index);
        } else if (this.activity.fab.getIcons().size() == 3) {
            this.activity.onFloatMenuAction(index);
        } else {
            VmActivity.onAppMenuSelected(this.activity, index);
        }
    }
}

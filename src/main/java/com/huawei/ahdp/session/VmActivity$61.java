/*
 * When the popup is dismissed, shows the floating action button again; 0 is View.VISIBLE.
 */
package com.huawei.ahdp.session;

import android.widget.PopupWindow;

class VmActivity$61 implements PopupWindow.OnDismissListener {
    final VmActivity activity;

    VmActivity$61(VmActivity activity) {
        this.activity = activity;
    }

    public void onDismiss() {
        this.activity.fab.setVisibility(0);
    }
}

/*
 * A click on the attached view closes the control center.
 */
package com.huawei.ahdp.session;

import android.view.View;

class VmActivity$62 implements View.OnClickListener {
    final VmActivity activity;

    VmActivity$62(VmActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        this.activity.closeControlCenter();
    }
}

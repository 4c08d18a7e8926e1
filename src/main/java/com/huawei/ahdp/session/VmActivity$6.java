/*
 * Dialog button that ends the session: it marks the user as disconnected, then calls
 * exitVm(false), whichever button was pressed.
 */
package com.huawei.ahdp.session;

import android.content.DialogInterface;

class VmActivity$6 implements DialogInterface.OnClickListener {
    final VmActivity activity;

    VmActivity$6(VmActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.activity.userDisconnected = true;
        this.activity.exitVm(false);
    }
}

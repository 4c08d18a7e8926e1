/*
 * Permission handler with a no-argument constructor; its grant and denial callbacks both throw
 * when called.
 */
package com.huawei.ahdp.session;

import android.content.Context;

import com.huawei.ahdp.permission.PermissionHandler;

import java.util.ArrayList;

class VmActivity$43 extends PermissionHandler {
    VmActivity$43() {
    }

    public void onGranted() {
        throw null;
    }

    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
        throw null;
    }
}

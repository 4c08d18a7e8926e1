/*
 * When storage access is granted, opens a system chooser for picking a document tree. The result
 * comes back to the activity's onActivityResult under request code 3.
 */
package com.huawei.ahdp.session;

import android.content.Intent;

import com.huawei.ahdp.fdredir.StorageInfo;

class VmActivity$21 implements StorageInfo.UriCallBack {
    final VmActivity activity;

    VmActivity$21(VmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGranted() {
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
        activity.startActivityForResult(Intent.createChooser(intent, "Permission Request"), 3);
    }
}

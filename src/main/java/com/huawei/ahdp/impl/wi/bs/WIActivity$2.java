/*
 * Timer task that, on each tick, posts to the activity's UI thread a check of whether the service
 * manager wants the web session renewed, renewing it if so; a RemoteException from that call is
 * only logged.
 */
package com.huawei.ahdp.impl.wi.bs;

import android.os.RemoteException;

import com.huawei.ahdp.utils.Log;

import app.outline.text.util.StringHelper;

import java.util.TimerTask;

class WIActivity$2 extends TimerTask {
    final WIActivity activity;
    WIActivity$2(WIActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.runOnUiThread(() -> {
            try {
                if(this.activity.serviceMgr.shouldRenewSession()) {
                    WIActivity.renewWebSession2(this.activity);
                }
            }
            catch(RemoteException e) {
                Log.e("WIActivity", StringHelper.newBuilder("").append(e.getMessage()).toString());
            }
        });
    }
}

/*
 * Timer task that ends an SSL error on its activity: it hides the start page and progress dialog,
 * cancels the error through the saved handler and, unless needReloadLogin is set, opens the
 * server-edit screen for serverId.
 */
package com.huawei.ahdp.impl.wi.bs;

import android.webkit.SslErrorHandler;

import java.util.TimerTask;

class WIActivity$5 extends TimerTask {
    final WIActivity activity;
    final SslErrorHandler handler;
    WIActivity$5(WIActivity activity, SslErrorHandler handler) {
        super();
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public void run() {
        this.activity.hideStartPage();
        this.activity.dismissProgressDialog();
        this.activity.cancelSslError(this.handler);
        if(!this.activity.needReloadLogin) {
            this.activity.startEditServerActivity(this.activity.serverId);
        }
    }
}

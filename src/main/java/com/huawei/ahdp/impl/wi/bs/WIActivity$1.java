/*
 * Error-page listener that routes back to its WIActivity: return-to-main opens the server-edit
 * screen for mId, and retry reloads the page at errorUrl.
 */
package com.huawei.ahdp.impl.wi.bs;

import com.huawei.ahdp.impl.wi.view.ErrorPageView;

class WIActivity$1 implements ErrorPageView.ErrorPageViewListener {
    final WIActivity activity;
    WIActivity$1(WIActivity activity) {
        super();
        this.activity = activity;
    }

    @Override public void onReturnMain() {
        this.activity.startEditServerActivity(this.activity.mId);
    }

    @Override public void onRetry() {
        WIActivity.loadErrorPage(this.activity, this.activity.errorUrl);
    }
}

/*
 * Calls initStorage each time the watched view leaves its window; attaching does nothing. The
 * activity field must be set before then.
 */
package com.huawei.ahdp.session;

import android.view.View;

class VmActivity$57 implements View.OnAttachStateChangeListener {
    VmActivity activity;

    public void onViewAttachedToWindow(View v) {
    }

    public void onViewDetachedFromWindow(View v) {
        VmActivity.initStorage(this.activity);
    }
}

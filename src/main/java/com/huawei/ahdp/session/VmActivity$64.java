/*
 * Any hover event over the view turns the touch overlay on; false is returned so other hover
 * handling still runs.
 */
package com.huawei.ahdp.session;

import android.view.MotionEvent;
import android.view.View;

class VmActivity$64 implements View.OnHoverListener {
    final VmActivity activity;

    VmActivity$64(VmActivity activity) {
        this.activity = activity;
    }

    public boolean onHover(View v, MotionEvent event) {
        this.activity.setTouchOverlayVisible(true);
        return false;
    }
}

/*
 * Touch listener that always returns false, leaving every event to the view.
 */
package com.huawei.ahdp.session;

import android.view.MotionEvent;
import android.view.View;

class VmActivity$32 implements View.OnTouchListener {
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return false;
    }
}

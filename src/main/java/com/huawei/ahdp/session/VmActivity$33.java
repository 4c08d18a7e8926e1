/*
 * Touch listener that throws on action 0, ACTION_DOWN, and returns false for all other actions.
 */
package com.huawei.ahdp.session;

import android.view.MotionEvent;
import android.view.View;

class VmActivity$33 implements View.OnTouchListener {
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == 0) {
            throw null;
        }
        return false;
    }
}

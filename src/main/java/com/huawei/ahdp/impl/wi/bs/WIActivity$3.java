/*
 * Touch listener for backToSbcButton: a press (action 0) sets one background color, and the
 * release (action 1) sets another and clears the activity's selected app. It returns true, so
 * every touch event is consumed.
 */
package com.huawei.ahdp.impl.wi.bs;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

class WIActivity$3 implements View.OnTouchListener {
    final WIActivity activity;
    WIActivity$3(WIActivity activity) {
        super();
        this.activity = activity;
    }

    @Override public boolean onTouch(View view, MotionEvent event) {
        if(event.getAction() == 0) {
            this.activity.backToSbcButton.setBackgroundColor(-16776961);
        }

        if(1 == event.getAction()) {
            this.activity.backToSbcButton.setBackgroundColor(Color.parseColor("#2095f5"));
            WIActivity.clearSelectedApp(this.activity, null);
        }

        return true;
    }
}

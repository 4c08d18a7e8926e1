/*
 * Turns virtual-keyboard key codes into remote input. Codes -101, -100, -99 and -94 become mouse
 * button events at the touch indicator's position. Code -1001 switches away from the virtual
 * keyboard when its key goes up. Every other code is sent as a key, with action 5 on down and 6 on
 * up. Scroll keys become wheel events of plus or minus 120 at the same position.
 */
package com.huawei.ahdp.session;

import android.view.MotionEvent;

import com.huawei.ahdp.virtualkeyboard.OnVirtualKeyListener;

class VmActivity$20 implements OnVirtualKeyListener {
    final VmActivity activity;

    VmActivity$20(VmActivity activity) {
        this.activity = activity;
    }

    /**
     * Buttons come from the code: -101 + 102 = 1, -100 + 102 = 2, -99 + 102 + 1 = 4, and -94 also
     * sends button 1. Down events use mouse event type 0, and -1001 does nothing until its key
     * goes up.
     */
    public void onKeyDown(int toolType) {
        // Negative codes are virtual mouse buttons, others are forwarded as keys
        switch (toolType) {
            case -1001:
                return;
            case -94:
                this.activity.keyboardMapper.sendMouseEvent(0, 1, (int) this.activity.touchIndicator.getX(), (int) this.activity.touchIndicator.getY(), 0);
                return;
            case -101:
            case -100:
                this.activity.keyboardMapper.sendMouseEvent(0, toolType + 102, (int) this.activity.touchIndicator.getX(), (int) this.activity.touchIndicator.getY(), 0);
                return;
            case -99:
                this.activity.keyboardMapper.sendMouseEvent(0, toolType + 102 + 1, (int) this.activity.touchIndicator.getX(), (int) this.activity.touchIndicator.getY(), 0);
                return;
            default:
                this.activity.keyboardMapper.sendKeyEvent(toolType, 5);
                return;
        }
    }

    /**
     * Mirrors onKeyDown with mouse event type 1 and key action 6, so each virtual key yields a
     * down/up pair with the same button or key code.
     */
    public void onKeyUp(int toolType) {
        switch (toolType) {
            case -1001:
                // The pending flag is set before changeSystemKeyboard(false) runs, after the
                // system keyboard is hidden.
                this.activity.hideSystemKeyboard();
                this.activity.keyboardSwitchPending = true;
                this.activity.changeSystemKeyboard(false);
                return;
            case -94:
                this.activity.keyboardMapper.sendMouseEvent(1, 1, (int) this.activity.touchIndicator.getX(), (int) this.activity.touchIndicator.getY(), 0);
                return;
            case -101:
            case -100:
                this.activity.keyboardMapper.sendMouseEvent(1, toolType + 102, (int) this.activity.touchIndicator.getX(), (int) this.activity.touchIndicator.getY(), 0);
                return;
            case -99:
                this.activity.keyboardMapper.sendMouseEvent(1, toolType + 102 + 1, (int) this.activity.touchIndicator.getX(), (int) this.activity.touchIndicator.getY(), 0);
                return;
            default:
                this.activity.keyboardMapper.sendKeyEvent(toolType, 6);
                return;
        }
    }

    /**
     * Only flag -98 scrolls by +120; any other flag scrolls by -120. The flag itself is passed as
     * the second argument.
     */
    public void onMouseScroll(int vScrollFlag, int repeatCount) {
        int x = (int) this.activity.touchIndicator.getX();
        this.activity.keyboardMapper.sendMouseEvent(8, vScrollFlag, x, (int) this.activity.touchIndicator.getY(), vScrollFlag == -98 ? 120 : -120);
    }

    public void doSurfaceViewTouchFromOutside(MotionEvent me, int action) {
    }
}

/*
 * Receives key press and release codes, touches passed on from outside, and mouse scroll deltas.
 */
package com.huawei.ahdp.virtualkeyboard;

import android.view.MotionEvent;

public interface OnVirtualKeyListener {
    void onKeyDown(int keyCode);

    void onKeyUp(int keyCode);

    void doSurfaceViewTouchFromOutside(MotionEvent event, int index);

    void onMouseScroll(int deltaX, int deltaY);
}

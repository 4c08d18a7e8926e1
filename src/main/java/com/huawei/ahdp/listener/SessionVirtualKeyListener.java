/*
 * Turns virtual-keyboard events into remote input through the window's keyboard mapper. Codes
 * -100, -101, -99 and -94 become handleMouseEvent calls at the touch indicator's position, with 0
 * as first argument on key down and 1 on key up. Code -1001 does nothing on down and switches to
 * the system keyboard on up. Every other code goes to sendKey, with 5 on down and 6 on up. Wheel
 * events and touches from other views are forwarded too.
 */
package com.huawei.ahdp.listener;

import android.app.Activity;
import android.view.MotionEvent;

import com.huawei.ahdp.model.KeyboardMapper;
import com.huawei.ahdp.session.VmWindow;
import com.huawei.ahdp.session.gesture.TouchPadGestureDetector;
import com.huawei.ahdp.virtualkeyboard.OnVirtualKeyListener;

public class SessionVirtualKeyListener implements OnVirtualKeyListener {

    private final VmWindow window;

    private final KeyboardMapper keyboardMapper;

    public SessionVirtualKeyListener(Activity activity) {
        window = (VmWindow) activity;
        // Fetched once here, so this listener keeps the mapper the window held at construction.
        keyboardMapper = window.getKeyboardMapper();
    }

    @Override
    public void onKeyDown(int keyCode) {
        int flg = 1;
        int posX;
        int posY;
        switch (keyCode) {
            case -100:
            case -101:
                posX = (int) window.getTouchIndicator().getX();
                posY = (int) window.getTouchIndicator().getY();
                // keyCode + 102 gives 2 for -100 and 1 for -101; -99 also adds flg, giving 4, and
                // -94 passes flg, giving 1.
                keyboardMapper.handleMouseEvent(0, keyCode + 102, posX, posY, 0);
                break;
            case -99:
                posX = (int) window.getTouchIndicator().getX();
                posY = (int) window.getTouchIndicator().getY();
                keyboardMapper.handleMouseEvent(0, keyCode + 102 + flg, posX, posY, 0);
                break;
            case -94:
                posX = (int) window.getTouchIndicator().getX();
                posY = (int) window.getTouchIndicator().getY();
                keyboardMapper.handleMouseEvent(0, flg, posX, posY, 0);
                break;
            // Nothing is sent on down; the keyboard switch happens on key up.
            case -1001:
                break;
            default:
                keyboardMapper.sendKey(keyCode, 5);
        }
    }

    @Override
    public void onKeyUp(int keyCode) {
        int flg = 1;
        int posX;
        int posY;
        switch (keyCode) {
            case -99:
                posX = (int) window.getTouchIndicator().getX();
                posY = (int) window.getTouchIndicator().getY();
                keyboardMapper.handleMouseEvent(1, keyCode + 102 + flg, posX, posY, 0);
                break;
            case -100:
            case -101:
                posX = (int) window.getTouchIndicator().getX();
                posY = (int) window.getTouchIndicator().getY();
                keyboardMapper.handleMouseEvent(1, keyCode + 102, posX, posY, 0);
                break;
            case -94:
                posX = (int) window.getTouchIndicator().getX();
                posY = (int) window.getTouchIndicator().getY();
                keyboardMapper.handleMouseEvent(1, flg, posX, posY, 0);
                break;
            case -1001:
                // Switch from the virtual keyboard to the system keyboard
                window.hideAllKeyboards();
                window.setForceSystemKeyboard(true);
                window.changeSystemKeyboard(false);
                break;
            default:
                keyboardMapper.sendKey(keyCode, 6);
        }
    }

    @Override
    public void onMouseScroll(int keyCode, int num) {
        int posX = (int) window.getTouchIndicator().getX();
        int posY = (int) window.getTouchIndicator().getY();
        // -98 gives 120 and any other code -120; the key code itself goes as the second argument.
        int direction = keyCode == -98 ? 120 : -120;
        keyboardMapper.handleMouseEvent(8, keyCode, posX, posY, direction);
    }

    @Override
    public void doSurfaceViewTouchFromOutside(MotionEvent motionEvent, int virtualKeyIndex) {
        // The touch reaches the surface view tagged as coming from the rocker view with the key
        // index; without a surface view it is dropped.
        if (window.getSurfaceView() != null) {
            window.getSurfaceView().handleTouchEvent(motionEvent,
                    TouchPadGestureDetector.TouchEventSource.ROCKER_VIEW, virtualKeyIndex);
        }
    }
}

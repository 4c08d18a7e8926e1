/*
 * Runs on each touch of the surface view before the view's own handling and always returns false,
 * so the event still reaches the view. It lets the window switch input source and adjusts the
 * cursor for stylus versus other tools. For touchscreen events in direct mode with server gestures
 * off, it locks the cursor position while the first pointer is down or moving and unlocks it when
 * that pointer lifts or is cancelled.
 */
package com.huawei.ahdp.listener;

import android.app.Activity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.huawei.ahdp.session.VmWindow;

public class SurfaceViewTouchListener implements View.OnTouchListener {

    private final VmWindow window;

    /**
     * ID of the first pointer of the gesture; kept by ID because pointer indices change as other
     * fingers go down or up.
     */
    private int pointerId;

    public SurfaceViewTouchListener(Activity activity) {
        window = (VmWindow) activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        window.handleSourceSwitch(event);
        // Only pointer 0's tool is checked. A stylus turns the touch-pad cursor off, fixes scale
        // at 1.3 and leaves touch-pad mode; any other tool turns it back on and reloads settings
        // on every event.
        if (event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
            window.getTouchPadView().setCursorEnabled(false);
            window.setCursorScale(1.3f);
            if (window.isTouchPadMode()) {
                window.toggleTouchPadMode();
            }
        } else {
            window.getTouchPadView().setCursorEnabled(true);
            window.loadSettings();
        }
        if ((event.getSource() & InputDevice.SOURCE_TOUCHSCREEN)
                == InputDevice.SOURCE_TOUCHSCREEN) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    pointerId = event.getPointerId(0);
                    if (!window.isTouchPadMode() && !window.isServerGestureEnabled()) {
                        window.setCursorPositionLocked(true);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // If that pointer is gone the lock is left as it was; otherwise it stays
                    // locked on move and is released on up or cancel.
                    int index = event.findPointerIndex(pointerId);
                    if (index != -1) {
                        if (!window.isTouchPadMode() && !window.isServerGestureEnabled()) {
                            window.setCursorPositionLocked(
                                    event.getActionMasked() == MotionEvent.ACTION_MOVE);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }
}

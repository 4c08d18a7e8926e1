/*
 * On hover, records a device with a positive id once in the window's pointer-state array and sets
 * touch-pad pointer state 2, the same array the input-device listener prunes. It then clears
 * states 4 and 8, locks the cursor position and forwards the event to handleMouseMotion, returning
 * false so the event is not consumed.
 */
package com.huawei.ahdp.listener;

import android.app.Activity;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.huawei.ahdp.session.VmWindow;

/**
 * Hover listener
 *
 */
public class SessionRootViewHoverListener implements View.OnHoverListener
{
    private final VmWindow vmWindow;

    /**
     * Initializes session root view hover listener.
     *
     * @param activity Activity
     */
    public SessionRootViewHoverListener(Activity activity)
    {
        vmWindow = (VmWindow)activity;
    }

    @Override
    public boolean onHover(View v, MotionEvent event)
    {
        // Ids of 0 or below skip registration but still run the steps below.
        if (event.getDeviceId() > 0)
        {
            int deviceId = event.getDeviceId();

            SparseArray<Boolean> pointerStates = vmWindow.getPointerStates();
            // State 2 is added only on the first hover of each device.
            if (pointerStates.get(deviceId)==null) {
                pointerStates.put(deviceId,true);

                vmWindow.setPointerStates(pointerStates);
                vmWindow.getTouchPadView().addPointerState(2);
            }
        }
        vmWindow.getContentLayout().clearPointerState(4);
        vmWindow.getTouchPadView().removePointerState(4);
        vmWindow.getTouchPadView().removePointerState(8);
        // Locking keeps RootViewLayoutListener from recentering the cursor on a resize.
        vmWindow.setCursorPositionLocked(true);

        vmWindow.handleMouseMotion(event);
        return false;
    }
}

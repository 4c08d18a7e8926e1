/*
 * Turns vertical mouse-wheel events on the root view into scroll events for the remote session,
 * placed at the event position plus the scroll view's current offset. Anything else returns false
 * so other handlers can take it.
 */
package com.huawei.ahdp.listener;

import android.app.Activity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.huawei.ahdp.session.VmWindow;

/**
 * Generic motion listener
 *
 */
public class SessionRootViewMotionListener implements View.OnGenericMotionListener
{
    private final VmWindow vmWindow;

    /**
     * Initializes session root view motion listener.
     *
     * @param activity Activity
     */
    public SessionRootViewMotionListener(Activity activity)
    {
        vmWindow = (VmWindow)activity;
    }
    
    @Override
    public boolean onGenericMotion(View v, MotionEvent event)
    {

        if ((event.getSource() & InputDevice.SOURCE_MOUSE) != InputDevice.SOURCE_MOUSE)
            return false;

        int vScrollDirection;

        if (event.getAction() != MotionEvent.ACTION_SCROLL)
            return false;

        if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) == 0)
            return false;

        vmWindow.setLastTouchX(event.getX());
        vmWindow.setLastTouchY(event.getY());

        // Converts view coordinates into content coordinates, e.g. an event at (100, 50) with
        // scroll offset (0, 300) is sent at (100, 350).
        float x = vmWindow.getLastTouchX() + vmWindow.getScrollView().getScrollX();
        float y = vmWindow.getLastTouchY() + vmWindow.getScrollView().getScrollY();

        if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) > 0)
            vScrollDirection = 1;
        else
            vScrollDirection = -1;

        // The delta is 120 times the sign of the vertical axis. A value of 0 is ignored, as is
        // horizontal scroll.
        int wheelDelta = 120 * vScrollDirection;
        vmWindow.getKeyboardMapper().handleMouseEvent(MotionEvent.ACTION_SCROLL, 0, x, y, wheelDelta);

        // Reset to -1 once the scroll is sent, so the stored event position lasts only for this
        // handler.
        vmWindow.setLastTouchX(-1.0F);
        vmWindow.setLastTouchY(-1.0F);
        return true;
    }
}

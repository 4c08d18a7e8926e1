package com.huawei.ahdp.listener;

import android.app.Activity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.huawei.ahdp.session.VmWindow;

/**
 * Touch listener
 */
public class SessionRootViewTouchListener implements View.OnTouchListener
{
    private final VmWindow vmWindow;

    /**
     * Initializes session root view touch listener.
     *
     * @param context Activity
     */
    public SessionRootViewTouchListener(Activity context)
    {
        vmWindow = (VmWindow)context;

    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // The moving flag is cleared for every event and set again below only for mouse sources.
        vmWindow.setPointerMoving(false);

        // Means this source is not mouse, hide mouse icon when touch is used.
        if ((event.getSource() & InputDevice.SOURCE_MOUSE) != InputDevice.SOURCE_MOUSE)
        {
            // A non-mouse touch clears the pointer states and returns false, leaving the event to
            // other handlers.
            vmWindow.getContentLayout().clearPointerState(4);
            vmWindow.getTouchPadView().removePointerState(4);
            vmWindow.getTouchPadView().removePointerState(8);
            return false;
        }

        vmWindow.updateGestureHelp(false);
        vmWindow.setPointerMoving(true);
        // Locking the cursor stops RootViewLayoutListener from re-centring it on resize.
        vmWindow.setCursorPositionLocked(true);

        vmWindow.handleMouseMotion(event);
        return false;
    }
}

/*
 * Translates events delivered while the pointer is captured into mouse events for the remote
 * session through the window's KeyboardMapper. Each event first adds touch-pad pointer state 2 and
 * clears states 4 and 8. Touchpad-sourced events other than button press or release go to the
 * surface view, while button events become clicks according to finger count. Relative-mouse events
 * drive cursor movement, button toggling and vertical wheel scrolling. Button state lives on the
 * VmWindow, and a press or release is told apart by comparing the newly converted bits with that
 * stored state.
 */
package com.huawei.ahdp.listener;

import android.app.Activity;
import android.os.Build;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.RequiresApi;

import com.huawei.ahdp.model.KeyboardMapper;
import com.huawei.ahdp.session.VmWindow;
import com.huawei.ahdp.utils.Log;

/**
 * Session captured pointer listener
 *
 */
@RequiresApi(api = Build.VERSION_CODES.O)
public class SessionCapturedPointerListener implements View.OnCapturedPointerListener
{
    private final VmWindow vmWindow;
    private final KeyboardMapper keyboardMapper;

    /**
     * Initializes session pointer capture listener.
     *
     * @param activity Activity
     */
    public SessionCapturedPointerListener(Activity activity)
    {
        vmWindow = (VmWindow)activity;

        // Captured once here, so this listener keeps using the mapper the window held at
        // construction.
        keyboardMapper = this.vmWindow.getKeyboardMapper();
    }

    @Override
    public boolean onCapturedPointer(View view, MotionEvent event)
    {
        this.vmWindow.handleSourceSwitch(event);

        vmWindow.getTouchPadView().addPointerState(2);
        vmWindow.getTouchPadView().removePointerState(4);
        vmWindow.getTouchPadView().removePointerState(8);

        // Determine the mouse pressing status.
        int keyState = event.getButtonState();

        // SOURCE_TOUCHPAD applies to any touch-based gesture.
        if ((event.getSource() & InputDevice.SOURCE_TOUCHPAD) == InputDevice.SOURCE_TOUCHPAD)
        {

            int action = event.getAction();
            // Touchpad moves and other non-button actions are handed to the surface view, and its
            // result is returned as-is.
            if (action != MotionEvent.ACTION_BUTTON_PRESS && action != MotionEvent.ACTION_BUTTON_RELEASE)
                return vmWindow.getSurfaceView().onTouchEvent(event);
            int butState = this.vmWindow.convertButtonState(keyState);

            // A finger, when tapped on a touchpad, should be interpreted as a left button press (two fingers as a right
            // button press). So we affect the cursor only if a single finger is down:
            if (event.getPointerCount() == 1)
            {
                // When every bit of the converted state is already stored, the event is a release.
                // Example: stored 0 and converted 1 fails the test, so ACTION_DOWN goes out with
                // mask 0^1 = 1 and 1 is stored; a later converted 0 passes (1 & 0 == 0) and sends
                // ACTION_UP with mask 1^0 = 1.
                if ((this.vmWindow.getTouchButtonState() & butState) == butState)
                {
                    // Dragging is disabled on release and enabled on press, so moving the finger
                    // while pressed acts as a drag.
                    vmWindow.getSurfaceView().setTouchPadDragEnabled(false);
                    keyboardMapper.sendAbsoluteMouseEvent(MotionEvent.ACTION_UP,
                        vmWindow.getTouchButtonState() ^ butState, vmWindow.getTouchPadView().getCursorX(),
                        vmWindow.getTouchPadView().getCursorY(), 0);
                }
                else
                {
                    vmWindow.getSurfaceView().setTouchPadDragEnabled(true);
                    keyboardMapper.sendAbsoluteMouseEvent(MotionEvent.ACTION_DOWN,
                        vmWindow.getTouchButtonState() ^ butState, vmWindow.getTouchPadView().getCursorX(),
                        vmWindow.getTouchPadView().getCursorY(), 0);
                }

                this.vmWindow.setTouchButtonState(butState);
            }
            else if (event.getPointerCount() == 2)
            {
                // The second finger action is handled as a right button press only while
                // getSurfaceView().isSecondaryClickAllowed() is true.
                if (vmWindow.getSurfaceView().isSecondaryClickAllowed(event))
                {
                    // A two-finger release sends ACTION_UP for mask 2 and then mask 1, while a
                    // press sends ACTION_DOWN with mask 2 only.
                    if ((vmWindow.getTouchButtonState() & butState) == butState)
                    {
                        keyboardMapper.sendAbsoluteMouseEvent(MotionEvent.ACTION_UP, 2,
                            vmWindow.getTouchPadView().getCursorX(), vmWindow.getTouchPadView().getCursorY(), 0);
                        keyboardMapper.sendAbsoluteMouseEvent(MotionEvent.ACTION_UP, 1,
                            vmWindow.getTouchPadView().getCursorX(), vmWindow.getTouchPadView().getCursorY(), 0);
                    }
                    else
                    {
                        keyboardMapper.sendAbsoluteMouseEvent(MotionEvent.ACTION_DOWN, 2,
                            vmWindow.getTouchPadView().getCursorX(), vmWindow.getTouchPadView().getCursorY(), 0);
                    }

                    this.vmWindow.setTouchButtonState(butState);
                }
            }
            // Touchpad button events are consumed whatever the finger count, even when no mouse
            // event was sent.
            return true;
        }
        // Mouse mode is set and settings are reloaded on every mouse-tool event, not only the
        // first.
        if (event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE)
        {
            vmWindow.getTouchPadView().setMouseMode(true);

            // Load vm windows setting
            this.vmWindow.loadSettings();
        }

        // Only relative mouse events are handled below.
        if ((event.getSource() & InputDevice.SOURCE_MOUSE_RELATIVE) != InputDevice.SOURCE_MOUSE_RELATIVE)
            return true;

        int action = event.getAction();
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                vmWindow.updateGestureHelp(false);
                break;
            case MotionEvent.ACTION_MOVE:

                // Batched historical samples are applied in order before the current one so no
                // intermediate movement is lost; the factor is the cursor scale minus 0.5, e.g. a
                // scale of 1.5 gives 1.0.
                int N = event.getHistorySize();
                for (int i = 0; i < N; i++)
                {
                    // Update cursor movement with historical event.
                    vmWindow.moveTouchPad(event.getHistoricalX(i), event.getHistoricalY(i),
                        (float)(vmWindow.getCursorScale() - 0.5));
                }

                // Update cursor movement.
                vmWindow.moveTouchPad(event.getX(), event.getY(), (float)(vmWindow.getCursorScale() - 0.5));

                // Use Relative mousemove
                keyboardMapper.sendRelativeMouseEvent(MotionEvent.ACTION_HOVER_MOVE, 1,
                    (int)event.getAxisValue(MotionEvent.AXIS_X), (int)event.getAxisValue(MotionEvent.AXIS_Y),
                    0);
                // The remote side got the raw relative axes truncated to int, while the last-touch
                // coordinates follow the local touch-pad cursor after it moved.
                vmWindow.setPointerMoving(true);
                vmWindow.setLastTouchX(vmWindow.getTouchPadView().getCursorX());
                vmWindow.setLastTouchY(vmWindow.getTouchPadView().getCursorY());
                break;
            case MotionEvent.ACTION_BUTTON_PRESS:
            case MotionEvent.ACTION_BUTTON_RELEASE:

                // Same press/release toggle as the touchpad path; a release also clears the
                // pointer capture hold, and both cases end pointer movement.
                int butState = this.vmWindow.convertButtonState(keyState);

                if ((this.vmWindow.getTouchButtonState() & butState) == butState)
                {
                    keyboardMapper.sendAbsoluteMouseEvent(MotionEvent.ACTION_UP,
                        vmWindow.getTouchButtonState() ^ butState, vmWindow.getTouchPadView().getCursorX(),
                        vmWindow.getTouchPadView().getCursorY(), 0);
                    vmWindow.setPointerCaptureHold(false);
                }
                else
                {
                    keyboardMapper.sendAbsoluteMouseEvent(MotionEvent.ACTION_DOWN,
                        vmWindow.getTouchButtonState() ^ butState, vmWindow.getTouchPadView().getCursorX(),
                        vmWindow.getTouchPadView().getCursorY(), 0);
                }

                this.vmWindow.setTouchButtonState(butState);
                vmWindow.setPointerMoving(false);
                break;
            case MotionEvent.ACTION_SCROLL:

                // A zero vertical axis ends the event here, so horizontal-only scrolling sends
                // nothing.
                if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) == 0)
                    break;

                float x = event.getX();
                float y = event.getY();

                int vScrollDirection = 1;
                if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) > 0)
                    vScrollDirection = 1;
                else
                    vScrollDirection = -1;
                // Only the sign of the vertical axis is used, at a fixed 120 per event. An axis
                // value of 0 is ignored, as is horizontal scroll.
                int wheelDelta = 120 * vScrollDirection;

                // Raw event coordinates are sent, with no scroll-view offset added.
                keyboardMapper.handleMouseEvent(MotionEvent.ACTION_SCROLL, 0, x, y, wheelDelta);
                break;
            default:
                // Unhandled actions are logged and still consumed by the return below.
                Log.v("SessionCapturedPointerListener", "captured mouse unsolved ACTION: " + event.getAction());
                break;
        }
        return true;
    }
}

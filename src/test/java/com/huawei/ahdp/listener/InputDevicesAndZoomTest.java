/*
 * Opens a session window through the fixture and drives it with input-device changes and a
 * two-finger pinch. A device change is simulated by adding or removing the device on the shadow
 * input manager, then invoking the global input manager's listener dispatch by reflection. The
 * resulting native joypad calls and the window's device map are checked. The pinch is sent as raw
 * multi-pointer touch events straight to the surface view, and both the window's zoom scale and
 * the view's measured width must grow.
 */
package com.huawei.ahdp.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManagerGlobal;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.huawei.ahdp.impl.session.VmWindowActivity;
import com.huawei.ahdp.session.HdpSurfaceView;
import com.huawei.ahdp.session.InputSessionFixture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;

/**
 * Gamepads plugged in and out, and the two-finger pinch, in an open session window.
 */
@RunWith(RobolectricTestRunner.class)
public class InputDevicesAndZoomTest {
    @Rule
    public final InputSessionFixture session = new InputSessionFixture();

    /**
     * Tells the registered device listeners of a change, as the input service does (1 added, 2
     * removed).
     */
    private static void deviceChanged(int message, int deviceId) {
        // Calls the private dispatch method directly, so the listeners get the change without a
        // real device event. The device must already be added to or removed from the shadow before
        // this call.
        ReflectionHelpers.callInstanceMethod(InputManagerGlobal.getInstance(), "sendMessageToInputDeviceListenersLocked",
                ClassParameter.from(int.class, message), ClassParameter.from(int.class, deviceId));
        InputSessionFixture.idle();
    }

    private static MotionEvent touch(long down, long time, int action, float... xs) {
        // Pointer i gets ID i and x = xs[i], all at y 200, so the fingers differ only in x and
        // their spread is the gap between the values.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
        }
        return MotionEvent.obtain(down, time, action, xs.length, properties, coords, 0, 0, 1f, 1f, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void gamepadPluggedInAndOutIsAddedAndRemovedAtTheDesktop() throws Exception {
        VmWindowActivity window = session.openSession();
        InputDevice pad = new InputDevice.Builder().setId(7).setName("pad")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build();
        shadowOf(window.getInputManager()).addInputDevice(pad);
        deviceChanged(1, 7);
        // A repeated add is not passed on.
        deviceChanged(1, 7);
        shadowOf(window.getInputManager()).removeInputDevice(7);
        deviceChanged(2, 7);
        // Exactly two native calls are expected: the second add message produced nothing, and the
        // removal reports the device gone.
        assertEquals(Arrays.asList("joypad 7 added (caps 0x1f)", "joypad 7 removed (caps 0x0)"), session.nativeInput());
        // The window's device map drops the pad on removal.
        assertTrue(window.getAppWindowMap().isEmpty());
    }

    @Test
    public void pinchOutZoomsTheDesktopIn() throws Exception {
        VmWindowActivity window = session.openSession();
        HdpSurfaceView view = window.getSurfaceView();
        float before = window.getZoomScale();
        // measure(0, 0) passes an unspecified measure spec, so the measured width is the view's
        // own preferred size, which is read again after the pinch.
        view.measure(0, 0);
        int widthBefore = view.getMeasuredWidth();
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(touch(down, down, MotionEvent.ACTION_DOWN, 50));
        // The second finger goes down as pointer index 1, 200 px from the first.
        view.dispatchTouchEvent(touch(down, down + 10, MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 250));
        // The fingers spread apart, 10 px further each move.
        for (int i = 1; i <= 20; i++) {
            // The second finger runs from x 310 to 500 while the first stays at 50, so the spread
            // grows from 260 to 450 px.
            view.dispatchTouchEvent(touch(down, down + 10 + 10 * i, MotionEvent.ACTION_MOVE, 50, 300 + 10 * i));
        }
        // Pointer index 1 lifts first and the remaining finger after it, which closes the gesture.
        view.dispatchTouchEvent(touch(down, down + 220, MotionEvent.ACTION_POINTER_UP
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 500));
        view.dispatchTouchEvent(touch(down, down + 230, MotionEvent.ACTION_UP, 50));
        assertTrue(window.getZoomScale() + " after " + before, window.getZoomScale() > before);
        view.measure(0, 0);
        assertTrue(view.getMeasuredWidth() + " after " + widthBefore, view.getMeasuredWidth() > widthBefore);
    }
}

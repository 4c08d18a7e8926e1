/*
 * Opens a session window through the fixture for each test and sends it touch, mouse, key,
 * soft-keyboard and gamepad input through the Android view dispatch methods. The fixture's
 * recorded native input calls are then compared as text. The event helpers build MotionEvents with
 * a fixed source: a single-finger touch, a mouse pointer with chosen axis values, and a gamepad
 * hat on device 7. The tests check the event, button and position strings, their order, and in
 * places that nothing extra was sent.
 */
package com.huawei.ahdp.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.huawei.ahdp.impl.session.VmWindowActivity;
import com.huawei.ahdp.session.InputSessionFixture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Touch, mouse, keyboard and gamepad input sent into an open session window, checked at the
 * native input calls.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionInputTest {
    @Rule
    public final InputSessionFixture session = new InputSessionFixture();

    /**
     * Builds a single-pointer event stamped with the current uptime; its source is set afterwards
     * because this obtain overload takes none.
     */
    private static MotionEvent event(int action, float x, float y, int source) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        event.setSource(source);
        return event;
    }

    /**
     * A mouse event with the axis values given.
     */
    private static MotionEvent mouse(int action, MotionEvent.PointerCoords coords) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        // Times, meta and button state are 0, precision is 1 and the device is 0; only the pointer
        // coordinates vary, alongside the fixed mouse tool and source.
        return MotionEvent.obtain(0, 0, action, 1, new MotionEvent.PointerProperties[] {properties},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0);
    }

    /**
     * A gamepad's hat at the given X position.
     */
    private static MotionEvent hat(float x) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_HAT_X, x);
        // Uses device ID 7, the same as the gamepad key events below, so hat and keys feed the
        // same joypad's state.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {properties},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1f, 1f, 7, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    @Test
    public void tapOnTheDesktopClicksTheLeftButtonThere() throws Exception {
        VmWindowActivity window = session.openSession();
        // The tap goes through the window's views, the floating ball among them, as the screen
        // hands it over.
        View decor = window.getWindow().getDecorView();
        int[] surface = new int[2];
        window.getSurfaceView().getLocationInWindow(surface);
        // The coordinates are offset by the surface's place in the window, so after passing
        // through the decor view the touch lands 100 by 300 px inside the surface.
        decor.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, surface[0] + 100, surface[1] + 300, InputDevice.SOURCE_TOUCHSCREEN));
        decor.dispatchTouchEvent(event(MotionEvent.ACTION_UP, surface[0] + 100, surface[1] + 300, InputDevice.SOURCE_TOUCHSCREEN));
        // The expected desktop point is the surface offset scaled by the window ratio, divided by
        // the zoom and truncated. With a width ratio of 1.5 and zoom 1.0, x = (int)(100 * 1.5 *
        // 1.0) = 150.
        int x = (int) (100 * window.getWidthRatio() * (1.0f / window.getZoomScale()));
        int y = (int) (300 * window.getHeightRatio() * (1.0f / window.getZoomScale()));
        String at = " data 0 mode 1 pos (" + x + "," + y + ") rel (0,0)";
        List<String> calls = session.nativeInput();
        assertTrue(calls.toString(), calls.contains("mouse event 0 button 1" + at));
        // The release of button 1 at the same point must come after the press.
        assertTrue(calls.toString(), calls.indexOf("mouse event 1 button 1" + at) > calls.indexOf("mouse event 0 button 1" + at));
    }

    @Test
    public void longPressRightClicksOnceTheIndicatorArcIsFull() throws Exception {
        VmWindowActivity window = session.openSession();
        window.getSurfaceView().dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 50, InputDevice.SOURCE_TOUCHSCREEN));
        // The long press shows the indicator arc; once it has run full, the right button clicks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        window.getSurfaceView().dispatchTouchEvent(event(MotionEvent.ACTION_UP, 100, 50, InputDevice.SOURCE_TOUCHSCREEN));
        List<String> calls = session.nativeInput();
        // The last press of button 2 is taken, so earlier calls made during the long press cannot
        // shift the check.
        int press = -1;
        for (int i = 0; i < calls.size(); i++) {
            if (calls.get(i).startsWith("mouse event 0 button 2 ")) {
                press = i;
            }
        }
        // The release of button 2 must follow that press directly.
        assertTrue(calls.toString(), press >= 0 && calls.get(press + 1).startsWith("mouse event 1 button 2 "));
        // Lifting the finger after the arc adds nothing.
        assertEquals(calls.toString(), press + 2, calls.size());
    }

    @Test
    public void mouseWheelScrollsTheDesktopOneNotchPerEvent() throws Exception {
        VmWindowActivity window = session.openSession();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_VSCROLL, -1.0f);
        window.getContentLayout().dispatchGenericMotionEvent(mouse(MotionEvent.ACTION_SCROLL, coords));
        // A vertical scroll of -1 arrives as the first native call, with event 8 and data -120.
        assertTrue(session.nativeInput().toString(), session.nativeInput().get(0).startsWith("mouse event 8 button 0 data -120 "));
    }

    @Test
    public void sidewaysMouseScrollSendsNoWheel() throws Exception {
        VmWindowActivity window = session.openSession();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_HSCROLL, 1.0f);
        window.getContentLayout().dispatchGenericMotionEvent(mouse(MotionEvent.ACTION_SCROLL, coords));
        // Only a horizontal axis is set, so the recorded list must stay empty.
        assertEquals(Arrays.asList(), session.nativeInput());
    }

    @Test
    public void mouseHoverMovesTheDesktopCursorByTheEventsRelativeDistances() throws Exception {
        VmWindowActivity window = session.openSession();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = 100;
        coords.y = 50;
        // The relative axes differ from the absolute x and y, so a trailing rel (6,-4) shows that
        // the relative values are what is sent.
        coords.setAxisValue(MotionEvent.AXIS_RELATIVE_X, 6);
        coords.setAxisValue(MotionEvent.AXIS_RELATIVE_Y, -4);
        window.getContentLayout().dispatchGenericMotionEvent(mouse(MotionEvent.ACTION_HOVER_MOVE, coords));
        List<String> calls = session.nativeInput();
        assertTrue(calls.toString(), calls.get(0).startsWith("mouse event 7 button 1 "));
        assertTrue(calls.toString(), calls.get(0).endsWith(" rel (6,-4)"));
    }

    @Test
    public void serverMultiTouchSendsTheFingersOnceTheServerCanTakeThem() throws Exception {
        VmWindowActivity window = session.openSession();
        // The desktop reports that it takes touch input; server gestures are on by default.
        InputSessionFixture.nativeCall("onUpdateGesturePenCap", 0, 1);
        window.getSurfaceView().dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 30, 40, InputDevice.SOURCE_TOUCHSCREEN));
        window.getSurfaceView().dispatchTouchEvent(event(MotionEvent.ACTION_UP, 30, 40, InputDevice.SOURCE_TOUCHSCREEN));
        List<String> calls = session.nativeInput();
        assertTrue(calls.toString(), calls.get(0).startsWith("touch: 1 point(s)"));
        // calls[0] is the header for the down event and calls[1] its point, at the raw view
        // coordinates (30,40). calls[3] is the point for the up event, whose flag differs from the
        // down's.
        assertTrue(calls.toString(), calls.get(1).startsWith("  point 0 flag 65542 "));
        assertTrue(calls.toString(), calls.get(1).endsWith(" at (30,40)"));
        assertTrue(calls.toString(), calls.get(3).startsWith("  point 0 flag 262144 "));
    }

    @Test
    public void hardwareKeyReachesTheDesktopAsItsVirtualKey() throws Exception {
        VmWindowActivity window = session.openSession();
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        // Key A is sent as virtual key 0x41, down then up, each once, with no lock state.
        assertEquals(Arrays.asList("key vk 0x41 down (action 5), locks 0", "key vk 0x41 up (action 6), locks 0"),
                session.nativeInput());
    }

    @Test
    public void textTypedOnTheSoftKeyboardIsSentAsUnicode() throws Exception {
        VmWindowActivity window = session.openSession();
        InputConnection connection = window.getTextEditor().onCreateInputConnection(new EditorInfo());
        // Each of the two committed characters is sent as its own unicode call, by code point.
        connection.commitText("hé", 1);
        // Deletes one character before the cursor.
        connection.deleteSurroundingText(1, 0);
        List<String> calls = session.nativeInput();
        assertTrue(calls.toString(), calls.contains("unicode U+0068 (2)"));
        assertTrue(calls.toString(), calls.contains("unicode U+00E9 (2)"));
        // Deleting sends one backspace key for the character taken away.
        assertTrue(calls.toString(), calls.contains("key vk 0x08 down (action 5), locks 0"));
    }

    @Test
    public void gamepadButtonIsSentAsTheJoypadState() throws Exception {
        VmWindowActivity window = session.openSession();
        // The key carries device 7 and the gamepad source, and the recorded call reports the whole
        // joypad state for that device.
        KeyEvent press = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 7, 0, 0,
                InputDevice.SOURCE_GAMEPAD);
        KeyEvent release = new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 7, 0, 0,
                InputDevice.SOURCE_GAMEPAD);
        window.dispatchKeyEvent(press);
        window.dispatchKeyEvent(release);
        List<String> calls = session.nativeInput();
        // The press sets one button bit and the release clears it, each sent as a complete state
        // report.
        assertEquals(calls.toString(), "joypad 7 buttons=0x1000 left=(0,0) right=(0,0) triggers=(0,0) 0", calls.get(0));
        assertEquals(calls.toString(), "joypad 7 buttons=0x0000 left=(0,0) right=(0,0) triggers=(0,0) 0", calls.get(1));
    }

    @Test
    public void gamepadLeftOnHatAndDpadIsLetGoOnceBothAreReleased() throws Exception {
        VmWindowActivity window = session.openSession();
        // The pad reports its D-pad both on the hat axis and as keys; the hat centres first.
        window.dispatchGenericMotionEvent(hat(-1.0f));
        window.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 0, 0, 7, 0, 0,
                InputDevice.SOURCE_GAMEPAD));
        // The hat centres while the D-pad key is still down, so left must stay held until the key
        // comes up.
        window.dispatchGenericMotionEvent(hat(0f));
        window.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT, 0, 0, 7, 0, 0,
                InputDevice.SOURCE_GAMEPAD));
        List<String> calls = session.nativeInput();
        // Only the last report is checked: once both the hat and the key are released, no button
        // remains set.
        assertEquals(calls.toString(), "joypad 7 buttons=0x0000 left=(0,0) right=(0,0) triggers=(0,0) 0",
                calls.get(calls.size() - 1));
    }
}

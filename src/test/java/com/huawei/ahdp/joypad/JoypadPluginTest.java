/*
 * Checks that the joypad plugin reports only attached gamepads to the native side, and that a
 * rumble request becomes one vibration per motor on the pad. The test registers a gamepad and a
 * keyboard with the shadow input manager and swaps the system input service behind the global
 * input manager for a proxy. It then opens a session and makes the plugin calls the engine would
 * make.
 */
package com.huawei.ahdp.joypad;

import static com.huawei.ahdp.session.InputSessionFixture.pluginCall;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.input.IInputManager;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.os.VibrationEffect;
import android.view.InputDevice;

import com.huawei.ahdp.impl.session.VmWindowActivity;
import com.huawei.ahdp.session.InputSessionFixture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.InputDeviceBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The engine asks the session window's joypad plugin for the attached gamepads and makes one
 * rumble.
 */
@RunWith(RobolectricTestRunner.class)
public class JoypadPluginTest {
    @Rule
    public final InputSessionFixture session = new InputSessionFixture();

    @Test
    public void gamepadsAreListedAndRumbleOnTheirTwoMotors() throws Exception {
        int padSources = InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK;
        InputManager inputManager = (InputManager) session.app.getSystemService(Context.INPUT_SERVICE);
        shadowOf(inputManager).addInputDevice(InputDeviceBuilder.newBuilder().setId(7).setName("Pad")
                .setSources(padSources).setHasVibrator(true).build());
        shadowOf(inputManager).addInputDevice(InputDeviceBuilder.newBuilder().setId(8).setName("Keys")
                .setSources(InputDevice.SOURCE_KEYBOARD).build());
        // The system's input service: the pad has two motors, and it takes the rumbles.
        List<Object[]> rumbles = new ArrayList<>();
        // The global input manager's private service field is replaced through reflection, and the
        // original object is kept so unhandled calls can still reach it.
        Field service = InputManagerGlobal.class.getDeclaredField("mIm");
        service.setAccessible(true);
        Object system = service.get(InputManagerGlobal.getInstance());
        // The proxy answers two motor IDs for device 7 and none for any other device. It records
        // each vibrate call's arguments and forwards every other method to the saved service.
        service.set(InputManagerGlobal.getInstance(), Proxy.newProxyInstance(IInputManager.class.getClassLoader(),
                new Class<?>[] {IInputManager.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getVibratorIds":
                            return (int) args[0] == 7 ? new int[] {0, 1} : new int[0];
                        case "vibrate":
                            rumbles.add(args);
                            return null;
                        default:
                            return method.invoke(system, args);
                    }
                }));
        // The proxy is in place before the session opens and before any plugin call.
        VmWindowActivity window = session.openSession();

        pluginCall("onEnumJoypadList");
        // The arguments are device 7, then 255 and 60, which the assertions below find as the
        // amplitudes of the two motors' vibrations.
        pluginCall("onVibrateJoypad", 7, 255, 60, 0);

        // Only device 7 is reported; the keyboard-only device 8 yields no joypad call.
        assertEquals(List.of("joypad 7 added (caps 0x1f)"),
                session.nativeInput().stream().filter(call -> call.startsWith("joypad")).collect(Collectors.toList()));
        assertEquals(padSources, window.getAppWindowMap().get(7));
        // There is one vibrate call per motor, both 200 ms one-shot effects: the first on device 7
        // at amplitude 255, the second at 60.
        assertEquals(2, rumbles.size());
        assertEquals(7, rumbles.get(0)[0]);
        assertEquals(VibrationEffect.createOneShot(200, 255), rumbles.get(0)[1]);
        assertEquals(VibrationEffect.createOneShot(200, 60), rumbles.get(1)[1]);
    }
}

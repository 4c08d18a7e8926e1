/*
 * Answers whether a non-virtual mouse, or a non-virtual alphabetic keyboard, is among the input
 * devices InputManager reports. Both checks rebuild the device list on each call, so the answer
 * follows devices plugged in or removed since the last check.
 */
package com.huawei.ahdp.utils;

import android.content.Context;
import android.hardware.input.InputManager;
import android.view.InputDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells whether a real (not virtual) mouse or alphabetic keyboard is attached.
 */
public class InputDeviceDetector {
    private InputDeviceDetector() {
    }

    public static boolean hasExternalMouse(Context context) {
        for (InputDevice device : getDevices(context)) {
            if (!device.isVirtual() && device.supportsSource(InputDevice.SOURCE_MOUSE)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasExternalKeyboard(Context context) {
        for (InputDevice device : getDevices(context)) {
            // Requiring the alphabetic type leaves out key-only devices such as hardware buttons,
            // which also report the keyboard source.
            if (!device.isVirtual() && device.supportsSource(InputDevice.SOURCE_KEYBOARD)
                    && device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC) {
                return true;
            }
        }
        return false;
    }

    private static List<InputDevice> getDevices(Context context) {
        InputManager inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
        List<InputDevice> devices = new ArrayList<>();
        for (int id : inputManager.getInputDeviceIds()) {
            InputDevice device = inputManager.getInputDevice(id);
            // A device can disappear between listing its id and fetching it, in which case null is
            // skipped.
            if (device != null) {
                devices.add(device);
            }
        }
        return devices;
    }
}

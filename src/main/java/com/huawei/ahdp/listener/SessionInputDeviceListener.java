/*
 * Keeps the native plugin and the window's device tables in step as input devices are attached,
 * changed and detached. An added device reporting both gamepad and joystick sources is announced
 * to the native side once and recorded in the window's app-window map under its id; removal
 * reverses both. Changes and removals also drop the device from the shared pointer-state array,
 * and when that array empties the touch pad loses pointer state 2. Every callback catches and logs
 * any exception instead of letting it reach the InputManager.
 */
package com.huawei.ahdp.listener;

import android.app.Activity;
import android.hardware.input.InputManager;
import android.util.SparseArray;
import android.view.InputDevice;

import com.huawei.ahdp.model.HdpPluginNatives;
import com.huawei.ahdp.session.VmWindow;
import com.huawei.ahdp.utils.Log;

/**
 * Input device listener
 *
 */
public class SessionInputDeviceListener implements InputManager.InputDeviceListener
{
    private VmWindow vmWindow;

    /**
     * Initializes input device listener.
     *
     * @param activity Activity
     */
    public SessionInputDeviceListener(Activity activity)
    {
        this.vmWindow = (VmWindow)activity;
    }

    @Override
    public void onInputDeviceAdded(int deviceId)
    {
        try
        {
            Log.i("SessionInputDeviceListener", "onInputDeviceAdded with deviceId=" + deviceId);

            InputDevice dev = vmWindow.getInputManager().getInputDevice(deviceId);
            if(dev == null) {
                Log.e("SessionInputDeviceListener", "Can't find device by deviceId: " + deviceId);
                return;
            }
            int sources = dev.getSources();
            // Both source bits are required, so a device reporting only the gamepad source is
            // ignored.
            if ((sources & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD ||
                    (sources & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK)
                return;

            // A repeated add is logged and skipped, so the native side is not told about the same
            // id twice.
            if (vmWindow.getAppWindowMap().containsKey(deviceId))
            {
                Log.e("SessionInputDeviceListener", "Error, Already add this deviceId: " + deviceId);
                return;
            }

            vmWindow.getJoypadType(dev.getName());

            HdpPluginNatives.nHdpInputJoyPadDevChanged(1, 31, deviceId);
            // Recorded only after the native call returns, so if that call throws, the map stays
            // unchanged and a later add for the id is not blocked.
            vmWindow.getAppWindowMap().put(deviceId, sources);
        }
        catch (Exception e)
        {
            Log.e("SessionInputDeviceListener", "Joypad Exception onInputDeviceAdded: " + e.toString());
        }
    }

    @Override
    public void onInputDeviceChanged(int deviceId)
    {
        try
        {
            Log.i("SessionInputDeviceListener", "onInputDeviceChanged with deviceId=" + deviceId);

            SparseArray<Boolean> pointerStates = vmWindow.getPointerStates();
            // Devices never recorded in the array, for instance ones that have not hovered yet,
            // leave the pointer states untouched.
            if (pointerStates.get(deviceId)==null) {
                return;
            }

            pointerStates.remove(deviceId);
            vmWindow.setPointerStates(pointerStates);
            // State 2 is removed only when the last tracked pointer device goes.
            if (pointerStates.size() == 0)
            {
                vmWindow.getTouchPadView().removePointerState(2);
            }
        }
        catch (Exception e)
        {
            Log.e("SessionInputDeviceListener", "Joypad Exception onInputDeviceChanged: " + e.toString());
        }
    }

    @Override
    public void onInputDeviceRemoved(int deviceId)
    {
        try
        {
            Log.i("SessionInputDeviceListener", "onInputDeviceRemoved with deviceId=" + deviceId);

            if (vmWindow.getAppWindowMap().containsKey(deviceId))
            {
                Log.i("SessionInputDeviceListener", "Remove JoypadDevice, deviceId : " + deviceId);
                HdpPluginNatives.nHdpInputJoyPadDevChanged(-1, 0, deviceId);
                vmWindow.getAppWindowMap().remove(Integer.valueOf(deviceId));
            }
            // Pointer cleanup runs whether or not the device was a registered joypad.
            SparseArray<Boolean> pointerStates = vmWindow.getPointerStates();
            if (pointerStates.get(deviceId)==null) {
                return;
            }

            pointerStates.remove(deviceId);
            vmWindow.setPointerStates(pointerStates);
            if (pointerStates.size() == 0)
            {
                vmWindow.getTouchPadView().removePointerState(2);
            }
        }
        catch (Exception e)
        {
            Log.e("SessionInputDeviceListener", "Joypad Exception onInputDeviceRemoved: " + e.toString());
        }
    }
}

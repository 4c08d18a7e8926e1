/*
 * Connects game controllers on the device to the remote session. The constructor registers this
 * object as the joypad listener of the native call singleton, which then calls back to enumerate
 * controllers and to drive their motors. Enumeration reports each device whose sources include
 * both the gamepad and joystick bits to the native layer. It also records that device's sources in
 * the window's map, keyed by device id. Vibration picks the device's vibrators by order and fires
 * a one-shot effect on each, and both callbacks catch and log any exception instead of throwing it
 * back.
 */
package com.huawei.ahdp.joypad;

import android.app.Activity;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.InputDevice;

import androidx.annotation.Keep;

import com.huawei.ahdp.model.HdpPluginNativeCall;
import com.huawei.ahdp.model.HdpPluginNatives;
import com.huawei.ahdp.model.IHdpPlugin;
import com.huawei.ahdp.session.VmWindow;
import com.huawei.ahdp.utils.Log;

@Keep
public class HdpJoypadPlugin implements IHdpPlugin, HdpPluginNativeCall.JoypadListener {
    private static final String TAG = "HdpJoypadPlugin";
    /**
     * Length in milliseconds of each one-shot vibration.
     */
    private int mDuration = 200;

    private final VmWindow vmWindow;

    public HdpJoypadPlugin(Activity activity) {
        // The activity must be a VmWindow; the cast throws ClassCastException otherwise.
        vmWindow = (VmWindow) activity;
        HdpPluginNativeCall.getInstance().setJoypadListener(this);
        Log.i(TAG, "HdpJoypadPlugin setJoypadListener");
    }

    @Override
    public void init(Context context) {
    }

    @Override
    public void onEnumJoypadList() {
        try {
            int[] deviceIds;
            InputManager mInputManager = vmWindow.getInputManager();
            if (mInputManager == null) {
                Log.e(TAG, "mInputManager is null");
                return;
            }
            deviceIds = vmWindow.getInputManager().getInputDeviceIds();
            // 遍历所有设备进行检测
            for (int deviceId : deviceIds) {
                InputDevice idev = mInputManager.getInputDevice(deviceId);
                if (idev == null) {
                    Log.e(TAG, "get null device, devId: " + deviceId);
                    continue;
                }
                // 判断是否为joypad，SOURCE_JOYSTICK
                int sources = idev.getSources();
                // Both bits must be set, so a device reporting only one of the two sources is
                // skipped.
                if (((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) &&
                        ((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)) {
                    vmWindow.getJoypadType(idev.getName());
                    // connect joypad to App
                    HdpPluginNatives.nHdpInputJoyPadDevChanged(1, 0x1F, deviceId);
                    // Maps the device id to its full source bit mask.
                    vmWindow.getAppWindowMap().put(deviceId, sources);
                }
            }
        } catch (Exception ex) {
            com.huawei.ahdp.utils.Log.e(TAG, "Joypad Exception onEnumJoypadList: " + ex);
        }
    }

    @Override
    public void onVibrateJoypad(int dev, int strengthLeft, int strengthRight, int strenthTrigger) {
        try {
            InputManager inputManager = vmWindow.getInputManager();
            if (inputManager == null) {
                Log.e(TAG, "mInputManager is null");
                return;
            }
            InputDevice device = inputManager.getInputDevice(dev);
            if (device == null) {
                Log.e(TAG, "get null device, devId: " + dev);
                return;
            }
            VibratorManager vibrator = device.getVibratorManager();
            int[] vibratorIds = vibrator.getVibratorIds();
            int cnt = vibratorIds.length;
            // The first vibrator takes the left strength and the second the right. A device with a
            // single vibrator gets only the left value, and any further vibrators are ignored.
            if (cnt > 0) {
                updateVibrator(vibrator.getVibrator(vibratorIds[0]), strengthLeft);
            }

            if (cnt > 1) {
                updateVibrator(vibrator.getVibrator(vibratorIds[1]), strengthRight);
            }
        } catch (Exception ex) {
            com.huawei.ahdp.utils.Log.e(TAG, "Joypad Exception onVibrateJoypad: " + ex);
        }
    }

    public void updateVibrator(Vibrator vibrator, int strength) {
        if (vibrator != null) {
            // VibrationEffect amplitudes run from 1 to 255, so zero, negative or larger values
            // send nothing and leave any running vibration as it is.
            if (strength > 0 && strength <= 255) {
                vibrator.vibrate(VibrationEffect.createOneShot(mDuration, strength));
            }
        }
    }

    @Override
    public void UnInit() {
    }
}

/*
 * Plugs two USB devices into the shadow UsbManager, opens a session and drives the controller
 * through pluginCall the way the engine does. It starts the watch, asks for a file descriptor,
 * grants permission, fetches the device list and handles a detach. The fixture's nativeInput log,
 * filtered to lines starting with "usb", gives every report sent to the desktop in order.
 */
package com.huawei.ahdp.utils;

import static com.huawei.ahdp.session.InputSessionFixture.pluginCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.huawei.ahdp.session.InputSessionFixture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * The engine drives USB redirection through the session window's USB controller: the watch on the
 * phone's devices, their permission, the list and descriptors handed to the desktop, an unplug.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbRedirectionTest {
    @Rule
    public final InputSessionFixture session = new InputSessionFixture();

    /**
     * Builds a device with class, subclass and protocol 0, no configurations, and a serial reader
     * that answers "1" for any package. Reports print the IDs as four hex digits, so 0x0951 with
     * 0x1666 shows as "0951:1666".
     */
    private static UsbDevice device(String path, int vid, int pid, String maker, String product) {
        return new UsbDevice.Builder(path, vid, pid, 0, 0, 0, maker, product, "1.0", new UsbConfiguration[0], "1",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    @Test
    public void pluggedDevicesAreListedOnceAllowedAndAnUnplugReported() throws Exception {
        UsbManager usbManager = (UsbManager) session.app.getSystemService(Context.USB_SERVICE);
        UsbDevice stick = device("/dev/bus/usb/001/002", 0x0951, 0x1666, "Kingston", "DataTraveler");
        UsbDevice key = device("/dev/bus/usb/001/003", 0x1050, 0x0407, "Yubico", "YubiKey");
        // false marks the device as not yet permitted for the app.
        shadowOf(usbManager).addOrUpdateUsbDevice(stick, false);
        shadowOf(usbManager).addOrUpdateUsbDevice(key, false);
        session.openSession();

        pluginCall("ucStartMonitor");
        // Without permission ucGetFd yields -1.
        assertEquals(-1, pluginCall("ucGetFd", stick.getDeviceName()));
        // The permission asked for the devices, with the broadcast that carries the answer.
        PendingIntent answer = PendingIntent.getBroadcast(session.app, 0,
                new Intent("com.huawei.ahdp.usb.ACTION_USB_DEVICE_PERMISSION").setPackage(session.app.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        // The user allows each device; the system sends the app's answer broadcast.
        for (UsbDevice device : new UsbDevice[] {stick, key}) {
            // Each grant is followed by its own answer broadcast and an idle, so the receiver
            // handles one device before the next.
            usbManager.grantPermission(device);
            answer.send();
            InputSessionFixture.idle();
        }
        // The call returns the device count, 2. The 42 passed in is echoed in each list report.
        assertEquals(2, pluginCall("ucGetDeviceList", 42L));
        assertNotEquals(-1, pluginCall("ucGetFd", stick.getDeviceName()));
        assertNotEquals(-1, pluginCall("ucGetFd", key.getDeviceName()));

        // Removing a device from the shadow sends no broadcast, so the detach intent with the
        // device extra is sent by hand.
        shadowOf(usbManager).removeUsbDevice(key);
        session.app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE,
                key));
        InputSessionFixture.idle();

        // Each device is reported added once and listed once under 42, and only the detached key
        // is reported removed.
        assertEquals(Arrays.asList("usb device 0951:1666 added", "usb device 1050:0407 added",
                "usb device list 42: 0951:1666", "usb device list 42: 1050:0407", "usb device 1050:0407 removed"),
                session.nativeInput().stream().filter(call -> call.startsWith("usb")).collect(Collectors.toList()));
    }
}

package com.huawei.ahdp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.huawei.ahdp.model.HdpPluginNativeCall;
import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.session.InputSessionFixture;
import com.huawei.ahdptc.session.UsbInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * The engine drives USB redirection through LibHDP and HdpPluginNativeCall: policy, the watch on
 * the phone's devices, their permission, the list handed to the desktop and the desktop's list.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbRedirectionTest {
    @Rule
    public final InputSessionFixture session = new InputSessionFixture();

    private static Object engine(String name, Object... args) throws Exception {
        for (Method method : HdpPluginNativeCall.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                Object result = method.invoke(null, args);
                InputSessionFixture.idle();
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Each test is a process of its own: no USB controller yet, and none left behind.
     */
    @Before
    @After
    public void forgetController() throws Exception {
        Field instance = HwUc.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void permittedDeviceIsRedirectedAndTheDesktopListKept() throws Exception {
        UsbManager usbManager = (UsbManager) session.app.getSystemService(Context.USB_SERVICE);
        UsbDevice stick = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0951, 0x1666, 0, 0, 0, "Kingston",
                "DataTraveler", "1.0", new UsbConfiguration[0], "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        shadowOf(usbManager).addOrUpdateUsbDevice(stick, false);
        session.markLog();

        LibHDP.onUsbPolicyUpdate(true, 1);
        engine("ucStartMonitor");
        HwUc hwUc = HwUc.getInstance();
        assertEquals("DataTraveler", hwUc.getClientUsbManger().getUsbDevices().get(0).name);
        // The permission asked for the stick, with the broadcast that carries the answer.
        Intent ask = new Intent("com.huawei.ahdp.usb.ACTION_USB_DEVICE_PERMISSION")
                .setPackage(session.app.getPackageName());
        PendingIntent answer = PendingIntent.getBroadcast(session.app, 0, ask,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        assertNotNull(answer);
        // The user allows the device; the system sends the app's answer broadcast.
        usbManager.grantPermission(stick);
        answer.send();
        InputSessionFixture.idle();
        assertEquals(1, engine("ucGetDeviceList", 42L));

        UsbInfo reported = new UsbInfo();
        reported.mName = "DataTraveler";
        reported.mVid = 0x0951;
        reported.mPid = 0x1666;
        LibHDP.onUsbListUpdate(new UsbInfo[] {reported});
        engine("onUsbUpdateList", new boolean[] {true}, new int[] {0x0951}, new int[] {0x1666});
        assertTrue(hwUc.getServerUsbManager().getUsbDevices().get(0).mShared);
        // The user turns USB redirection off in the session's USB screen.
        hwUc.getServerUsbManager().stopAllUsbDevices();

        assertEquals(Arrays.asList("usb init, top app 1", "usb device 0951:1666 added", "usb device list 42: 0951:1666",
                "usb device 0951:1666 removed"),
                session.nativeInput().stream().filter(call -> call.startsWith("usb")).collect(Collectors.toList()));
    }
}

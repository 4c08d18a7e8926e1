/*
 * Tracks which attached USB devices have been handed on for redirection and obtains USB and camera
 * permissions for them. scanDevices walks the UsbManager device list and skips devices that
 * usbController does not allow. Devices that are already permitted and are not cameras are
 * reported once through HwUc.CallHdpUsbEventCallback; the others get a USB permission request sent
 * as a broadcast PendingIntent. knownDevices records reported devices by vendor and product id, so
 * repeat scans skip them. getUsbDevices lists every attached device regardless of that record.
 */
package com.huawei.ahdp.utils;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import androidx.annotation.Keep;

import com.huawei.ahdp.HwHdpApplication;
import com.huawei.ahdp.permission.PermissionHandler;
import com.huawei.ahdp.permission.Permissions;
import com.huawei.ahdptc.session.UsbDeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ClientUsbManager {
    /**
     * Identity is only the vendor and product id pair, so two attached devices with the same pair
     * count as one.
     */
    private ArrayList<UsbDeviceInfo> knownDevices = new ArrayList<>();

    public static final int PERMISSION_UNKNOWN = 0;
    public static final int PERMISSION_GRANTED = 1;
    public static final int PERMISSION_DENIED = -1;
    public static final int PERMISSION_PENDING = 2;

    /**
     * Moves from UNKNOWN to PENDING on the first camera request, then to GRANTED or DENIED from
     * the callback; nothing in this class resets it.
     */
    public int permissionState = PERMISSION_UNKNOWN;

    private UsbManager usbManager;
    private HwUc usbController;

    /**
     * A device counts as a camera when its device class or any of its interface classes is USB
     * video, which covers composite devices that declare the class per interface.
     */
    public static boolean isCameraDevicePresent(UsbDevice usbCheckDev) {
        // check if the interface class is UsbConstants.USB_CLASS_VIDEO
        if (usbCheckDev.getDeviceClass() == UsbConstants.USB_CLASS_VIDEO) {
            return true;
        }
        for (int i = 0; i < usbCheckDev.getInterfaceCount(); i++) {
            if (usbCheckDev.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) {
                return true;
            }
        }
        return false;
    }

    public boolean isNewDevice(UsbDevice dev) {
        for (UsbDeviceInfo knownDev : knownDevices) {
            if (dev.getVendorId() == knownDev.vid && dev.getProductId() == knownDev.pid) {
                return false;
            }
        }
        return true;
    }

    public void addUsbDevice(UsbDevice dev) {
        UsbDeviceInfo usbDeviceInfo = new UsbDeviceInfo();
        usbDeviceInfo.name = dev.getProductName();
        usbDeviceInfo.vid = dev.getVendorId();
        usbDeviceInfo.pid = dev.getProductId();
        usbDeviceInfo.multiFunc = false;
        Log.d("ClientUsbManager", "addUsbDevice devName: " + usbDeviceInfo.name);
        knownDevices.add(usbDeviceInfo);
    }

    public ClientUsbManager(UsbManager usbmanager, HwUc usbcontroller) {
        this.usbManager = usbmanager;
        this.usbController = usbcontroller;
    }

    /**
     * Returns false on the first call and while the CAMERA request stays pending; after that it
     * returns true whether the result was GRANTED or DENIED.
     */
    public boolean requestCameraPermission() {
        if (permissionState == PERMISSION_UNKNOWN) {
            permissionState = PERMISSION_PENDING;
            Log.v("ClientUsbManager", " => Monitor:USB: get permission");
            Permissions.check(HwHdpApplication.getInstance().getApplication(),
                    Manifest.permission.CAMERA, null, new PermissionHandler() {
                        @Override
                        public void onGranted() {
                            Log.i("ClientUsbManager", "Monitor:Manifest.permission.CAMERA onGranted");
                            permissionState = PERMISSION_GRANTED;
                        }

                        @Override
                        public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                            Log.i("ClientUsbManager", "Monitor:Manifest.permission.CAMERA onDenied");
                            permissionState = PERMISSION_DENIED;
                        }
                    });
            return false;
        }
        return permissionState != PERMISSION_PENDING;
    }

    public void clearDevices() {
        knownDevices.clear();
    }

    public void deleteUsbDevice(UsbDevice dev) {
        Iterator<UsbDeviceInfo> iter = knownDevices.iterator();
        while (iter.hasNext()) {
            UsbDeviceInfo devInfo = iter.next();
            if (dev.getVendorId() == devInfo.vid && dev.getProductId() == devInfo.pid) {
                // Only the first matching entry is removed, so if the same ids were recorded
                // twice, one entry remains.
                iter.remove();
                Log.d("ClientUsbManager", "deleteUsbDevice devName: " + devInfo.name);
                break;
            }
        }
    }

    public void scanDevices() {
        for (UsbDevice usbClientDev : usbManager.getDeviceList().values()) {
            if (!usbController.isEnableUsbRedirect(usbClientDev)) {
                Log.w("ClientUsbManager", "disable direct");
                continue;
            }
            // A permitted camera fails this test and goes to the request branch below, so this
            // branch never records or reports it.
            if (usbManager.hasPermission(usbClientDev) && !isCameraDevicePresent(usbClientDev)) {
                if (isNewDevice(usbClientDev)) {
                    Log.w("ClientUsbManager", "hasPermission but Unprocessed");
                    addUsbDevice(usbClientDev);
                    HwUc.CallHdpUsbEventCallback(usbClientDev, true);
                }
            } else if (isNewDevice(usbClientDev) && (!isCameraDevicePresent(usbClientDev)
                    || requestCameraPermission())) {
                Log.d("ClientUsbManager", "requestPermission ClientDev: " + usbClientDev.toString());
                Intent intent = new Intent("com.huawei.ahdp.usb.ACTION_USB_DEVICE_PERMISSION");
                // Setting the package keeps the permission result broadcast within this app.
                intent.setPackage(HwHdpApplication.getInstance().getApplication().getPackageName());
                PendingIntent permissionIntent = PendingIntent.getBroadcast(HwHdpApplication.getInstance().getApplication(), 0, intent,
                        PendingIntent.FLAG_IMMUTABLE);
                usbManager.requestPermission(usbClientDev, permissionIntent);
            }
        }
    }

    // get usb devices from manager
    @Keep
    public ArrayList<UsbDeviceInfo> getUsbDevices() {
        ArrayList<UsbDeviceInfo> usbDeviceInfoList = new ArrayList<>();
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        // Builds fresh entries from the live device list without touching knownDevices; an empty
        // device list gives an empty result.
        if (!deviceList.isEmpty()) {
            for (UsbDevice usbClientDev : deviceList.values()) {
                UsbDeviceInfo usbDeviceInfo = new UsbDeviceInfo();
                usbDeviceInfo.name = usbClientDev.getProductName();
                usbDeviceInfo.vid = usbClientDev.getVendorId();
                usbDeviceInfo.pid = usbClientDev.getProductId();
                usbDeviceInfo.multiFunc = false;
                Log.d("ClientUsbManager", "ClientDev: " + usbDeviceInfo.toString());
                usbDeviceInfoList.add(usbDeviceInfo);
            }
        }
        return usbDeviceInfoList;
    }
}

/*
 * Connects the native USB redirection engine to Android's USB stack. The constructor registers
 * this object as the USB listener of HdpPluginNativeCall and starts the native USB layer, and the
 * engine then calls back here: ucStartMonitor registers a broadcast receiver and scans,
 * ucGetDeviceList and ucRetrieveDeviceName describe attached devices, ucGetFd opens them, and
 * ucStopMonitor tears this down. Open connections live in one map keyed by device name. That map
 * is shared by ucGetFd, the detach handler and ucStopMonitor, which all go through methods
 * synchronized on this object. The encoder callbacks only forward to UsbEncode.
 */
package com.huawei.ahdp.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.huawei.ahdp.HwHdpApplication;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.model.HdpPluginNativeCall;
import com.huawei.ahdp.model.HdpPluginNatives;
import com.huawei.ahdptc.session.UsbEncode;
import com.huawei.ahdptc.session.UsbInfo;

import java.util.HashMap;

/**
 * USB controller: answers the native USB redirection callbacks with the devices attached to this
 * phone (ClientUsbManager) and keeps the devices the desktop reports (ServerUsbManager).
 */
public class HwUc implements HdpPluginNativeCall.UsbListener {
    private static final String TAG = "HwUc";

    /**
     * Custom action registered next to attach and detach in ucStartMonitor; a broadcast carrying
     * it only triggers a rescan.
     */
    private static final String ACTION_USB_DEVICE_PERMISSION = "com.huawei.ahdp.usb.ACTION_USB_DEVICE_PERMISSION";

    /**
     * Overwritten by every constructor call, so getInstance returns the last HwUc built.
     */
    private static HwUc instance;

    private final Context context;

    private final UsbManager usbManager;

    private final ClientUsbManager clientUsbManager;

    private final ServerUsbManager serverUsbManager;

    /**
     * Open connections by device name; their descriptors are handed to the native side.
     */
    private final HashMap<String, UsbDeviceConnection> connections = new HashMap<>();

    /**
     * Starts false; ucStartMonitor or setUsbPolicy turn it on, and isEnableUsbRedirect requires
     * it.
     */
    private boolean usbPolicy = false;

    /**
     * Non-null exactly while the receiver is registered; ucStartMonitor checks it so the receiver
     * is not registered twice.
     */
    private BroadcastReceiver usbReceiver;

    public HwUc(Context context, boolean isTopApp) {
        // The application context is kept because the static instance can outlive any Activity.
        this.context = context.getApplicationContext();
        usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        clientUsbManager = new ClientUsbManager(usbManager, this);
        serverUsbManager = new ServerUsbManager(usbManager, this);
        // Set before nHdpUsbNativeInit, so callbacks from the native layer already find this
        // listener.
        HdpPluginNativeCall.getInstance().SetUsbListerner(this);
        HdpPluginNatives.nHdpUsbNativeInit(isTopApp);
        instance = this;
    }

    public static synchronized HwUc getInstance() {
        if (instance == null) {
            // Built lazily from the application context, always as the top app.
            instance = new HwUc(HwHdpApplication.getInstance().getApplication(), true);
        }
        return instance;
    }

    public ServerUsbManager getServerUsbManager() {
        return serverUsbManager;
    }

    public ClientUsbManager getClientUsbManger() {
        return clientUsbManager;
    }

    public boolean getUsbPolicy() {
        return usbPolicy;
    }

    public void setUsbPolicy(boolean usbPolicy) {
        this.usbPolicy = usbPolicy;
    }

    /**
     * Tells the desktop that a client device was plugged in (isAdd) or taken away.
     */
    public static void CallHdpUsbEventCallback(UsbDevice device, boolean isAdd) {
        // Only vendor and product ids travel to the desktop, so two devices of the same model look
        // alike in this event.
        HdpPluginNatives.nHdpUsbEventCallback(device.getVendorId(), device.getProductId(), isAdd);
    }

    /**
     * A plugged-in device is redirected when the desktop allows USB and the user's "usb plug"
     * setting is on.
     */
    public boolean isEnableUsbRedirect(UsbDevice device) {
        return usbPolicy && HDPSettings.get(context, HDPSettings.Sym.USER_SETTING_USB_PLUG) == 1;
    }

    /**
     * Shares (enable) or stops sharing one device with the desktop.
     */
    public boolean enableUsbDevice(boolean enable, UsbDevice device) {
        // Returns true whatever the native side does with the event.
        CallHdpUsbEventCallback(device, enable);
        return true;
    }

    @Override
    public void onUsbUpdateList(boolean[] enableUrb, int[] vendorId, int[] productId) {
        if (enableUrb == null || vendorId == null || productId == null) {
            return;
        }
        for (UsbInfo info : serverUsbManager.getUsbDevices()) {
            // The three arrays are read in parallel up to the shortest length, and each server
            // device takes the flag of every matching entry, so the last match wins: entries
            // (1,2,true) and (1,2,false) leave device 1:2 unshared.
            for (int i = 0; i < enableUrb.length && i < vendorId.length && i < productId.length; i++) {
                if (info.mVid == vendorId[i] && info.mPid == productId[i]) {
                    info.mShared = enableUrb[i];
                }
            }
        }
    }

    @Override
    public void onUsbUpdatePolicy(boolean keepAudio) {
        // Only logs; keepAudio changes no state here.
        Log.i(TAG, "usb policy update, keepAudio: " + keepAudio);
    }

    @Override
    public synchronized int ucGetFd(String device) {
        // The device is opened once and the connection cached, so later calls return the same
        // descriptor until detach or ucStopMonitor closes it. The result is -1 when the name is
        // not attached, lacks permission, or openDevice fails.
        UsbDeviceConnection connection = connections.get(device);
        if (connection == null) {
            UsbDevice usbDevice = usbManager.getDeviceList().get(device);
            if (usbDevice == null || !usbManager.hasPermission(usbDevice)) {
                Log.w(TAG, "no usb device or no permission: " + device);
                return -1;
            }
            connection = usbManager.openDevice(usbDevice);
            if (connection == null) {
                return -1;
            }
            connections.put(device, connection);
        }
        return connection.getFileDescriptor();
    }

    @Override
    public void initMediaCodec(int w, int h, int ts, int fr) {
        UsbEncode.initMediaCodec(w, h, ts, fr);
    }

    /**
     * Hands the redirected devices (attached, permitted and known to the client manager) to the
     * native device list; returns how many.
     */
    @Override
    public int ucGetDeviceList(long deviceListHandle) {
        int count = 0;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            // Devices without permission, or still new to the client manager, are left out, so the
            // count equals the number of nHdpUsbEnumDevice calls.
            if (usbManager.hasPermission(device) && !clientUsbManager.isNewDevice(device)) {
                HdpPluginNatives.nHdpUsbEnumDevice(deviceListHandle, device.getVendorId(), device.getProductId());
                count++;
            }
        }
        return count;
    }

    /**
     * type 1 asks for the maker's name, any other type for the product name.
     */
    @Override
    public String ucRetrieveDeviceName(String dPath, int type) {
        UsbDevice device = usbManager.getDeviceList().get(dPath);
        if (device == null) {
            return "";
        }
        String name = type == 1 ? device.getManufacturerName() : device.getProductName();
        // A missing device or a null name yields an empty string, never null.
        return name == null ? "" : name;
    }

    /**
     * The engine asks for the watch when the desktop allows USB: this engine's policy (the older
     * engine reported it through LibHDP.onUsbPolicyUpdate).
     */
    @Override
    public synchronized void ucStartMonitor() {
        // The policy is set on every call, even when the receiver is already registered.
        usbPolicy = true;
        if (usbReceiver != null) {
            return;
        }
        usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction()) && device != null) {
                    // Detach cleanup drops the device from both managers, releases its open
                    // connection, then tells the desktop it is gone.
                    clientUsbManager.deleteUsbDevice(device);
                    serverUsbManager.removeUsbDevice(device);
                    closeConnection(device.getDeviceName());
                    CallHdpUsbEventCallback(device, false);
                    return;
                }
                // Attached, or a permission answer: the scan reports the permitted devices.
                clientUsbManager.scanDevices();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_DEVICE_PERMISSION);
        // The flagged overload exists from API 33; not exported keeps other apps from sending this
        // receiver the custom permission action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(usbReceiver, filter);
        }
        // Picks up devices plugged in before monitoring began, which send no attach broadcast.
        clientUsbManager.scanDevices();
    }

    @Override
    public synchronized void ucStopMonitor() {
        if (usbReceiver != null) {
            context.unregisterReceiver(usbReceiver);
            usbReceiver = null;
        }
        // Every cached connection is closed and the map emptied, so descriptors handed out by
        // ucGetFd become invalid and the next call reopens the device.
        for (UsbDeviceConnection connection : connections.values()) {
            connection.close();
        }
        connections.clear();
        clientUsbManager.clearDevices();
    }

    private synchronized void closeConnection(String deviceName) {
        // Shares the lock with ucGetFd, so a lookup never gets a connection that is being closed.
        UsbDeviceConnection connection = connections.remove(deviceName);
        if (connection != null) {
            connection.close();
        }
    }

    @Override
    public void runH264Encode(byte[] data, int size) {
        UsbEncode.runH264Encode(data, size);
    }

    @Override
    public void releaseMediaCodec() {
        UsbEncode.releaseMediaCodec();
    }
}

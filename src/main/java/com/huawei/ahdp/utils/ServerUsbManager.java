package com.huawei.ahdp.utils;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import androidx.annotation.Keep;

import com.huawei.ahdptc.session.UsbInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * ServerUsbManager is a util class to manage usb devices.
 */
public class ServerUsbManager {

    private static final String TAG = "ServerUsbManager";

    /**
     * Usb information
     */
    private ArrayList<UsbInfo> usbInfos = new ArrayList<>();

    /**
     * UsbManager instance
     */
    private UsbManager usbManager;

    /**
     * Lock
     */
    private final Lock lock = new ReentrantLock();

    /**
     * HwUc instance
     */
    private HwUc hwUc;

    /**
     * Indicate whether usb device policy is changed
     */
    private boolean usbPolicyChanged = false;

    /**
     * Constructor
     *
     * @param usbManager UsbManager instance
     * @param hwUc HwUc instance
     */
    public ServerUsbManager(UsbManager usbManager, HwUc hwUc) {
        this.usbManager = usbManager;
        this.hwUc = hwUc;
    }

    /**
     * clear usb infos
     */
    public void clearUsbInfos() {
        lock.lock();
        usbInfos.clear();
        lock.unlock();
    }

    /**
     * remove usb device
     *
     * @param delUsbInfo usb device
     */
    public void removeUsbDevice(UsbDevice delUsbInfo) {
        lock.lock();
        Iterator<UsbInfo> it = usbInfos.iterator();
        while (it.hasNext()) {
            UsbInfo info = it.next();
            if (delUsbInfo.getVendorId() == info.mVid && delUsbInfo.getProductId() == info.mPid) {
                it.remove();
                Log.i(TAG, "deleteUsbDevice devName: " + info.mName);
                break;
            }
        }
        lock.unlock();
    }

    /**
     * update usb devices
     *
     * @param usbUc usb informations
     */
    public void updateUsbDevices(ArrayList<UsbInfo> usbUc) {
        lock.lock();
        if (usbInfos.size() == 0) {
            Log.i(TAG, "first init device");
            usbInfos.addAll(usbUc);
        } else if (usbInfos.size() > usbUc.size()) {
            Log.d(TAG, "user close one device");
            for (UsbInfo uChild : usbInfos) {
                Log.d(TAG, "devName: " + uChild.mName + " share: " + uChild.mShared);
            }
        } else if (usbInfos.size() == usbUc.size()) {
            Log.d(TAG, "user open all device");
            for (UsbInfo uChild : usbInfos) {
                Log.d(TAG, "devName: " + uChild.mName + " share: " + uChild.mShared);
            }
        } else if (usbInfos.size() < usbUc.size()) {
            Log.i(TAG, "user plug in new device");
            boolean isDuplicate;
            for (UsbInfo ucNew : usbUc) {
                isDuplicate = false;
                for (UsbInfo ucOld : usbInfos) {
                    if (ucOld.mVid == ucNew.mVid && ucOld.mPid == ucNew.mPid) {
                        isDuplicate = true;
                        ucOld.mShared = ucNew.mShared; //更新共享状态
                        break;
                    }
                }
                if (!isDuplicate) {
                    Log.i(TAG, "add new device, devName: " + ucNew.mName);
                    usbInfos.add(ucNew);
                }
            }
        }
        lock.unlock();
    }

    /**
     * get usb device list
     *
     * @return usb information
     */
    @Keep
    public ArrayList<UsbInfo> getUsbDevices() {
        return this.usbInfos;
    }

    /**
     * check if usb device policy has been changed
     *
     * @return if usb device policy has been changed
     */
    @Keep
    public boolean hasChangeUsbPolicy() {
        return usbPolicyChanged;
    }

    /**
     * start all shared usb devices
     */
    @Keep
    public void startAllUsbDevices() {
        this.usbPolicyChanged = false;
        lock.lock();
        for (UsbInfo ucChild : usbInfos) {
            if (ucChild.mShared) {
                userSelectUsbDevice(true, ucChild.mVid, ucChild.mPid);
            }
        }
        lock.unlock();
        return;
    }

    /**
     * stop all shared usb devices
     */
    @Keep
    public void stopAllUsbDevices() {
        this.usbPolicyChanged = true;
        lock.lock();
        for (UsbInfo ucChild : usbInfos) {
            if (ucChild.mShared) {
                userSelectUsbDevice(false, ucChild.mVid, ucChild.mPid);
            }
        }
        lock.unlock();
        return;
    }

    /**
     * enable/disable uc usb device
     *
     * @param enable Indicate whether usb device is enabled
     * @param ucVId VID id
     * @param ucPId PID id
     * @return check result
     */
    @Keep
    public boolean userSelectUsbDevice(boolean enable, int ucVId, int ucPId) {
        for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
            /**
             * if no permission, skip.
             */
            if (!usbManager.hasPermission(usbDevice)) {
                continue;
            }

            /**
             * check vendor id
             */
            if (ucVId != usbDevice.getVendorId()) {
                Log.w(TAG, "Vid is no match");
                continue;
            }

            /**
             * check device product id
             */
            if (ucPId != usbDevice.getProductId()) {
                Log.w(TAG, "Pid is no match");
                continue;
            }

            /**
             * call uc interface to enable or disable usb device
             */
            return hwUc.enableUsbDevice(enable, usbDevice);
        }
        return false;
    }
}

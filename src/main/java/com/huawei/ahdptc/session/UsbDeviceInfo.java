/*
 * Plain holder for a USB device's name, vendor id, product id and multi-function flag, with
 * toString printing the ids in decimal.
 */
package com.huawei.ahdptc.session;

public class UsbDeviceInfo {
    public String name;

    public int vid;

    public int pid;

    public boolean multiFunc;

    @Override
    public String toString() {
        String str = "{ name: " + name;

        str += ", vid: " + vid;
        str += ", pid: " + pid;
        str += ", mMultiFunc: " + multiFunc + " }";

        return str;
    }
}

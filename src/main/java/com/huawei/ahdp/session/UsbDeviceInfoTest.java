/*
 * Declares an empty public class with no fields or methods of its own.
 */
package com.huawei.ahdp.session;

public class UsbDeviceInfoTest {

}

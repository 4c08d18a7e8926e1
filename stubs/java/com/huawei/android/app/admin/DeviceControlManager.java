/*
 * Stand-in for a device maker's API: com.huawei.android.* classes exist only on that maker's
 * phones (the device-management SDK), so they cannot be had here. It holds only the members
 * impl/utils/ApnManager calls and behaves as a phone without those APIs: every call throws
 * NoExtAPIException.
 */
package com.huawei.android.app.admin;

import android.content.ComponentName;

import com.huawei.android.util.NoExtAPIException;

public class DeviceControlManager {
    public void turnOnMobiledata(ComponentName admin, boolean on) {
        throw new NoExtAPIException("turnOnMobiledata is not supported on this device");
    }
}

/*
 * Stand-in for a device maker's API: com.huawei.android.* classes exist only on that maker's
 * phones (the device-management SDK), so they cannot be had here. It holds only the members
 * impl/utils/ApnManager calls and behaves as a phone without those APIs: every call throws
 * NoExtAPIException.
 */
package com.huawei.android.app.admin;

import android.content.ComponentName;

import com.huawei.android.util.NoExtAPIException;

import java.util.List;
import java.util.Map;

public class DeviceNetworkManager {
    public List<String> queryApn(ComponentName admin, Map<String, String> filter) {
        throw new NoExtAPIException("queryApn is not supported on this device");
    }

    public Map<String, String> getApnInfo(ComponentName admin, String apnId) {
        throw new NoExtAPIException("getApnInfo is not supported on this device");
    }

    public void setPreferApn(ComponentName admin, String apnId) {
        throw new NoExtAPIException("setPreferApn is not supported on this device");
    }
}

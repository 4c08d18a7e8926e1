/*
 * Stand-in for a device maker's API: com.huawei.android.* classes exist only on that maker's
 * phones (the device-management SDK), so they cannot be had here. Like on a phone without those
 * APIs, the calls throw this exception, which impl/utils/ApnManager catches.
 */
package com.huawei.android.util;

public class NoExtAPIException extends RuntimeException {
    public NoExtAPIException(String message) {
        super(message);
    }
}

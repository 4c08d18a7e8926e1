/*
 * Shared constants: the package file name, client type, message and request codes, HTTP status
 * values and a sentinel for unset values.
 */
package com.huawei.ahdp.impl.utils;

public class Constants {
    public static final String APP_NAME = "aHDP.apk";
    public static final String BS_CLIENT_TYPE = "bs";
    public static final int CHANGE_PWD_ACTIVITY = 51;
    public static final int DIALOG_UPLOADCLOSE = 13;
    public static final int DOWNLOAD_NOTFINISH = 14;
    public static final int DOWNLOAD_PROGRESS = 11;
    public static final String EMERGENCY_LOGIN = "isEmergencyLogin";
    public static final String GUEST_NAME = "Guest";
    public static final int HTTP_CANCEL = 50;
    public static final int HTTP_STATUS_400 = 400;
    public static final int HTTP_STATUS_404 = 404;
    public static final int PHONE_STORINDICATION = 12;
    public static final int SIGNATURE_NOT_SATISFY = 15;
    public static final int UCD_STYLE = 1;
    public static final String VCODE_VERSION = "1";
    /**
     * Not final, so unlike the other constants it can be reassigned at run time; the static block
     * sets it to -1.
     */
    public static int unsetValue;

    static {
        unsetValue = -1;
    }

    private Constants() {
    }
}

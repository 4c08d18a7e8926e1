/*
 * Holds process-wide session settings in static fields with plain accessors and no validation: a
 * type code (default 0, SESSION_VDI), a VM name that starts empty, and an app-session flag.
 */
package com.huawei.ahdp.service;

import androidx.annotation.Keep;

@Keep
public class SessionType {
    static int iSessionType = 0;
    static boolean isSessionTypeApp = false;
    static String sVmName = "";

    public static final int SESSION_VDI = 0;
    public static final int SESSION_SBC_APS = 1;
    public static final int SESSION_SBC_APP = 2;

    public static int getSessionType() {
        return iSessionType;
    }

    public static void setSessionType(int sessionType) {
        iSessionType = sessionType;
    }

    public static String getVmName() {
        return sVmName;
    }

    public static void setVmName(String vmName) {
        sVmName = vmName;
    }

    public static boolean isSessionTypeApp() {
        return isSessionTypeApp;
    }

    public static void setSessionTypeApp(boolean isApp) {
        isSessionTypeApp = isApp;
    }
}

/*
 * Holds shared int and string constants: request codes, access modes, string keys, codes for
 * returning to the main page, and a table of VM state codes. The class is final and has only
 * static fields, so callers use the constants through the class name.
 */
package com.huawei.ahdp.sdk;

public final class HdpDefines {
    public static final int REQ_SESSION_SETTINGS = 2;
    public static final int REQ_ADVANCED_SETTING = 5;
    public static final int REQ_ACTIVITY_SESSION = 100;
    /**
     * The four access modes run from 1000 to 1003 and do not overlap the request codes above or
     * the return codes 201 to 203 below.
     */
    public static final int ACCES_MODE_NORMAL = 1000;
    public static final int ACCES_MODE_CS = 1001;
    public static final int ACCESS_MODE_APP_SHORTCUT = 1002;
    public static final int ACCESS_MODE_BROWSER = 1003;
    public static final String EXTRA_HW_TOKEN_ID = "token_id";
    public static final String EXTRA_HW_VM_SID = "vm_sid";
    public static final String EXTRA_HW_SERVER_URL = "server_url";
    public static final String EXTRA_HW_VM_ERROR_CODE = "vm_error_code";
    public static final int BACK_TO_WI_MAIN_PAGE = 201;
    public static final int BACK_TO_WI_NOAPP_UNLINK = 202;
    public static final int BACK_TO_WI_SET_TOKEN_EXIT = 203;

    public static final String USER_NAME = "username";

    /**
     * States 0 to 8 form one sequence, while codes 10 to 15 and -1 form a separate range, so a
     * check such as state <= VM_CLOSED tells the ordinary states apart from those codes.
     */
    public static final int VM_READY = 0;
    public static final int VM_STARTING = 1;
    public static final int VM_CONNECTING = 2;
    public static final int VM_CONNECTED = 3;
    public static final int VM_STARTED = 4;
    public static final int VM_DISCONNECTING = 5;
    public static final int VM_DISCONNECTED = 6;
    public static final int VM_CLOSING = 7;
    public static final int VM_CLOSED = 8;
    public static final int VM_ERROR_CA = 10;
    public static final int VM_ERROR_CN = 11;
    public static final int VM_ERROR_ST = 12;
    public static final int VM_ARG_QUIT = 13;
    public static final int VM_ARG_VRFY = 14;
    public static final int VM_ARG_RCNN = 15;
    public static final int VM_ARG_NONE = -1;
}

/*
 * Gathers the Android client's string constants: intent extra keys, preference and ini file names,
 * client identifiers and language prefixes, all compile-time constants copied into callers when
 * they compile.
 */
package com.huawei.ahdp.utils;

public final class HdpInnerDefines {

    // Intent Extra Key
    public static final String EXTRA_HW_UI_STYLE = "ui_style";

    public static final String EXTRA_LOW_VERSION_STYLE = "android_low_version_style";

    public static final String EXTRA_HW_SHUTDOWN_VM = "extra_hw_shutdown_vm";

    public static final String EXTRA_HW_CLOUD_PARAM = "extra_hw_cloud_param";

    public static final String SP_TAG = "WIActivityShared";

    // client 和 sdk 对应
    public static final String CLIENT_TYPE = "ANDROID";

    // add remark 用于透传型号给WI
    public static final String DEVICE_TYPE = "android";

    /**
     * Differs from CLIENT_TYPE and DEVICE_TYPE, which hold other spellings of the platform name,
     * so the three are not interchangeable.
     */
    public static final String CLIENT_NAME= "accessclient_android";

    public static final String GUEST_FILE = "GuestAccount.ini";

    public static final String VM_DEFAULT_MARGIN = "DefaultMargin";

    public static final String VM_MARGIN_FILE = "CircleMargin.ini";

    public static final String USER_CONFIGS_FILE = "UserConfigs.ini";

    /**
     * The two-letter values here and below have the form of ISO 639-1 language codes.
     */
    public static final String ESPANOL_PRE = "es";

    public static final String FRENCH_PRE = "fr";

    public static final String PORTUGUESE_PRE = "pt";

    public static final String GERMAN_PRE = "de";

    public static final String KOREAN_PRE = "ko";

    public static final String MAIN_ACTIVITY_SHARED_NAME = "MainActivityShared";

    // AOM用于管理USER_CONFIGS_FILE的文件
    public static final String PLAT_FORM_INFO = "platforminfo.ini";
}

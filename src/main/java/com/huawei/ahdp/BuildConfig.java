package com.huawei.ahdp;

/**
 * Automatically generated file.
 * DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "com.huawei.workspace";
    public static final String BUILD_TYPE = "release";

    public static final String FLAVOR = "Huawei";

    public static final int VERSION_CODE = -1;
    public static final String VERSION_NAME = "";
}

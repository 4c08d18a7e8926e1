package com.huawei.ahdp.plugins;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String LIBRARY_PACKAGE_NAME = "com.huawei.ahdp.plugins";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG_KEYBOARD =  false;

  public static final String VERSION_NAME = "26.9.0.0";
}

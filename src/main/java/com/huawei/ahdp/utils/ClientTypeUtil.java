/*
 * Decides whether the running device should be treated as a low-end client. It checks a system
 * property first and then a fixed list of model names, both held by a singleton that is created
 * eagerly.
 */
package com.huawei.ahdp.utils;

import android.annotation.SuppressLint;
import android.os.Build;

import androidx.annotation.Keep;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class ClientTypeUtil {
    /**
     * These are levels derived from the tc.surpport.hwdec property; any level other than NODEBUG
     * makes IsLowEndDevice return true.
     */
    public static final int TC_MODE_NODEBUG = 0;
    public static final int TC_MODE_DEBUG_HWDEC = 1;
    public static final int TC_MODE_DEBUG_SFDEC = 2;

    public static final int HDP_CLIENT_OS_TYPE_WIN_32 = 1;
    public static final int HDP_CLIENT_OS_TYPE_WIN_64 = 2;
    public static final int HDP_CLIENT_OS_TYPE_LINUX_ARM_3100 = 3;
    public static final int HDP_CLIENT_OS_TYPE_LINUX_ARM_3000 = 4;
    public static final int HDP_CLIENT_OS_TYPE_LINUX_X86_32 = 5;
    public static final int HDP_CLIENT_OS_TYPE_LINUX_X86_64 = 6;
    public static final int HDP_CLIENT_OS_TYPE_IOS = 7;
    public static final int HDP_CLIENT_OS_TYPE_MAC = 8;
    public static final int HDP_CLIENT_OS_TYPE_ANDROID_MOBILE = 9;
    public static final int HDP_CLIENT_OS_TYPE_ANDROID_TC = 10;
    public static final int HDP_CLIENT_OS_TYPE_HTML5 = 11;
    public static final int HDP_CLIENT_OS_TYPE_LINUX_ARMHF = 12;
    public static final int HDP_CLIENT_OS_TYPE_MAC_M1 = 13;
    public static final int HDP_CLIENT_OS_TYPE_ARM_64_HT3300 = 14;
    public static final int HDP_CLIENT_OS_TYPE_ANDROID_TC_ZT3200 = 15;
    public static final int HDP_CLIENT_OS_TYPE_LINUX_ARM_COMM = 16;
    public static final int HDP_CLIENT_OS_TYPE_ANDROID_HT1000_HT1100 = 17; // HT1000、HT1100

    private static ClientTypeUtil instance = new ClientTypeUtil();

    /**
     * Holds exact Build.MODEL strings; ArrayList.contains matches whole strings and is
     * case-sensitive.
     */
    private ArrayList<String> lowEndModels = null;

    public static ClientTypeUtil GetInstance() {
        return instance;
    }

    private ClientTypeUtil() {
        // Filled once when the class loads and never changed afterwards.
        lowEndModels = new ArrayList<>();

        lowEndModels.add("HT1000");
        lowEndModels.add("HT1100");
        lowEndModels.add("BC01");
        lowEndModels.add("YC21H1");
        lowEndModels.add("DT21NM");
        lowEndModels.add("DT24NM");
        lowEndModels.add("HT390");
        lowEndModels.add("Z96A");

        Log.i("ClientTypeUtil", "Init Low Device size:" + lowEndModels.size());
    }

    /**
     * judge is low end device.
     * @return is low end device
     */
    @Keep
    public boolean IsLowEndDevice() {
        // Read through reflection on SystemProperties.get(String); any failure leaves the value
        // empty, so the check falls through to the model list.
        String hwDecodesupport = "";
        int tcModePropLevel = TC_MODE_NODEBUG;
        try {
            @SuppressLint("PrivateApi") Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class);
            hwDecodesupport = (String) get.invoke(clazz, "tc.surpport.hwdec");
        } catch (Exception ex) {
            Log.e("ClientTypeUtil", "Exception: " + ex.getMessage());
            hwDecodesupport = "";
        }

        Log.i("ClientTypeUtil", "tc.surpport.hwdec = " + hwDecodesupport);
        // 如果tc.surpport.hwdec 为true 非软解
        if (hwDecodesupport.equals("true")) {
            tcModePropLevel = TC_MODE_DEBUG_HWDEC;
        } else if (hwDecodesupport.equals("false")) {
            tcModePropLevel = TC_MODE_DEBUG_SFDEC;
        }
        if (tcModePropLevel != TC_MODE_NODEBUG) {
            return true;
        }
        // For example, a model reported as HT390 is low end, but ht390 is not, because the
        // comparison is exact.
        boolean isLowEnd = lowEndModels.contains(Build.MODEL);
        Log.i("ClientTypeUtil", "build model " + Build.MODEL + " is"
                + (!isLowEnd ? " not" : "") + " low end device");

        return isLowEnd;
    }
}

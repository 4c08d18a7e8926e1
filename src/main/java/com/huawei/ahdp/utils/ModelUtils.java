/*
 * Detects display traits that affect the top inset: notches and models in a fixed list of
 * round-cornered devices. isNotchScreen first reads a stored flag from the notch_param preferences
 * and, when that is false, probes manufacturer APIs by reflection; it keeps the result in the
 * static notchDetected field but does not write it back. getNotchSize reads that field for
 * non-Huawei devices, so isNotchScreen must run first. getNotchHeight depends only on the stored
 * preference.
 */
package com.huawei.ahdp.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;

public class ModelUtils {
    /**
     * Set only by isNotchScreen and read by getNotchSize; it stays false until isNotchScreen has
     * run.
     */
    private static boolean notchDetected = false;
    /**
     * Each entry is matched as a substring of Build.MODEL, so short entries such as "HMA" match
     * any model name that contains them.
     */
    private static final String[] circleDeviceModels = {"HMA","LYA","EVR","PAN","SUE","MNC","VCE-AL00",
                "VCE-TL00","Venice-AL00B","Venice-AL00C","Venice-TL00B","GNA-AL00","GNA-TL00",
                "PCT-AL10","PCT-TL10","VNA-AL10","VNA-TL10","MAR-AL00","MAR-TL00","MAR-LX2","MAR-LX2B",
                "MAR-LX1A","MAR-LX1","MAR-LX1M","MAR-LX3","MAR-LX3A","MAR-LX2J",
                "NIC-AL00","NIC-TL00","NIC-LX2","NIC-LX2B","NIC-LX1A","NIC-LX1","NIC-LX1M","NIC-LX3","NIC-LX3A","NIC-LX2J"};
    /**
     * Preference file and keys for notch data; this class only reads them.
     */
    public static final String SHARE_STORE_NAME_NOTCH_PARAM = "notch_param";
    public static final String SHARE_KEY_IS_NOTCH = "notch_param_is_notch";
    public static final String SHARE_KEY_NOTCH_HEIGHT = "notch_param_notch_height";

    /**
     * Returns 0 when the platform has no status_bar_height dimension.
     */
    private static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int height = resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
        return height;
    }

    /**
     * Uses the status bar height as the notch height, but only when the stored preference flag is
     * true.
     */
    public static int getNotchHeight(Context context) {
        boolean isNotch = context.getApplicationContext().getSharedPreferences(SHARE_STORE_NAME_NOTCH_PARAM, 0).
                getBoolean(SHARE_KEY_IS_NOTCH, false);
        if (!isNotch) {
            return 0;
        }
        int notchHeight = getStatusBarHeight(context);
        Log.i("ModelUtils", "notchHeight: " + notchHeight);
        return notchHeight;
    }


    /**
     * Returns 0 in any orientation other than portrait. On Huawei it takes the second value of the
     * two-element array from the vendor API, and reflection failures are logged with a result of
     * 0.
     */
    public static int getNotchSize(Context context) {
        int notchSize = 0;
        int screenOrientation = context.getResources().getConfiguration().orientation;
        if (screenOrientation != Configuration.ORIENTATION_PORTRAIT) {
            return 0;
        }
        if (Build.MANUFACTURER.equalsIgnoreCase("huawei")) {
            try {
                ClassLoader classLoader = context.getClassLoader();
                Class HwNotchSizeUtil = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
                Method get = HwNotchSizeUtil.getMethod("getNotchSize");
                int[] ret = (int[]) get.invoke(HwNotchSizeUtil);
                if (ret.length == 2) {
                    notchSize = ret[1];
                }
            } catch (ClassNotFoundException e) {
                Log.e("ModelUtils", "getNotchSize ClassNotFoundException");
            } catch (NoSuchMethodException e) {
                Log.e("ModelUtils", "getNotchSize NoSuchMethodException");
            } catch (Exception e) {
                Log.e("ModelUtils", "getNotchSize Exception");
            }
        } else if (notchDetected) {
            notchSize = getStatusBarHeight(context);
        }
        Log.i("ModelUtils", "getNotchSize: " + notchSize);
        return notchSize;
    }

    public static boolean isCircleDevice() {
        if(new Build().equals("")){
            return false;
        }
        String[] circleDeviceModel = circleDeviceModels;
        String deviceModel = Build.MODEL;
        if(TextUtils.isEmpty(deviceModel) || circleDeviceModel == null|| 0 == circleDeviceModel.length){
            return false;
        }
        boolean isCircleDevice = false;
        for(String model : circleDeviceModel){
            // Any match ends the search, for example "NIC-LX1" matches the model names "NIC-LX1",
            // "NIC-LX1A" and "NIC-LX1M".
            if (deviceModel.indexOf(model) != -1){
                isCircleDevice = true;
                break;
            }
        }
        return isCircleDevice;
    }

    public static boolean isNotchScreen(Context context) {
        Context applicationContext = context.getApplicationContext();
        // A stored true skips all probing; a stored false still lets the vendor checks below run.
        notchDetected = applicationContext.getSharedPreferences(SHARE_STORE_NAME_NOTCH_PARAM, 0).
                getBoolean(SHARE_KEY_IS_NOTCH, false);
        if (notchDetected) {
            return notchDetected;
        }
        if (Build.MANUFACTURER.equalsIgnoreCase("xiaomi")) {
            try {
                Class cls = Class.forName("android.os.SystemProperties");
                Method method = cls.getMethod("getInt", new Class[]{String.class, Integer.TYPE});
                // Reads the system property through the hidden SystemProperties.getInt with a
                // default of 0; only the value 1 counts as a notch.
                notchDetected = ((Integer) method.invoke(cls, new Object[]{"ro.miui.notch", 0})).intValue() == 1;
            } catch (Exception e) {
                notchDetected = false;
            }
        } else if (Build.MANUFACTURER.equalsIgnoreCase("vivo")) {
            try {
                ClassLoader classLoader = context.getClassLoader();
                Class FtFeature = classLoader.loadClass("android.util.FtFeature");
                Method get = FtFeature.getMethod("isFeatureSupport", int.class);
                // Any reflection failure on this path is treated as no notch.
                notchDetected = (boolean) get.invoke(FtFeature, 32);
            } catch (ClassNotFoundException e) {
                notchDetected = false;
                Log.e("ModelUtils", "hasNotchAtVivo ClassNotFoundException");
            } catch (NoSuchMethodException e) {
                notchDetected = false;
                Log.e("ModelUtils", "hasNotchAtVivo NoSuchMethodException");
            } catch (Exception e) {
                notchDetected = false;
                Log.e("ModelUtils", "hasNotchAtVivo Exception");
            }
        } else if (Build.MANUFACTURER.equalsIgnoreCase("huawei")) {
            try {
                ClassLoader classLoader = context.getClassLoader();
                Class HwNotchSizeUtil = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
                Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
                notchDetected = (boolean) get.invoke(HwNotchSizeUtil);
            } catch (ClassNotFoundException e) {
                notchDetected = false;
                Log.e("ModelUtils", "hasNotchInScreen ClassNotFoundException");
            } catch (NoSuchMethodException e) {
                notchDetected = false;
                Log.e("ModelUtils", "hasNotchInScreen NoSuchMethodException");
            } catch (Exception e) {
                notchDetected = false;
                Log.e("ModelUtils", "hasNotchInScreen Exception");
            }
        }
        Log.i("ModelUtils", "Check notch screen,  isNotchScreen: " + notchDetected);
        return notchDetected;
    }
}

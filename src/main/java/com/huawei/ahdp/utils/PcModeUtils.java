/*
 * Detects display modes of the device: PC casting, pad mode, wireless projection and large
 * screens. The PC and pad checks call static methods of android.util.HwPCUtils through reflection,
 * so on devices without that class they log and return false. The size checks use screen metrics
 * or the size bits of the configuration's screenLayout.
 */
package com.huawei.ahdp.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PcModeUtils {
    private final static String TAG = "PcModeUtil";
    public static final int PAD_HOME = 0x101;
    public static final int PAD_BACK = 0x301;

    /**
     * 判断PC模式
     * 获取HwPCUtils类的方法进行判断
     */
    public static boolean isInPCMode(Context context) {
        // The reflective calls pass cls as the receiver, which is ignored for static methods. PC
        // mode needs cast mode on and the default display to be a valid external display.
        Boolean isPcMode = false;
        try {
            Class<?> cls = Class.forName("android.util.HwPCUtils");
            boolean isPcCastMode = (Boolean) cls.getMethod("isPcCastMode").invoke(cls);
            Method method = cls.getMethod("isValidExtDisplayId", int.class);
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display defaultDisplay = wm.getDefaultDisplay();
            int currentDisplayId = defaultDisplay.getDisplayId();
            Boolean isExtDisplay = (Boolean) method.invoke(cls, new Integer(currentDisplayId));
            // Both flags must be true; any of the caught reflection exceptions leaves the result
            // false.
            isPcMode = isPcCastMode && isExtDisplay;
        } catch (ClassNotFoundException ex) {
            Log.e(TAG, "fail to isInPadPcMode ClassNotFoundException.");
        } catch (NoSuchMethodException ex) {
            Log.e(TAG, "fail to isInPadPcMode NoSuchMethodException.");
        } catch (IllegalAccessException ex) {
            Log.e(TAG, "fail to isInPadPcMode IllegalAccessException.");
        } catch (InvocationTargetException ex) {
            Log.e(TAG, "fail to isInPadPcMode InvocationTargetException.");
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, "fail to isInPadPcMode IllegalArgumentException.");
        }
        return isPcMode;
    }

    /***
     * 通过HwPCUtils.enabledInPad判断是否处于平板模式
     */
    public static boolean isInPadMode() {
        // Returns enabledInPad directly; a missing class or method and the other caught reflection
        // errors give false.
        try {
            Class<?> cls = Class.forName("android.util.HwPCUtils");
            boolean bInPad = (Boolean) cls.getMethod("enabledInPad").invoke(cls);

            return bInPad;
        } catch (ClassNotFoundException ex) {
            Log.e(TAG, "fail to isInPadPcMode ClassNotFoundException :" + ex);
        } catch (NoSuchMethodException ex) {
            Log.e(TAG, "fail to isInPadPcMode NoSuchMethodException :" + ex);
        } catch (IllegalAccessException ex) {
            Log.e(TAG, "fail to isInPadPcMode IllegalAccessException :" + ex);
        } catch (InvocationTargetException ex) {
            Log.e(TAG, "fail to isInPadPcMode InvocationTargetException :" + ex);
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, "fail to isInPadPcMode IllegalArgumentException :" + ex);
        }

        return false;
    }


    /**
     * True only when the device reports both pad mode and PC cast mode.
     */
    public static boolean isInPadPCMode() {
        try {
            Class<?> cls = Class.forName("android.util.HwPCUtils");
            boolean bInPad = (Boolean) cls.getMethod("enabledInPad").invoke(cls);
            boolean bInPc = (Boolean) cls.getMethod("isPcCastMode").invoke(cls);
            if (bInPad && bInPc) {
                return true;
            }
        } catch (ClassNotFoundException ex) {
            Log.e(TAG, "fail to isInPadPcMode ClassNotFoundException :" + ex);
        } catch (NoSuchMethodException ex) {
            Log.e(TAG, "fail to isInPadPcMode NoSuchMethodException :" + ex);
        } catch (IllegalAccessException ex) {
            Log.e(TAG, "fail to isInPadPcMode IllegalAccessException :" + ex);
        } catch (InvocationTargetException ex) {
            Log.e(TAG, "fail to isInPadPcMode InvocationTargetException :" + ex);
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, "fail to isInPadPcMode IllegalArgumentException :" + ex);
        }

        return false;
    }

    /**
     * 判断屏幕尺寸是否不小于8英寸或处于PC模式
     */
    public static boolean isPadOrPcMode(Context activity) {
        if (activity == null) {
            return false;
        }
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);
        // Computes the diagonal in inches from real pixel size and physical DPI: 1600x2560 at 320
        // dpi gives 5 and 8 inches, and sqrt(25+64) ≈ 9.4, so the result is true. A screen under 8
        // inches still passes if isInPCMode is true.
        double x = Math.pow(metrics.widthPixels / metrics.xdpi, 2);
        double y = Math.pow(metrics.heightPixels / metrics.ydpi, 2);
        double screenInches = Math.sqrt(x + y);
        // 这里用的是当前设备的尺寸
        Log.i(TAG, "Current device size is : " + screenInches);
        return (screenInches >= 8) || isInPCMode(activity);
    }

    public static boolean isFolderScreenExpandStatus(Context activity){
        Configuration mConfiguration = activity.getResources().getConfiguration(); //获取设置的配置信息
        int screenSize = mConfiguration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // 3 is SCREENLAYOUT_SIZE_LARGE, so only large layouts match and xlarge (4) does not.
        return screenSize == 3;//3大屏
    }

    /**
     * Display.getType is looked up by reflection, and -1 is returned when the call fails for any
     * reason.
     */
    public static int getDisplayType(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int displayType = -1;
        try {
            Class<?> c = Class.forName("android.view.Display");
            Method method = c.getMethod("getType");
            displayType = (Integer) method.invoke(display);
            Log.i("PcModeUtil", "displayType=" + displayType);
        } catch (Exception ex) {
            Log.e("PcModeUtil", "Exception: " + ex.getMessage());
        }
        return displayType;
    }

    // Wifi projection, huawei model
    private static final int DISPLAY_TYPE_WIFI_PROJECTION = 3;
    /**
     * True only when getDisplayType returns 3, so a failed lookup (-1) counts as not projecting.
     */
    public static boolean isInWifiProjectionMode(Context context) {
        if (getDisplayType(context) == DISPLAY_TYPE_WIFI_PROJECTION) {
            return true;
        }
        return false;
    }

    /**
     * Compares the size bits of screenLayout, so both large and xlarge layouts count as tablets,
     * while small and normal ones do not.
     */
    public static boolean isTabletDevice(Context context) {
        int xlarge = Configuration.SCREENLAYOUT_SIZE_LARGE;
        int all = Configuration.SCREENLAYOUT_SIZE_MASK;

        if ((context.getResources().getConfiguration().screenLayout & all) >= xlarge) {
            return true;
        }
        return false;
    }
}

/*
 * Controls full-screen display for one Activity: hiding the status and navigation bars, letting
 * content extend into the short-edge cutout, and reporting screen size. hideStatusOrNavigationBar
 * sets the fullscreen flag and installs a listener that stamps lastUiVisibilityTime and hides the
 * navigation bar again on each system UI change; callers read or reset that time through the
 * getters. Navigation bar presence comes from a framework resource, overridden by a system
 * property.
 */
package com.huawei.ahdp.utils.fullscreen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.Keep;

import com.huawei.ahdp.utils.PcModeUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class FullScreenUtils {

    private static final String TAG = "FullScreenUtils";

    private Activity activity;

    /**
     * Milliseconds from System.currentTimeMillis at the last system UI visibility change; 0 means
     * none since construction or the last reset.
     */
    private long lastUiVisibilityTime = 0;

    public FullScreenUtils(Activity activity) {
        this.activity = activity;
    }

    public boolean hasNavigationBar() {
        Resources resources = activity.getResources();
        // Looked up by name in the android package; an id of 0 means the resource is absent and
        // the answer stays false.
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        boolean hasNavigationBar = false;
        if (id > 0) {
            hasNavigationBar = resources.getBoolean(id);
        }
        // SystemProperties is a hidden class, so it is reached by reflection; any failure is
        // logged and the resource value is returned.
        try {
            // check the system default navigation bar.
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");

            // The property overrides the resource: "1" forces false, "0" forces true, and any
            // other value keeps the resource answer.
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
        return hasNavigationBar;
    }

    public long getLastUiVisibilityTime() {
        return lastUiVisibilityTime;
    }

    /**
     * getMetrics gives the size available to the app, which can leave out system decoration areas;
     * getFullScreenHeight uses real metrics instead.
     */
    public int getScreenHeight() {
        WindowManager windowManager = (WindowManager) (activity.getSystemService(Context.WINDOW_SERVICE));
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    public int getScreenWidth() {
        WindowManager windowManager = (WindowManager) (activity.getSystemService(Context.WINDOW_SERVICE));
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public void resetLastUiVisibilityTime() {
        lastUiVisibilityTime = 0;
    }

    public boolean isFullScreen() {
        // True once FLAG_FULLSCREEN is set on the window, as hideStatusOrNavigationBar does.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @TargetApi(Build.VERSION_CODES.P)
    public void enableShortEdgesCutout() {
        final WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        final Class<?> layoutParamsExCls = lp.getClass();
        try {
            /**
             * WindowManager.LayoutParams.layoutInDisplayCutoutMode
             */
            Field layoutInCutout = layoutParamsExCls.getDeclaredField("layoutInDisplayCutoutMode");

            /**
             * WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
             */
            Field shortEdgesField = layoutParamsExCls.getDeclaredField("LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");
            layoutInCutout.setAccessible(true);
            // The constant is read by reflection and written into this window's field; on any
            // failure the field keeps its old mode.
            layoutInCutout.set(lp, shortEdgesField.getInt(lp));
        } catch (NoSuchFieldException e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }

        // Applied even when reflection failed, which then reapplies the unchanged attributes.
        activity.getWindow().setAttributes(lp);
    }

    @Keep
    public void hideStatusOrNavigationBar() {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        final View decorView = activity.getWindow().getDecorView();

        if (hasNavigationBar()) {
            Log.i(TAG, "hideNavigationBar: with navigation bar");
            // IMMERSIVE_STICKY lets a swipe show the bars briefly and hide them again without
            // clearing the hide flag.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        decorView.setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int i) {
                        // Stamped on every change, whether or not the bar is hidden again below.
                        lastUiVisibilityTime = System.currentTimeMillis();
                        // A cleared SYSTEM_UI_FLAG_FULLSCREEN bit means the system UI became
                        // visible, so the navigation bar is hidden again when the device has one.
                        if ( (i & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 && hasNavigationBar()) {
                            Log.i(TAG, "onSystemUiVisibilityChange, hide navigition bar and status bar");
                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                        }
                    }
                });
    }

    @Keep
    public int getFullScreenHeight() {
        Display localDisplay = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();

        // Stays 0 if getRealMetrics cannot be called, so callers get 0 rather than a partial size.
        int height = 0;
        try {
            Class displayClass = Class.forName("android.view.Display");
            Method getRealMetricsMethod = displayClass.getMethod("getRealMetrics", DisplayMetrics.class);
            getRealMetricsMethod.invoke(localDisplay, dm);
            height = dm.heightPixels;
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }

        return height;
    }

    @Keep
    public int getFullScreenWidth() {
        int sdk = Build.VERSION.SDK_INT;
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        //进入平板电脑模式不需要考虑凹口，正好占满整屏
        if (PcModeUtils.isInPadPCMode() || PcModeUtils.isInPCMode(activity)) {
            return dm.widthPixels;
        }
        // The notch lookup is tried only from Android O on; below that, and on any failure, the
        // full real width is returned.
        if (sdk >= Build.VERSION_CODES.O) {
            try {
                ClassLoader cl = activity.getClassLoader();
                Class SystemUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
                Method get = SystemUtil.getMethod("getNotchSize");
                int[] size = (int[]) get.invoke(SystemUtil);
                // The second element of the getNotchSize array is subtracted, e.g. a width of 2340
                // with 80 there gives 2260.
                return dm.widthPixels - size[1];
            } catch (Exception e) {
                // ignore
            }
        }

        return dm.widthPixels;
    }
}

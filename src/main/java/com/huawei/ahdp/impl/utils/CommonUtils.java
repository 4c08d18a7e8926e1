/*
 * Static helpers for an activity's window. The width and height getters return the decor view's
 * size, but fall back to the visible display frame when the view reports 0, as before layout.
 * isUsingOldStyle compares the OS release and a server version code, and setPadSettingDialogSize
 * shrinks the window to a fixed fraction of the full-screen size.
 */
package com.huawei.ahdp.impl.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.VersionUtils;
import com.huawei.ahdp.utils.fullscreen.FullScreenUtils;

public class CommonUtils {
    private CommonUtils() {
    }

    public static float getVisibleHeight(Activity activity) {
        Rect rect = new Rect();
        // The frame is filled before the size check so it is ready for the fallback.
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

        float height = activity.getWindow().getDecorView().getHeight();
        if (height == 0.0f) {
            return (float) rect.height();
        }

        return height;
    }

    public static float getVisibleWidth(Activity activity) {
        Rect rect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

        float width = activity.getWindow().getDecorView().getWidth();
        if (width == 0.0f) {
            return (float) rect.width();
        }

        return width;
    }

    public static boolean isUsingOldStyle(String serverVCode) {
        boolean isUsingOldStyle = false;
        String rom = Build.VERSION.RELEASE;
        try {
            // True only when the release is below 6.0 and the server code is above 1.8.00006, for
            // example release "5.1" with "1.8.00007"; any exception from the comparison leaves
            // false.
            int romCompare = VersionUtils.compareVersion(rom, "6.0");
            int vCodeCompare = VersionUtils.compareVersion(serverVCode, "1.8.00006");
            if (romCompare < 0 && vCodeCompare > 0) {
                isUsingOldStyle = true;
            }
        } catch (Exception e) {
            Log.e("CommonUtils", e.toString());
        }
        return isUsingOldStyle;
    }

    public static void setPadSettingDialogSize(Activity theActivity) {
        FullScreenUtils fullScreenInstance = new FullScreenUtils(theActivity);
        int fullHeight = fullScreenInstance.getFullScreenHeight();
        int fullWidth = fullScreenInstance.getFullScreenWidth();
        // Casting truncates, so a 2048x1536 full screen gives 1440 wide (2048*0.703125) and 930
        // high (1536*0.60546875).
        int showWidth = (int) (((double) fullWidth) * 0.703125d);
        int showHeight = (int) (((double) fullHeight) * 0.60546875d);
        View tDecorView = theActivity.getWindow().getDecorView();
        ViewGroup.LayoutParams params = tDecorView.getLayoutParams();
        params.width = showWidth;
        params.height = showHeight;
        // Pushes the changed layout params back so the window takes the new size.
        theActivity.getWindowManager().updateViewLayout(tDecorView, params);
    }
}

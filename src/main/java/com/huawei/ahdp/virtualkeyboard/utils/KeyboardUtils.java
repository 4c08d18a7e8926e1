package com.huawei.ahdp.virtualkeyboard.utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.huawei.ahdp.control.DisplayUtil;
import com.huawei.ahdp.virtualkeyboard.qwert.QwertKeyboardView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class KeyboardUtils {

	/**define log name*/
	public static final String TAG = "KeyboardUtils";

	/** The height of the qwert game keyboard which in the big screen (pad or pc)*/
	public static final int LARGE_SCREEN_KEYBOARD_HEIGHT = 400;

	/** The width of the qwert game keyboard which in the big screen (pad or pc)*/
	public static final int LARGE_SCREEN_KEYBOARD_WIDTH = 820;


	/**
	 * get the keyboard layout based on the screen
	 * @param context current context
	 * @param view the view of keyboard
	 * @return FrameLayout.LayoutParams
	 */
    public static FrameLayout.LayoutParams getLayoutByScreen(Context context, View view) {

        // Full-screen, bottom-aligned params are the default, returned unchanged when context is
        // null.
        FrameLayout.LayoutParams result = new FrameLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, Gravity.BOTTOM);
        if (context == null) {
           return result;
        }
        if (isPadOrPcMode(context) && (view instanceof QwertKeyboardView)) {
            result.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            // On large screens the QWERT keyboard is centered, 820 dp wide but never wider than
            // the screen, and 400 dp tall.
            result.width = Math.min(DisplayUtil.getScreenWith(context), DisplayUtil.dip2px(context, LARGE_SCREEN_KEYBOARD_WIDTH));
            result.height = DisplayUtil.dip2px(context, LARGE_SCREEN_KEYBOARD_HEIGHT);

        } else {
            // Small screens and keyboards other than QWERT wrap their content at the bottom.
            result.gravity = Gravity.BOTTOM;
            result.width = FrameLayout.LayoutParams.WRAP_CONTENT;
            result.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        }
        return result;
    }

	/**
	 * judge whether current mode is pc mode
	 * @param context current context
	 * @return true(pc mode) / false(not pc mode)
	 */
	public static boolean isInPCMode(Context context) {
		boolean result = false;
		try {
			// Reached by reflection because HwPCUtils is not in the public SDK; if any lookup or
			// call fails, the result stays false.
			Class<?> owner = Class.forName("android.util.HwPCUtils");
			// Both methods are static, so the receiver passed to invoke is ignored.
			boolean isInPCMode = (boolean)owner.getMethod("isPcCastMode").invoke(owner);
			Method isValidExtDisplayId = owner.getMethod("isValidExtDisplayId", int.class);
			boolean isOnExternalDisplay = (boolean)isValidExtDisplayId
					.invoke(owner, ((Activity)context).getWindowManager().getDefaultDisplay().getDisplayId());
			// True only when casting is active and this activity's display is the external one.
			result = isInPCMode && isOnExternalDisplay;
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "fail to isInPadPcMode ClassNotFoundException.");
		} catch (NoSuchMethodException e) {
			Log.e(TAG, "fail to isInPadPcMode NoSuchMethodException.");
		} catch (IllegalAccessException e) {
			Log.e(TAG, "fail to isInPadPcMode IllegalAccessException.");
		} catch (InvocationTargetException e) {
			Log.e(TAG, "fail to isInPadPcMode InvocationTargetException.");
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "fail to isInPadPcMode IllegalArgumentException.");
		}
		return result;
	}


	/**
	 * Judge whether the device is pad type or pc mode
	 * @param context current context
	 * @return true (pad or pc)/ false (not pad or pc)
	 */

	public static boolean isPadOrPcMode(Context context) {
		// A null context counts as neither pad nor PC.
		if (context == null) {
			return false;
		}
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		// Real metrics include the system bars, so the size is that of the whole panel.
		display.getRealMetrics(displayMetrics);
		// 屏幕实际尺寸
		double diagonalPixels = Math.sqrt(
				Math.pow(displayMetrics.widthPixels / displayMetrics.xdpi, 2) +
				Math.pow(displayMetrics.heightPixels / displayMetrics.ydpi, 2));
		Log.i(TAG, "Current device size is : " + diagonalPixels);
		// Diagonal in inches: 1600x2560 px at 320 dpi is 5 by 8 in, about 9.4, so it counts as
		// large. The PC check runs only below 8 inches.
		return diagonalPixels >= 8.0 || isInPCMode(context);
	}
}

/*
 * Static screen helpers for dp/px conversion, system bar heights, display sizes, hit testing and
 * focus setup. getRealResolutionInfo turns a display size plus the saved settings into the width
 * and height put into an HdpNatives.DisplaySettings. A stored fixed resolution is used as-is
 * unless it is zero or PC mode is on; otherwise the resolution type picks a fit-to-screen size, a
 * fixed profile from DestDensity scaled to the screen's aspect, or a density-based size. A
 * landscape lock swaps the result so it is wider than tall, and both sides are rounded down to a
 * multiple of 8.
 */
package com.huawei.ahdp.control;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.huawei.ahdp.HwHdpApplication;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.model.HdpNatives;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.ModelUtils;
import com.huawei.ahdp.utils.PcModeUtils;

public class DisplayUtil {

    /**
     * Private so the class is used only through its static methods.
     */
    private DisplayUtil() {
    }

    /**
     * The margin is currently always 0; the application instance must exist.
     *
     * @param context 上下文
     * @return the margin
     */
    public static int calCircleMargin(Context context) {
        if (HwHdpApplication.getInstance() == null) {
            throw new NullPointerException();
        }
        return 0;
    }

    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before the int cast rounds to nearest for positive values, e.g. 10dp at
        // density 2.75 gives 27.5 + 0.5 = 28.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        // Reads the platform's own dimension resource for the navigation bar, in pixels for this
        // context's display.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    /**
     * Returns the resolution to request; width and height are the available display size, and a
     * circleMargin of 0 means the margin is computed instead.
     */
    public static HdpNatives.DisplaySettings getRealResolutionInfo(Context context, int width, int height, int circleMargin) {
        int nMargin = 0;
        if (circleMargin == 0) {
            nMargin = DisplayUtil.calCircleMargin(context);
        } else {
            nMargin = circleMargin;
        }
        // On a notch screen the margin is subtracted once, otherwise once for each side.
        boolean isNotchScreenSupportWeb = ModelUtils.isNotchScreen(context);
        // A zero-sized input returns settings with only the density set, to 0, and no width or
        // height set here.
        if (0 == width || 0 == height) {
            HdpNatives.DisplaySettings settings = new HdpNatives.DisplaySettings();
            settings.setDensity(0);
            return settings;
        }
        int mResWidth = HDPSettings.get(context,
                HDPSettings.Sym.USER_SETTING_RES_W);
        int mResHeight = HDPSettings.get(context,
                HDPSettings.Sym.USER_SETTING_RES_H);
        int resType = 0;
        if (PcModeUtils.isInPCMode(context)) {
            resType = HDPSettings.get(context,
                    HDPSettings.Sym.USER_SETTING_RESOLUTON_PCMODE_TYPE);
            Log.i("DisplayUtil","loadScreenResolution: PCMode restype:" + resType);
        } else {
            resType = HDPSettings.get(context,
                    HDPSettings.Sym.USER_SETTING_RESOLUTON_TYPE);
            Log.i("DisplayUtil","loadScreenResolution: restype:" + resType);
        }
        int isLandscape = HDPSettings.get(context,
                HDPSettings.Sym.USER_SETTING_ENABLE_LANDSCAPE);

        // A stored fixed resolution is kept unchanged only when both of its sides are nonzero and
        // PC mode is off; in every other case it is recomputed from the resolution type.
        if (mResWidth == 0 || mResHeight == 0 || PcModeUtils.isInPCMode(context)) {
            if (resType == 0) {
                // With the usual margin of 0, dip2px returns 0 and the width is the full given
                // width.
                int resolutionWidth = width - DisplayUtil.dip2px(context, nMargin) * (isNotchScreenSupportWeb ? 1 : 2);//FIT_SCREEN
                int resolutionHeight = height;
                if (isLandscape == 1 && resolutionWidth < resolutionHeight) {
                    // Three XORs swap the two ints without a temporary, e.g. 1080 and 2340 become
                    // 2340 and 1080, so the result is wider than tall.
                    resolutionWidth = resolutionWidth ^ resolutionHeight;
                    resolutionHeight = resolutionWidth ^ resolutionHeight;
                    resolutionWidth = resolutionWidth ^ resolutionHeight;
                }
                Log.i("DisplayUtil","FIT_SCREEN: resolutionWidth:" + resolutionWidth + " resolutionHeight:" + resolutionHeight);
                mResWidth = resolutionWidth;
                mResHeight = resolutionHeight;
            } else if (resType == 1 || resType == 2) {
                //FIX_VALUE_1080/FIX_VALUE_720
                int resWidth = width - DisplayUtil.dip2px(context, nMargin) * (isNotchScreenSupportWeb ? 1 : 2);//FIX_VALUE_1080
                int resHeight = height;
                Log.i("DisplayUtil","FIX_VALUE_1080 or FIX_VALUE_720 resWidth:" + resWidth +" resHeight:" + resHeight);
                // Type 1 yields a 1080×1920 profile and type 2 a 720×1280 profile; DestDensity
                // leaves both values 0 for any other type.
                DestDensity destDensity = new DestDensity(resType);
                destDensity.analyzeSpecSolution();
                int resolutionWidth = destDensity.getMinWidth();
                int resolutionHeight = destDensity.getHeight2();
                if (HwHdpApplication.getInstance() == null) {
                    throw new NullPointerException();
                }
                // The longer profile side becomes the target, e.g. 1920 for type 1.
                resolutionWidth = resolutionWidth > resolutionHeight ? resolutionWidth : resolutionHeight;
                // The shorter side is scaled to keep the screen's aspect ratio, e.g. a 2340×1080
                // screen gives 1080×1920/2340 = 886 (integer division) and so 1920×886, while a
                // 1080×2340 screen gives 886×1920.
                if (resWidth > resHeight) {
                    resolutionHeight = resHeight * resolutionWidth / resWidth;
                } else {
                    resolutionHeight = resolutionWidth;
                    resolutionWidth = resWidth * resolutionWidth / resHeight;
                }
                Log.i("DisplayUtil","[analyzeSpecSolution1] resolutionWidth:" + resolutionWidth + " resolutionHeight:" + resolutionHeight);
                mResWidth = resolutionWidth;
                mResHeight = resolutionHeight;
            } else if (resType == 3){
                //OPTIMIZE_DENSITY
                float density;
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                int resWidth = width;
                int resHeight = height;
                Log.i("DisplayUtil","optimize resWidth: " + resWidth +" resHeight: " + resHeight);

                density = dm.density;
                Log.i("DisplayUtil","analyzeBestSolution width: " + resWidth +" height: " + resHeight +" " + density);
                // Converts pixels to dp with rounding, e.g. 1080×2340 at density 3.0 gives
                // 360×780.
                int dw = (int) (resWidth / density + 0.5f);
                int dh = (int) (resHeight / density + 0.5f);
                // When the display is denser than 1 and either dp side is under 600, the shorter
                // pixel side is scaled to 600 instead; in the example the factor is 1080/600 =
                // 1.8, giving 600×1300.
                if ((density > 1L) && ((dw < 600) || (dh < 600))) {
                    if (resWidth < resHeight) {
                        dw = (int) (resWidth / (resWidth / 600f) + 0.5f);
                        dh = (int) (resHeight / (resWidth / 600f) + 0.5f);
                    } else {
                        dw = (int) (resWidth / (resHeight / 600f) + 0.5f);
                        dh = (int) (resHeight / (resHeight / 600f) + 0.5f);
                    }
                }
                Log.i("DisplayUtil","analyzeBestSolution mResWidth:" + dw + " mResHeight:" + dh);
                mResWidth = dw;
                mResHeight = dh;

            }

            // Only a computed resolution is turned to landscape
            if (isLandscape == 1 && resType >= 0 && resType <= 3) {
                if (mResWidth < mResHeight) {
                    mResWidth = mResWidth ^ mResHeight;
                    mResHeight = mResWidth ^ mResHeight;
                    mResWidth = mResWidth ^ mResHeight;
                }
            }
        }
        // From here on the parameters hold the chosen resolution, not the display size.
        width = mResWidth;
        height = mResHeight;

        HdpNatives.DisplaySettings mSetting = new HdpNatives.DisplaySettings();
        mSetting.setDensity((int) (context.getResources().getDisplayMetrics().density));
        // Both sides are floored to a multiple of 8, e.g. 886 becomes 880 and 1300 becomes 1296,
        // while values already aligned such as 1920 are unchanged.
        if (height % 8 != 0) {
            height = height / 8 * 8;
        }
        mSetting.setHeight(height);

        if (width % 8 != 0) {
            width = width / 8 * 8;
        }
        mSetting.setWidth(width);
        mSetting.setDensity(0);
        return mSetting;
    }

    /**
     * A null context gives 0; otherwise this is the default display's height as reported by
     * getHeight.
     */
    public static int getScreenHeight(Context context) {
        if (context == null) {
            return 0;
        }
        WindowManager wm = (WindowManager) (context.getSystemService(Context.WINDOW_SERVICE));
        return wm.getDefaultDisplay().getHeight();
    }

    public static int getScreenRealHeight(Context context) {
        // getRealSize reports the full physical display size, including areas taken by system
        // decorations.
        WindowManager wm = (WindowManager) (context.getSystemService(Context.WINDOW_SERVICE));
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getRealSize(point);
        return point.y;

    }

    public static int getScreenRealWidth(Context context) {
        WindowManager wm = (WindowManager) (context.getSystemService(Context.WINDOW_SERVICE));
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getRealSize(point);
        return point.x;
    }

    public static int getScreenWith(Context context) {
        if (context == null) {
            return 0;
        }
        WindowManager wm = (WindowManager) (context.getSystemService(Context.WINDOW_SERVICE));
        return wm.getDefaultDisplay().getWidth();
    }

    /**
     * Returns 0 when the platform has no such dimension, since getIdentifier then returns 0 and
     * the lookup is skipped.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Whether a screen point lies inside the view's bounds on screen.
     */
    public static boolean isPointInsideView(View view, int rawX, int rawY) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // The bounds are half-open: for a view at x = 100 that is 50 wide, rawX 100 is inside and
        // rawX 150 is outside.
        return rawX >= location[0] && rawX < location[0] + view.getWidth()
                && rawY >= location[1] && rawY < location[1] + view.getHeight();
    }

    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // The inverse of dip2px with the same rounding, e.g. 28px at density 2.75 gives 10.18 +
        // 0.5, truncated to 10.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * A null view is ignored; otherwise the view is made focusable in both modes and asked to take
     * focus.
     */
    public static void setViewDefaultFocusHighlight(View view) {
        if (view == null) {
            return;
        }
        view.setFocusable(true);//让View获得焦点
        view.setFocusableInTouchMode(true);
        view.requestFocus();//请求焦点
        view.requestFocusFromTouch();
        // setDefaultFocusHighlightEnabled exists only from API 26, hence the version check before
        // turning the default highlight off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.setDefaultFocusHighlightEnabled(false);
        }
    }
    /**
     * Holds a fixed resolution profile for a resolution type; the values are filled in only by
     * analyzeSpecSolution.
     */
    private static class DestDensity {
        private int baseWidth;
        private int minWidth;
        private int height;
        private int resolutionType;

        DestDensity(int resolutionType) {
            this.resolutionType = resolutionType;
        }

        public int getHeight2() {
            return height;
        }

        public int getMinWidth() {
            return minWidth;
        }

        /**
         * Resets all three values, then sets the profile for type 1 or 2; any other type leaves
         * minWidth and height at 0. It returns this so calls can be chained.
         */
        public DestDensity analyzeSpecSolution() {
            Log.i("DisplayUtil","Start analyzeSpecSolution");
            baseWidth = 0;
            minWidth = 0;
            height = 0;
            switch (resolutionType) {
                case 1:
                    baseWidth = 1080; //DEFAULT_BASE_WIDTH
                    minWidth = 1080; // MIN_WIDTH_MAX
                    height = 1920;
                    break;
                case 2:
                    baseWidth = 768; //DEFAULT_BASE_WIDTH
                    minWidth = 720;
                    height = 1280;
                    break;
                default:
                    baseWidth = 768;
            }
            return this;
        }
    }

}

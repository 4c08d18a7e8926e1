/*
 * Builds a blurred, tinted background for a view from a bitmap, or falls back to a solid dark
 * color when that bitmap is nearly black. One instance, obtained through getInstance, holds a
 * RenderScript context, a blur intrinsic and cached bitmaps that are reused across calls while
 * their sizes stay the same. blurBackground shrinks the input, samples its brightness, blurs it,
 * scales it back up, shifts it sideways, tints it and installs it as the view's background.
 */
package com.huawei.ahdp.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;

import com.huawei.ahdp.core.R;

public class BlurUtils {

    private static BlurUtils instance;
    private Context appContext;
    private RenderScript renderScript;
    private ScriptIntrinsicBlur blurScript;

    private Bitmap sourceBitmap;
    private Bitmap blurBitmap;
    private Bitmap outputBitmap;
    private Bitmap scaledBlurBitmap;

    /**
     * Synchronized so concurrent first calls create only one RenderScript context; the context
     * passed on later calls is ignored.
     */
    public static synchronized BlurUtils getInstance(Context context) {
        if (instance == null) {
            instance = new BlurUtils(context);
        }

        return instance;
    }

    private BlurUtils(Context context) {
        appContext = context.getApplicationContext();

        renderScript = RenderScript.create(context);
        // U8_4 matches the four 8-bit channels of the ARGB_8888 bitmaps fed to the script.
        blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
    }

    public void blurBackground(Bitmap bitmap, View view, float ratio, boolean isRotaion) {
        float blurRatio = 1.0f;

        if (isRotaion) {
            // With the flag set, the image is shrunk to one sixth in each dimension before
            // blurring, which widens the blur once it is scaled back up.
            blurRatio = 6.0f;
        }

        if (bitmap == null || view == null) {
            return;
        }

        int viewWidth = view.getMeasuredWidth();
        // ratio is the share of the view's width that the blurred region covers; for example, a
        // width of 1200 with ratio 0.25 gives 300.
        int blurViewWidth = (int) (view.getMeasuredWidth() * ratio);
        int viewHeight = bitmap.getHeight();
        int blurWidth = (int) (viewWidth / blurRatio);
        int blurHeight = (int) (viewHeight / blurRatio);

        // Stops when the covered width, or that width divided by blurRatio, truncates to zero.
        if (blurViewWidth <= 0 || (int) (blurViewWidth / blurRatio) <= 0) {
            return;
        }

        Matrix sftMatrix = new Matrix();

        sftMatrix.preScale(1.0f / blurRatio, 1.0f / blurRatio);

        // 创建bitmap和blurbitmap.
        if (sourceBitmap == null || sourceBitmap.getWidth() != blurWidth || sourceBitmap.getHeight() != blurHeight) {
            sourceBitmap = Bitmap.createBitmap(blurWidth, blurHeight, Bitmap.Config.ARGB_8888);
        }

        int width = bitmap.getWidth() < viewWidth ? bitmap.getWidth() : viewWidth;
        int height = bitmap.getHeight() < viewHeight ? bitmap.getHeight() : viewHeight;
        sourceBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, sftMatrix, false);
        if (blurWidth <= 0 || blurHeight <= 0) {
            return;
        }
        // 分区域计算平均颜色，评估是否需要模糊
        boolean isNeedBlur = false;
        if (sourceBitmap != null) {
            double avg = 0;
            int columnSplitCount = 5;
            int rowSplitCount = 5;

            int maxWidth = sourceBitmap.getWidth();
            int maxHeight = sourceBitmap.getHeight();
            // Samples the 16 interior points of a 5 by 5 grid, skipping the edges, and averages
            // their luma using the 0.299, 0.587 and 0.114 weights, normalized to the range 0 to 1.
            for (int i = 1; i < columnSplitCount; i++) {
                int rawX = maxWidth * i / columnSplitCount;
                for (int j = 1; j < rowSplitCount; j++) {
                    int rawY = maxHeight * j / rowSplitCount;
                    int pixel = sourceBitmap.getPixel(rawX, rawY);

                    int red = Color.red(pixel);
                    int green = Color.green(pixel);
                    int blue = Color.blue(pixel);

                    double simplegGrey = (red * 0.299 + green * 0.587 + blue * 0.114);

                    avg += simplegGrey / 255;
                }
            }
            avg = avg / ((columnSplitCount - 1) * (rowSplitCount - 1));
            // A mean below 0.1, meaning a nearly black image, selects the solid dark color and
            // skips the blur entirely.
            if (avg < 0.1) {
                isNeedBlur = true;
            }
        }

        if (isNeedBlur) {
            view.setBackgroundColor(view.getResources().
                    getColor(R.color.menu_background_dark));
            return;
        }

        // 模糊背景颜色
        if (blurBitmap == null || blurBitmap.getWidth() != sourceBitmap.getWidth() || blurBitmap.getHeight() != sourceBitmap.getHeight()) {
            blurBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        }

        Allocation input = Allocation.createFromBitmap(renderScript, sourceBitmap);
        Allocation output = Allocation.createFromBitmap(renderScript, blurBitmap);

        blurScript.setInput(input);
        blurScript.setRadius(10.0f);
        blurScript.forEach(output);

        output.copyTo(blurBitmap);
        // The allocations are released only after copyTo has moved the result into blurBitmap.
        input.destroy();
        output.destroy();

        scaledBlurBitmap = Bitmap.createScaledBitmap(blurBitmap, width, height, false);
        if (outputBitmap == null || outputBitmap.getWidth() != width || outputBitmap.getHeight() != height) {
            outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        // With a width of 1200 and a blurViewWidth of 300, the scaled image is drawn starting at x
        // 900, so only its leftmost 300 columns fall inside outputBitmap.
        int xOffset = width - blurViewWidth;

        // 设置弹窗背景
        Canvas canvas = new Canvas(outputBitmap);
        canvas.drawBitmap(scaledBlurBitmap, xOffset, 0, null);
        // MULTIPLY darkens every blurred pixel by the menu_background color, channel by channel.
        canvas.drawColor(appContext.getResources().getColor(R.color.menu_background), android.graphics.PorterDuff.Mode.MULTIPLY);

        Paint paint = new Paint();
        paint.setColor(appContext.getResources().getColor(R.color.menu_background));
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        paint.setShadowLayer(8, 5, 5, appContext.getResources().getColor(R.color.menu_background));
        // The rectangle is inset by 5 pixels at the top and right, multiplies the color in once
        // more and casts a shadow offset by 5 pixels.
        canvas.drawRect(0, 5, width - 5, height, paint);
        Drawable drawable = new BitmapDrawable(appContext.getResources(), outputBitmap);
        view.setBackground(drawable);
    }
}

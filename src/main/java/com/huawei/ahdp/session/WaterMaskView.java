/*
 * Draws a set of watermark text entries over other content. addWaterMask collects entries under a
 * lock into a map keyed by index: index 0 starts a new set, and the entry whose index equals total
 * * columns - 1 turns drawing on and invalidates the view. onDraw copies the map under the lock,
 * then draws each entry with its own translation and rotation.
 */
package com.huawei.ahdp.session;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;

import com.huawei.ahdp.utils.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * water mask View
 */
public class WaterMaskView extends View {
    private Paint paint = null;
    private boolean drawEnabled = false;
    /**
     * Written by addWaterMask and read by onDraw, always while holding lock.
     */
    private Map<Integer, WaterMaskData> waterMasks;
    private final Object lock = new Object();

    public WaterMaskView(Context context) {
        super(context);
        Paint rectPaint = new Paint();
        paint = new Paint();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        Rect tempRect = new Rect();
        waterMasks = new HashMap<>();
        setWillNotDraw(false);
    }

    // The computed diagonal is not used.
    public void calcDiagonal(int width, int height, int mScreenWidth, int mScreenHeight) {
        int max;
        double tmpVal;
        if (width > height) {
            max = width;
        } else {
            max = height;
        }
        tmpVal = max * max * 2;
        double diagonal = Math.sqrt(tmpVal);
    }

    /**
     * 直接展现
     */
    public void show() {
        // Nothing in this class sets drawEnabled back to false, so once shown the view keeps
        // drawing its current entries.
        drawEnabled = true;
        invalidate();
    }

    public void addWaterMask(WaterMaskData mask) {
        // A null entry and a text size of zero or less are both dropped, with the same warning.
        if (mask == null || mask.textSize <= 0) {
            Log.w("WaterMask", "font size is less then 0.");
            return;
        }
        synchronized (lock) {
            // Index 0 marks the start of a new set, so entries from the previous set are
            // discarded.
            if (mask.index == 0) {
                if (!waterMasks.isEmpty()) {
                    waterMasks.clear();
                }
            }
            waterMasks.put(mask.index, mask);
            // 最后一个，显示出来
            if (mask.index + 1 == mask.total * mask.columns) {
                // Fires when the last index of a total * columns grid arrives. For example, total
                // 3 and columns 4 triggers at index 11, whether or not indices 0–10 have arrived.
                show();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!drawEnabled) {
            return;
        }

        // Copying under the lock lets drawing run without holding it, so addWaterMask is not
        // blocked during onDraw.
        Map<Integer, WaterMaskData> sortedWaterMasks = new HashMap<>();
        synchronized (lock) {
            for (Map.Entry<Integer, WaterMaskData> entry : waterMasks.entrySet()) {
                sortedWaterMasks.put(entry.getKey(), entry.getValue());
            }
        }
        canvas.save();
        // 开始绘制
        for (Map.Entry<Integer, WaterMaskData> entry : sortedWaterMasks.entrySet()) {
            WaterMaskData mask = entry.getValue();
            paint.setColor(mask.color);
            paint.setTextSize(mask.textSize);
            paint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetricsInt metricsInt = paint.getFontMetricsInt();
            // The rotation pivots about the translated origin. The restore and save pair below
            // resets the matrix, so each entry starts from an untransformed canvas.
            canvas.translate(mask.offsetX, mask.offsetY);
            canvas.rotate(mask.rotation, 0, 0);
            if (!TextUtils.isEmpty(mask.text)) {
                // widthRatio divides and heightRatio multiplies. For example, on a 1080 x 1920
                // canvas, widthRatio 2 and heightRatio 0.5 give x 540 and y 960.
                canvas.drawText(mask.text, canvas.getWidth() / mask.widthRatio, canvas.getHeight() * mask.heightRatio, paint);
            }
            canvas.restore();
            canvas.save();
        }
        // Balances the last save, so the canvas matrix is left as onDraw received it.
        canvas.restore();
        sortedWaterMasks.clear();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The sizes are only logged; the measured dimensions remain whatever the superclass set.
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        Log.i("WaterMask", "onMeasure width = " + measuredWidth + " height = " + measuredHeight);
    }

}

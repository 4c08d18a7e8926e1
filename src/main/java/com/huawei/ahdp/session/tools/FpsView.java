/*
 * Draws a single line of green bold text centred in a fixed 250 by 50 pixel box, showing an FPS
 * count, a frame time in milliseconds, or both. Callers push integers through the two value
 * setters and switch each part on or off through the two show setters. Every setter stores its
 * state and then requests a redraw with postInvalidate, so it can be called off the UI thread.
 * onDraw rebuilds the text on each pass from whichever parts are switched on and hold a non-empty
 * value.
 */
package com.huawei.ahdp.session.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.huawei.ahdp.utils.PcModeUtils;

public class FpsView extends View {
    private boolean showFps = false;
    private String fpsValue;
    private String frameTimeValue;
    private boolean showFrameTime = false;
    private Paint textPaint = new Paint();
    private Paint strokePaint;

    public FpsView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // The colour is opaque green. Text size is 15 when in PC mode but not pad PC mode, and 30
        // in every other case.
        textPaint.setColor(0xFF00FF00);
        if (PcModeUtils.isInPCMode(context) && !PcModeUtils.isInPadPCMode()) {
            textPaint.setTextSize(15);
        } else {
            textPaint.setTextSize(30);
        }
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);

        strokePaint = new Paint();
        strokePaint.setColor(0xFFFF0000);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1);
        // Clears the will-not-draw flag so that invalidation actually reaches onDraw.
        setWillNotDraw(false);
    }

    public boolean isShowFps() {
        return showFps;
    }

    /**
     * A hidden FPS value is stored without a redraw; it appears on the next redraw, for example
     * the one setShowFps(true) requests.
     */
    public void setFpsValue(int value) {
        this.fpsValue = String.valueOf(value);
        if (showFps) {
            postInvalidate();
        }
    }

    public void setShowFps(boolean value) {
        this.showFps = value;
        postInvalidate();
    }

    public void setFrameTimeValue(int value) {
        this.frameTimeValue = String.valueOf(value);
        if (showFrameTime) {
            postInvalidate();
        }
    }

    public void setShowFrameTime(boolean value) {
        this.showFrameTime = value;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float top = fontMetrics.top;
        float bottom = fontMetrics.bottom;
        int baseLineY;
        String value = "";
        // With both parts on, fps 60 and frame time 16 give "FPS 60 16ms". With only frame time
        // on, the text is " 16ms", keeping the leading space.
        if (showFps && !TextUtils.isEmpty(fpsValue)) {
            value += "FPS " + fpsValue;
        }
        if (showFrameTime && !TextUtils.isEmpty(frameTimeValue)) {
            value += " " + frameTimeValue + "ms";
        }
        boolean isShow = showFps || showFrameTime;
        // Centres the glyph box vertically, where top is negative and bottom is positive. With
        // height 50, top -30 and bottom 8, the baseline is 25 + 15 - 4 = 36.
        baseLineY = (int) (height / 2 - top / 2 - bottom / 2);
        if (!TextUtils.isEmpty(value) && isShow) {
            // x is the view's centre because textPaint uses centred alignment.
            canvas.drawText(value, width / 2, baseLineY, textPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Overrides whatever size super computed from the parent's specs, so the view always
        // measures 250 by 50 pixels.
        setMeasuredDimension(250, 50);
    }
}

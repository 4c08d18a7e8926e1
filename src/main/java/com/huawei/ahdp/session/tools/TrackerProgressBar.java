/*
 * A progress bar that draws black dots over itself every 50 progress units, centred vertically and
 * sized from the height given at measure time.
 */
package com.huawei.ahdp.session.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

public class TrackerProgressBar extends ProgressBar {
    public int measuredHeight;
    public final Paint paint = new Paint();

    public TrackerProgressBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
    }

    @Override
    public final void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        int maxProgress = getMax();
        int progress;
        int measuredWidth = getWidth();
        int measuredHight = getHeight();

        int positionY = measuredHight / 2;

        paint.setStrokeWidth(measuredHeight);
        // draw a tick every 50 units, alternating full and smaller size
        for (int i = 1; i * 50 < maxProgress; ++i) {
            progress = i * 50;
            // With max 200 and width 1000 px, ticks land at 250, 500 and 750; the loop stops
            // before placing a tick at the maximum itself.
            int position = progress * measuredWidth / maxProgress;

            // Even ticks use the full measured height as stroke width, odd ones 80% of it.
            if (i % 2 == 0) {
                paint.setStrokeWidth(measuredHeight);
            } else {
                paint.setStrokeWidth(measuredHeight * 0.8f);
            }
            canvas.drawPoint(position, positionY, paint);
        }
    }

   @Override
    public final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Keeps the size from the height spec for onDraw's dot stroke width.
        measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec);
    }
}

/*
 * A ScrollView that lets its single child be dragged past the top or bottom edge and springs it
 * back on release. Drags at an edge shift the child's layout directly. On release, a run of
 * BounceRunnable steps is posted on the handler, and those steps read contentView, originalRect
 * and scrollingDown from this view.
 */
package com.huawei.ahdp.impl.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class BounceScrollView extends ScrollView {
    // when there is a little scroll, return to the original position
    View contentView;

    /**
     * The child's resting layout; each bounce ends by laying the child out here again.
     */
    Rect originalRect = new Rect();

    private Handler handler = new Handler();

    /**
     * Pixels moved per animation step; each step is posted 10 ms after the one before it.
     */
    private int bounceStep = 30;

    /**
     * True when the finger is below the point where it went down; BounceRunnable also reads it.
     */
    boolean scrollingDown = false;

    private float lastTouchY;

    private float downY;

    public BounceScrollView(Context arg0, AttributeSet arg1) {
        super(arg0, arg1);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    /**
     * <pre>
     *      Description: when the contents finish inflate,get all contents
     *  </pre>
     */
    @Override
    protected void onFinishInflate() {
        if (getChildCount() > 0)
            contentView = getChildAt(0);

        if (contentView != null)
            originalRect.set(contentView.getLeft(), contentView.getTop(), contentView.getRight(),
                    contentView.getBottom());
        super.onFinishInflate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        super.onInterceptTouchEvent(ev);
        // super still sees the event, but returning false means this view never takes a gesture
        // away from a child.
        return false;
    }

    /**
     * handle scrollView touch event
     *
     * @param ev
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent ev) {
        if (contentView == null) {
            return super.onTouchEvent(ev);
        }

        int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = ev.getY();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Drops any spring-back steps still pending from an earlier release so they do not
                // move the child while it is being dragged.
                handler.removeCallbacksAndMessages(null);
                float previousTouchY = lastTouchY;
                float currentTouchY = ev.getY();
                scrollingDown = currentTouchY - downY > 0;
                // A finger moving 10 px down gives (prev - cur) = -10, which divided by 2.5 is -4,
                // so the child moves 4 px down.
                int bounceOffset = (int) ((previousTouchY - currentTouchY) / 2.5);
                lastTouchY = currentTouchY;

                // offset is the largest scroll position, so the bounce applies only at the very
                // top or the very bottom.
                int offset = contentView.getHeight() - getHeight();
                offset += getPaddingBottom();
                offset += getPaddingTop();
                int scroll_y = getScrollY();
                if (scroll_y == 0 || scroll_y == offset) {
                    // only reaching the top or the bottom, start bouncing
                    if (originalRect.isEmpty()) {
                        originalRect.set(contentView.getLeft(), contentView.getTop(), contentView.getRight(),
                                contentView.getBottom());
                    } else {
                        contentView.layout(contentView.getLeft(), contentView.getTop() - bounceOffset,
                                contentView.getRight(), contentView.getBottom() - bounceOffset);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int currentTop = contentView.getTop();
                int currentBottom = contentView.getBottom();
                int targetTop = originalRect.top;
                int targetBottom = originalRect.bottom;
                int finalTime = 0;
                // Plans every step up front: with top 100, target 0 and scrollingDown true, steps
                // with tops 70, 40, 10 and -20 are posted at 10, 20, 30 and 40 ms, and the last
                // one snaps back to originalRect.
                while (scrollingDown && currentTop >= targetTop || !scrollingDown && currentTop <= targetTop) {
                    if (scrollingDown) {
                        currentTop -= bounceStep;
                        currentBottom -= bounceStep;
                    } else {
                        currentTop += bounceStep;
                        currentBottom += bounceStep;
                    }
                    finalTime += 10;
                    handler.postDelayed(new BounceRunnable(this, currentTop, targetTop, currentBottom, targetBottom),
                            finalTime);
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }
}

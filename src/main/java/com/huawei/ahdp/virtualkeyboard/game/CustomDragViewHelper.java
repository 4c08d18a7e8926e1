/*
 * Lets the user drag any child of this RelativeLayout within its bounds through a ViewDragHelper,
 * while still telling a tap apart from a drag. The layout's own touch listener records the time
 * and raw screen position of each down. onTouchEvent compares the up against that record, and a
 * short, nearly still press goes to the captured child as a tap (its handleTouchEvent, or else
 * performClick) as well as ending the drag. When an InterceptCallback is set, it decides whether
 * touches are intercepted and consumed. It also hears onDragStart on the first move of a captured
 * child and onDragEnd when the child is released.
 */
package com.huawei.ahdp.virtualkeyboard.game;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.customview.widget.ViewDragHelper;

import com.huawei.ahdp.virtualkeyboard.utils.LogUtil;

/**
 * 自定义显示可拖拽布局
 */
public class CustomDragViewHelper
extends RelativeLayout {
    /**
     * Optional receiver of drag start and end and of the intercept decision; when it is null,
     * interception follows the drag helper's own result and onTouchEvent consumes nothing.
     */
    InterceptCallback callback;
    ViewDragHelper dragHelper;
    /**
     * Event time and raw screen position of the last ACTION_DOWN seen by the layout's touch
     * listener; onTouchEvent measures the up against these three values.
     */
    long pressTime;
    float touchX;
    float touchY;
    /**
     * Set by the first position change after a capture, so onDragStart fires once per capture.
     */
    boolean dragStarted;

    public CustomDragViewHelper(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback(){

            @Override
            public int clampViewPositionHorizontal(View view, int left, int dx) {
                if (left < 0) {
                    left = 0;
                } else if (left > CustomDragViewHelper.this.getWidth() - view.getWidth()) {
                    left = CustomDragViewHelper.this.getWidth() - view.getWidth();
                }
                return left;
            }

            @Override
            public int clampViewPositionVertical(View view, int top, int dy) {
                if (top < 0) {
                    top = 0;
                } else if (top > CustomDragViewHelper.this.getHeight() - view.getHeight()) {
                    top = CustomDragViewHelper.this.getHeight() - view.getHeight();
                }
                return top;
            }

            @Override
            public void onViewReleased(View view, float xVelocity, float yVelocity) {
                if (CustomDragViewHelper.this.callback != null) {
                    CustomDragViewHelper.this.callback.onDragEnd(view);
                }
            }

            @Override
            public boolean tryCaptureView(View view, int pointerId) {
                return true;
            }

            // Resetting here makes the next move after a fresh capture report a new drag start.
            @Override
            public void onViewCaptured(View view, int pointerId) {
                dragStarted = false;
            }

            @Override
            public void onViewPositionChanged(View view, int left, int top, int dx, int dy) {
                // The first real move of a captured child starts its drag.
                if (!dragStarted && CustomDragViewHelper.this.callback != null) {
                    CustomDragViewHelper.this.callback.onDragStart(view);
                }
                dragStarted = true;
            }
        });
        // The listener runs before onTouchEvent for events the layout handles itself and always
        // returns false, so it only records and logs and never stops onTouchEvent from running.
        this.setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                String tag = CustomDragViewHelper.class.getSimpleName();
                // Below API level 21 nothing is recorded or logged.
                if (Build.VERSION.SDK_INT < 21) {
                    return false;
                }
                int action = motionEvent.getAction();
                // Action codes are the MotionEvent constants: 0 is ACTION_DOWN, 1 ACTION_UP, 2
                // ACTION_MOVE; any other action returns at once without logging.
                if (action != 0) {
                    if (action != 2) {
                        if (action != 1) return false;
                        // 短按且几乎未移动时取消按下状态
                        if (motionEvent.getEventTime() - CustomDragViewHelper.this.pressTime < 200 && Math.abs(motionEvent.getRawX() - CustomDragViewHelper.this.touchX) < 20.0f && Math.abs(motionEvent.getRawY() - CustomDragViewHelper.this.touchY) < 20.0f) {
                            // Clears the pressed state of this layout, the view the listener is
                            // attached to.
                            view.setPressed(false);
                        }
                        int left = CustomDragViewHelper.this.getLeft();
                        int right = CustomDragViewHelper.this.getRight();
                        int width = CustomDragViewHelper.this.getWidth();
                        int top = CustomDragViewHelper.this.getTop();
                        StringBuilder builder = new StringBuilder();
                        builder.append("ACTION_UP left = ");
                        builder.append(left);
                        builder.append(" top = ");
                        builder.append(top);
                        builder.append(" left = ");
                        builder.append(left);
                        builder.append(" width:");
                        builder.append(width);
                        builder.append(" right = ");
                        builder.append(right);
                        LogUtil.i(tag, builder.toString());
                        return false;
                    }
                } else {
                    // 记录按下的时间和位置
                    CustomDragViewHelper.this.pressTime = motionEvent.getEventTime();
                    CustomDragViewHelper.this.touchX = motionEvent.getRawX();
                    CustomDragViewHelper.this.touchY = motionEvent.getRawY();
                }
                // Down and move reach this point and only log the layout's current bounds.
                int left = CustomDragViewHelper.this.getLeft();
                int right = CustomDragViewHelper.this.getRight();
                int width = CustomDragViewHelper.this.getWidth();
                int top = CustomDragViewHelper.this.getTop();
                StringBuilder builder = new StringBuilder();
                builder.append("touch: left :");
                builder.append(left);
                builder.append(",x = ");
                builder.append(left);
                builder.append(",y = ");
                builder.append(top);
                builder.append(",width = ");
                builder.append(width);
                builder.append(",right = ");
                builder.append(right);
                LogUtil.i(tag, builder.toString());
                return false;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // The drag helper always sees the event first, so it can track the down and capture a
        // child even when the callback then decides the result.
        boolean intercepted = this.dragHelper.shouldInterceptTouchEvent(motionEvent);
        InterceptCallback interceptCallback = this.callback;
        if (interceptCallback == null) return intercepted;
        return interceptCallback.shouldIntercept();
    }

    public void setInterceptCallback(InterceptCallback interceptCallback) {
        this.callback = interceptCallback;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // While this layout takes the touches, a short tap that barely moved is a tap on the key
        // under it: the key handles it itself or is clicked.
        View tapped = null;
        // Example: a down at 1000 ms and an up at 1150 ms that moved 6 px across and 3 px down
        // counts as a tap; a 200 ms gap or a 20 px move on either axis does not.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP
                && motionEvent.getEventTime() - this.pressTime < 200
                && Math.abs(motionEvent.getRawX() - this.touchX) < 20.0f
                && Math.abs(motionEvent.getRawY() - this.touchY) < 20.0f) {
            // Read before processTouchEvent, which handles the release on ACTION_UP and can clear
            // the captured view.
            tapped = this.dragHelper.getCapturedView();
        }
        this.dragHelper.processTouchEvent(motionEvent);
        // A child implementing CustomDragInterceptTouchEvent gets the up event first; performClick
        // is called only when it returns false or the child does not implement it.
        if (tapped != null && !(tapped instanceof CustomDragInterceptTouchEvent
                && ((CustomDragInterceptTouchEvent) tapped).handleTouchEvent(motionEvent))) {
            tapped.performClick();
        }
        InterceptCallback interceptCallback = this.callback;
        boolean handled = false;
        // Without a callback the event is not consumed; with one, shouldIntercept decides, the
        // same answer used in onInterceptTouchEvent.
        if (interceptCallback == null) return handled;
        return interceptCallback.shouldIntercept();
    }

    public static interface InterceptCallback {
        public void onDragEnd(View view);

        public void onDragStart(View view);

        public boolean shouldIntercept();
    }

}

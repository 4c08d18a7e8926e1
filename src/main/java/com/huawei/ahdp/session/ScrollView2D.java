package com.huawei.ahdp.session;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Frame that hosts the session surface and scrolls over it in both directions. A single finger
 * scrolls while scrolling is enabled and neither touch pad mode nor server gestures take the
 * finger; the scroll always stays inside the child.
 */
public class ScrollView2D extends FrameLayout {
    public boolean touchPadMode;

    private boolean scrollEnabled = true;
    private boolean keyboardShown;
    private boolean keyboardVisible;
    private boolean appMode;
    private boolean serverGestureEnabled;
    private boolean serverGestureMode;
    private float lastX;
    private float lastY;

    public ScrollView2D(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    public void setKeyboardShown(boolean shown) {
        keyboardShown = shown;
    }

    public void setKeyboardVisible(boolean visible) {
        keyboardVisible = visible;
    }

    public void setAppMode(boolean appMode) {
        this.appMode = appMode;
    }

    public void setServerGestureEnabled(boolean enabled) {
        serverGestureEnabled = enabled;
    }

    public void setServerGestureMode(boolean mode) {
        serverGestureMode = mode;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getPointerCount() == 1) {
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && scrollEnabled && !touchPadMode
                    && !serverGestureEnabled && !serverGestureMode) {
                scrollBy((int) (lastX - event.getX()), (int) (lastY - event.getY()));
            }
            lastX = event.getX();
            lastY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getPointerCount() == 2) {
            int remaining = event.getActionIndex() == 0 ? 1 : 0;
            lastX = event.getX(remaining);
            lastY = event.getY(remaining);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * While a soft keyboard covers the bottom, the content may also scroll up by the view height so
     * that its lower part can be brought above the keyboard.
     */
    @Override
    public void scrollTo(int x, int y) {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        int maxX = child == null ? 0 : Math.max(0, child.getWidth() - getWidth());
        int maxY = child == null ? 0 : Math.max(0, child.getHeight() - getHeight());
        if (keyboardShown || keyboardVisible) {
            maxY += getHeight();
        }
        super.scrollTo(Math.max(0, Math.min(x, maxX)), Math.max(0, Math.min(y, maxY)));
    }
}

/*
 * Scrolls the session view while the pointer is pushed against an edge. Each timer tick posts a
 * step to the UI thread, and the step scrolls the scroll frame 30 pixels toward each edge the last
 * touch is within 4 dp of, as long as there is room left. Last-touch coordinates of -1 mean no
 * pending scroll. The step resets them to -1 when it moves nothing, so ticks idle until the window
 * records a new touch.
 */
package com.huawei.ahdp.listener;

import android.app.Activity;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.huawei.ahdp.control.DisplayUtil;
import com.huawei.ahdp.session.VmWindow;

import java.util.TimerTask;

/**
 * 鼠标移动定时器任务
 */
public class MouseMoveTimerTask extends TimerTask {
    private final VmWindow vmWindow;

    public MouseMoveTimerTask(@NonNull Activity activity) {
        this.vmWindow = (VmWindow) activity;
    }

    @Override
    public void run() {
        // View scrolling must run on the UI thread, not on the timer's thread.
        vmWindow.runOnUiThread(this::scrollStep);
    }

    private void scrollStep() {
        boolean isKeepMoving = false;
        int speed = 30;
        float boundary = 4.0f;
        float touchX = vmWindow.getLastTouchX();
        float touchY = vmWindow.getLastTouchY();
        SurfaceView surfaceView = vmWindow.getSurfaceView();
        FrameLayout scrollView = vmWindow.getScrollView();
        FrameLayout frameLayout = vmWindow.getContentLayout();

        if (touchX == -1f || touchY == -1f) {
            return;
        }

        if (vmWindow.isPointerMoving() && surfaceView != null) {
            // At density 3.0 the border is 12 px, so a touch at x 5 scrolls left while scrollX is
            // above 0.
            float borderLimit = DisplayUtil.dip2px(vmWindow, boundary);
            // 向左滑动
            if (touchX < borderLimit && scrollView.getScrollX() > 0) {
                scrollView.scrollBy(-speed, 0);
                isKeepMoving = true;
            }
            // 向右滑动
            if (frameLayout.getWidth() - touchX < borderLimit
                    && scrollView.getScrollX() + scrollView.getWidth() != surfaceView.getWidth()) {
                scrollView.scrollBy(speed, 0);
                isKeepMoving = true;
            }
            // 向上滑动
            if (touchY < borderLimit && scrollView.getScrollY() > 0) {
                scrollView.scrollBy(0, -speed);
                isKeepMoving = true;
            }
            // 向下滑动
            if (frameLayout.getHeight() - touchY < borderLimit
                    && scrollView.getScrollY() + scrollView.getHeight() != surfaceView.getHeight()) {
                scrollView.scrollBy(0, speed);
                isKeepMoving = true;
            }
        }

        if (!isKeepMoving) {
            vmWindow.setLastTouchX(-1.0f);
            vmWindow.setLastTouchY(-1.0f);
        }
    }
}

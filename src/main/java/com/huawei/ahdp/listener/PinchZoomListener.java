/*
 * Turns pinch gestures into a local zoom of the session view. The scale is clamped and pushed to
 * the window, surface, touch pad and key mapper, and the scroll frame shifts to keep the pinch
 * focus in place. Frame scrolling is switched off for the length of the gesture. When server
 * gestures and pointer capture are both on, every callback declines, leaving the pinch alone.
 */
package com.huawei.ahdp.listener;

import android.app.Activity;
import android.view.ScaleGestureDetector;

import androidx.annotation.NonNull;

import com.huawei.ahdp.session.VmWindow;

/**
 * Pinch zoom listener.
 *
 */
public class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    private final VmWindow vmWindow;

    public PinchZoomListener(@NonNull Activity activity) {
        this.vmWindow = (VmWindow) activity;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (vmWindow.isServerGestureEnabled() && vmWindow.isCapturePointerEnabled()) {
            return false;
        }

        float lastScaleValue = vmWindow.getZoomScale();
        float scale = detector.getScaleFactor() * lastScaleValue;
        // With last scale 2.0, factor 1.2, base 1.0 and max 3.0, the scale is 2.4 and the mapper
        // gets 1 / 2.4, about 0.42.
        scale = Math.max(vmWindow.getBaseZoom(), Math.min(scale, vmWindow.getMaxZoomScale()));
        vmWindow.setZoomScale(scale);
        if (vmWindow.getSurfaceView() != null) {
            vmWindow.getSurfaceView().setZoomScale(scale);
        }
        vmWindow.getTouchPadView().setZoomScale(scale);
        vmWindow.getKeyboardMapper().setScale(1.0f / scale);

        // Adjust scroll by focal position change
        // Keep the focal position on the scaled plane at the same position on the screen
        float newFocusX = detector.getFocusX() / lastScaleValue * scale;
        float newFocusY = detector.getFocusY() / lastScaleValue * scale;
        // A focus at x 300 moves to 300 / 2.0 * 2.4 = 360, so the frame scrolls 60 px right.
        float distanceX = newFocusX - detector.getFocusX();
        float distanceY = newFocusY - detector.getFocusY();
        if (scale >= 1.0f && vmWindow.getScrollView().getScrollX() == 0 && vmWindow.getScrollView().getScrollY() == 0) {
            // When zoomed in from an unscrolled origin, a fixed 2 px nudge replaces the focal
            // shift.
            int step = 2;
            vmWindow.getScrollView().scrollBy(step, step);
        } else {
            vmWindow.getScrollView().scrollBy((int) (distanceX + 0.5f), (int) (distanceY + 0.5f));
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning false here keeps the detector from starting a scale, so onScale is not called
        // for this gesture.
        if (vmWindow.isServerGestureEnabled() && vmWindow.isCapturePointerEnabled()) {
            return false;
        }

        vmWindow.getScrollView().setScrollEnabled(false);
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (vmWindow.isServerGestureEnabled() && vmWindow.isCapturePointerEnabled()) {
            return;
        }

        vmWindow.getScrollView().setScrollEnabled(true);
    }
}

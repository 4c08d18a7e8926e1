/*
 * Routes a rocker view's touch stream to two listeners by pointer id. Each down is tested against
 * the rocker's bounds. The first pointer inside claims the rocker slot; otherwise the pointer
 * claims the outside slot if that slot is free. Moves are forwarded for each claimed pointer still
 * present in the event, and an up or cancel frees the matching slot. The two claimed ids live in
 * the one instance that getInstance creates on first use, so every caller of getInstance shares
 * the same two slots.
 */
package com.huawei.ahdp.virtualkeyboard.game.keyview;

import android.view.MotionEvent;
import android.view.View;

import com.huawei.ahdp.virtualkeyboard.OnMultiEventListener;

/**
 * Splits a rocker's touches: the pointer that went down inside the rocker moves it, and one other
 * pointer is handed to the outside listener. Both are identified by pointer id.
 */
public class RockerViewTouchDispatcher {
    private static RockerViewTouchDispatcher instance;

    /**
     * -1 means the slot holds no pointer. MotionEvent pointer ids are never negative, so -1 cannot
     * match a real pointer.
     */
    private int rockerPointerId = -1;
    private int outsidePointerId = -1;

    public static RockerViewTouchDispatcher getInstance() {
        if (instance == null) {
            instance = new RockerViewTouchDispatcher();
        }
        return instance;
    }

    public boolean dispatchTouchEvent(View rocker, MotionEvent event, OnMultiEventListener self,
                                      OnMultiEventListener outside) {
        int actionIndex = event.getActionIndex();
        int pointerId = event.getPointerId(actionIndex);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                float x = event.getX(actionIndex);
                float y = event.getY(actionIndex);
                // The test treats the event's coordinates as local to the rocker. For a 200 x 200
                // rocker, x = 199 is inside and x = 200 is outside.
                boolean inside = x >= 0 && y >= 0 && x < rocker.getWidth() && y < rocker.getHeight();
                if (inside && rockerPointerId == -1) {
                    rockerPointerId = pointerId;
                    self.doDownEvent(event, pointerId, rocker);
                } else if (outsidePointerId == -1) {
                    outsidePointerId = pointerId;
                    outside.doDownEvent(event, pointerId, null);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // findPointerIndex returns -1 when the claimed pointer is not in this event, and
                // the move is then skipped for that slot.
                if (rockerPointerId != -1 && event.findPointerIndex(rockerPointerId) != -1) {
                    self.doMoveEvent(event, rockerPointerId, rocker);
                }
                if (outsidePointerId != -1 && event.findPointerIndex(outsidePointerId) != -1) {
                    outside.doMoveEvent(event, outsidePointerId, null);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean cancel = event.getActionMasked() == MotionEvent.ACTION_CANCEL;
                // && binds tighter than ||, so a cancel frees each claimed slot whatever its
                // action pointer is. The rocker listener is told before the outside listener.
                if (pointerId == rockerPointerId || cancel && rockerPointerId != -1) {
                    self.doUpCancelEvent(event, rockerPointerId, rocker);
                    rockerPointerId = -1;
                }
                if (pointerId == outsidePointerId || cancel && outsidePointerId != -1) {
                    outside.doUpCancelEvent(event, outsidePointerId, null);
                    outsidePointerId = -1;
                }
                break;
            default:
                break;
        }
        // Returns true for every event, including those of pointers that were ignored.
        return true;
    }
}

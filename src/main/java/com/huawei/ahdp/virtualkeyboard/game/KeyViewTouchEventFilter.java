/*
 * Picks out at most one touch pointer that went down outside every key view and reports its id for
 * that pointer's later events, so the caller can treat it apart from touches on keys. The tracked
 * id lives in one shared instance between calls. A down or pointer-down outside all keys starts
 * tracking; a move reports the id while the pointer is still in the event; up, pointer-up or
 * cancel ends tracking.
 */
package com.huawei.ahdp.virtualkeyboard.game;

import android.view.MotionEvent;
import android.widget.TextView;

import com.huawei.ahdp.control.DisplayUtil;

import java.util.Map;

/**
 * 触屏事件过滤器
 */
public class KeyViewTouchEventFilter {
    private int activePointerId;
    private static KeyViewTouchEventFilter instance;

    public KeyViewTouchEventFilter() {
        // -1 means no pointer is tracked.
        this.activePointerId = -1;
    }

    public static KeyViewTouchEventFilter getInstance() {
        if (instance == null) {
            instance = new KeyViewTouchEventFilter();
        }
        return instance;
    }

    public int filterPointer(Map<Integer, TextView> map, MotionEvent motionEvent) {
        int actionIndex = motionEvent.getActionIndex();
        int pointerId = motionEvent.getPointerId(actionIndex);
        // Masked action values: 0 down, 1 up, 2 move, 3 cancel, 5 pointer down, 6 pointer up; any
        // other action returns -1.
        switch (motionEvent.getAction() & 255) {
            default: {
                return -1;
            }
            case 3: {
                // Returns the id that was tracked, or -1 if there was none.
                int cancelledId = this.activePointerId;
                this.activePointerId = -1;
                return cancelledId;
            }
            case 6: 
            case 1: {
                if (pointerId != this.activePointerId) return -1;
                this.activePointerId = -1;
                return pointerId;
            }
            case 2: {
                int movePointerId = -1;
                int index = 0;
                while (index < motionEvent.getPointerCount()) {
                    int id = motionEvent.getPointerId(index);
                    if (id == this.activePointerId) {
                        movePointerId = id;
                    }
                    ++index;
                }
                return movePointerId;
            }
            // Down and pointer-down leave the switch and run the hit test below.
            case 0: 
            case 5: 
        }
        int rawX = (int)motionEvent.getRawX(actionIndex);
        int rawY = (int)motionEvent.getRawY(actionIndex);
        // 按下位置落在任一按键上时不接管该触点
        boolean insideKey = false;
        for (TextView view : map.values()) {
            if (DisplayUtil.isPointInsideView(view, rawX, rawY)) {
                insideKey = true;
            }
        }
        if (insideKey) return -1;
        // A new down outside the keys replaces any pointer tracked before it.
        this.activePointerId = pointerId;
        return pointerId;
    }
}

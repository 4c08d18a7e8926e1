package com.huawei.ahdp.session;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.widget.FrameLayout;

/**
 * Session content frame. Over the remote desktop the system mouse pointer is hidden, because the
 * session draws its own cursor; flag 4 (the floating menu or control center is hovered) shows it.
 */
public class SrFrameLayout extends FrameLayout {
    private int flags;
    private int pointerState;

    public SrFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addFlag(int flag) {
        flags |= flag;
    }

    public void clearFlag(int flag) {
        flags &= ~flag;
    }

    public void clearPointerState(int state) {
        pointerState &= ~state;
    }

    @Override
    public PointerIcon onResolvePointerIcon(MotionEvent event, int pointerIndex) {
        if ((flags & 4) != 0) {
            return super.onResolvePointerIcon(event, pointerIndex);
        }
        return PointerIcon.getSystemIcon(getContext(), PointerIcon.TYPE_NULL);
    }
}

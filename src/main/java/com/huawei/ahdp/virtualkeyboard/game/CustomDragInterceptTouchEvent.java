package com.huawei.ahdp.virtualkeyboard.game;

import android.view.MotionEvent;

/**
 * A key view of the drag layout that handles a tap itself, for example by clicking one of its own
 * buttons. Returns false to be clicked as a whole instead.
 */
public interface CustomDragInterceptTouchEvent {
    boolean handleTouchEvent(MotionEvent motionEvent);
}

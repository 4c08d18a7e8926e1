/*
 * Receives touch events split by phase (down, move, and up or cancel), each with a pointer index
 * and an optional view.
 */
package com.huawei.ahdp.virtualkeyboard;

import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

public interface OnMultiEventListener {
    void doDownEvent(MotionEvent event, int index, @Nullable View view);

    void doMoveEvent(MotionEvent event, int index, @Nullable View view);

    void doUpCancelEvent(MotionEvent event, int index, @Nullable View view);
}

/*
 * A draggable aim line, horizontal when orientation is 0 and vertical otherwise, with an edit row
 * of add, reduce and remove buttons whose clicks go to an AimLineEditCallback. The drag layout
 * takes the touches, so handleTouchEvent lets a tap passed on from CustomDragViewHelper reach a
 * button. It does this by testing the tap's raw screen position against each child of the edit
 * row. setEditVisible shows or hides the row and mirrors that in the line's pressed state.
 */
package com.huawei.ahdp.virtualkeyboard.game.keyview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.huawei.ahdp.plugins.R;
import com.huawei.ahdp.virtualkeyboard.game.CustomDragInterceptTouchEvent;

/**
 * 瞄准线条
 */
public class AimLine
extends FrameLayout
implements View.OnClickListener,
CustomDragInterceptTouchEvent {
    private AimLineEditCallback editCallback;
    private LinearLayout editLayout;
    private View line;
    private int orientation;

    public AimLine(@NonNull Context context, int orientation) {
        super(context);
        this.orientation = orientation;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService("layout_inflater");
        if (this.orientation == 0) {
            inflater.inflate(R.layout.hw_virtual_keyboard_hline, this);
        } else {
            inflater.inflate(R.layout.hw_virtual_keyboard_vline, this);
        }
        this.line = this.findViewById(R.id.hw_virtual_line);
        this.editLayout = (LinearLayout)this.findViewById(R.id.hw_virtual_line_edit);
        this.findViewById(R.id.hw_virtual_line_add).setOnClickListener(this);
        this.findViewById(R.id.hw_virtual_line_reduce).setOnClickListener(this);
        this.findViewById(R.id.hw_virtual_line_remove).setOnClickListener(this);
    }

    @Override
    public boolean handleTouchEvent(MotionEvent motionEvent) {
        // Children are tested from last to first, so where two overlap, the one drawn on top wins.
        int index = this.editLayout.getChildCount();
        int rawX = (int)motionEvent.getRawX();
        int rawY = (int)motionEvent.getRawY();
        int[] location = new int[2];
        --index;
        while (index >= 0) {
            View view = this.editLayout.getChildAt(index);
            view.getLocationOnScreen(location);
            // Bounds are half-open: a child at screen x 100 with width 40 covers raw x 100 to 139.
            if (rawX >= location[0] && rawX < view.getWidth() + location[0] && rawY >= location[1] && rawY < location[1] + view.getHeight()) {
                // The first hit is clicked and reported as handled, so the drag layout does not
                // also call performClick on this view.
                view.performClick();
                return true;
            }
            --index;
        }
        return false;
    }

    public boolean isEditVisible() {
        // 0 is View.VISIBLE, so both GONE and INVISIBLE count as hidden.
        if (this.editLayout.getVisibility() != 0) return false;
        return true;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Each button forwards to the callback if one is set; without a callback its click does
        // nothing.
        if (id == R.id.hw_virtual_line_add) {
            AimLineEditCallback aimLineEditCallback = this.editCallback;
            if (aimLineEditCallback == null) return;
            aimLineEditCallback.onAdd();
            return;
        } else if (id == R.id.hw_virtual_line_reduce) {
            AimLineEditCallback aimLineEditCallback = this.editCallback;
            if (aimLineEditCallback == null) return;
            aimLineEditCallback.onReduce();
            return;
        } else if (id == R.id.hw_virtual_line_remove) {
            AimLineEditCallback aimLineEditCallback = this.editCallback;
            if (aimLineEditCallback == null) return;
            aimLineEditCallback.onRemove();
            return;
        }
        // Any other view id falls through and opens the edit row.
        this.setEditVisible(true);
    }

    public void setEditCallback(AimLineEditCallback aimLineEditCallback) {
        this.editCallback = aimLineEditCallback;
    }

    public void setEditVisible(boolean visible) {
        // 0 is View.VISIBLE and 8 is View.GONE, so a hidden row takes no layout space.
        int visibility = visible ? 0 : 8;
        this.editLayout.setVisibility(visibility);
        // The line shows its pressed state exactly while the edit row is shown.
        this.line.setPressed(visible);
    }

    public static interface AimLineEditCallback {
        public void onAdd();

        public void onReduce();

        public void onRemove();
    }

}

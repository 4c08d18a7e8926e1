/*
 * Touch-screen listener that tracks the active pointer and whether a touch is under way, without
 * consuming any event. Stylus input hides the cursor, fixes cursorSpeed at 1.3 and leaves
 * touch-pad mode; other tools show the cursor and reload settings. Only events whose source holds
 * all bits of 4098 go on. DOWN records the first pointer's id. Later UP, MOVE or CANCEL events set
 * touchInProgress only while that pointer is still present and neither touch-pad mode nor server
 * gestures are on.
 */
package com.huawei.ahdp.session;

import android.view.MotionEvent;
import android.view.View;

class VmActivity$28 implements View.OnTouchListener {
    final VmActivity activity;

    VmActivity$28(VmActivity activity) {
        this.activity = activity;
    }

    public boolean onTouch(View v, MotionEvent event) {
        // Tool type 2 is MotionEvent.TOOL_TYPE_STYLUS.
        if (event.getToolType(0) == 2) {
            this.activity.touchPad.setCursorVisible(false);
            this.activity.cursorSpeed = 1.3f;
            if (this.activity.touchPadMode) {
                this.activity.toggleTouchPadMode();
            }
        } else {
            this.activity.touchPad.setCursorVisible(true);
            this.activity.loadSettings();
        }
        if ((event.getSource() & 4098) != 4098) {
            return false;
        }
        int event_action = event.getActionMasked();
        int pointerIndex;
        switch (event_action) {
            case 1:
            case 2:
            case 3:
                // findPointerIndex gives -1 once the pointer recorded at DOWN is no longer in the
                // event, which skips the update.
                pointerIndex = event.findPointerIndex(this.activity.activePointerId);
                if (pointerIndex != -1 && !this.activity.touchPadMode && !this.activity.serverGesture) {
                    event.getX(pointerIndex);
                    this.activity.scrollView.getScrollX();
                    event.getY(pointerIndex);
                    this.activity.scrollView.getScrollY();
                    this.activity.touchInProgress = true;
                }
                break;
            case 0:
                this.activity.activePointerId = event.getPointerId(0);
                if (!this.activity.touchPadMode && !this.activity.serverGesture) {
                    event.getX();
                    this.activity.scrollView.getScrollX();
                    event.getY();
                    this.activity.scrollView.getScrollY();
                    this.activity.touchInProgress = true;
                    break;
                }
        }
        return false;
    }
}

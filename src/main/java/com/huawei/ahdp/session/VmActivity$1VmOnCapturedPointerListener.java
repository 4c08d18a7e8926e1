/*
 * Turns captured-pointer mouse events into remote-session input and into local dragging of the
 * float button. Each event first passes a tool check and a source check. MOVE samples move the
 * shared touch-pad cursor, and scroll events become wheel events. Button changes are compared with
 * the activity's stored button state to tell a press from a release. In PC mode, a primary press
 * over the float button starts a local drag, which later MOVE events follow; the release ends it
 * as a tap or as a relayout. All of this state lives in fields of the activity, which its other
 * handlers share.
 */
package com.huawei.ahdp.session;

import android.view.MotionEvent;
import android.view.View;

import com.huawei.ahdp.utils.Log;

class VmActivity$1VmOnCapturedPointerListener implements View.OnCapturedPointerListener {
    final VmActivity activity;

    VmActivity$1VmOnCapturedPointerListener(VmActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns true for every event, including those dropped by the source check, so captured
     * events never fall through to another handler.
     */
    public boolean onCapturedPointer(View view, MotionEvent event) {
        // Tool type 3 is MotionEvent.TOOL_TYPE_MOUSE; a mouse shows the cursor and reloads
        // settings, as VmActivity$28 does for non-stylus touches.
        if (event.getToolType(0) == 3) {
            this.activity.touchPad.setCursorVisible(true);
            this.activity.loadSettings();
        }
        // Only events coming from a relative (captured) mouse are handled here
        if ((event.getSource() & 131076) != 131076) {
            return true;
        }
        this.activity.touchPad.setInputMode(2);
        this.activity.touchPad.clearFlag(4);
        this.activity.touchPad.clearFlag(8);
        int buttonState = event.getButtonState();
        // The cases are MotionEvent actions: 0 DOWN, 1 UP, 2 MOVE, 8 SCROLL, 11 BUTTON_PRESS, 12
        // BUTTON_RELEASE; anything else is only logged.
        switch (event.getAction()) {
            case 0:
            case 1:
                this.activity.updateGestureHelp(false);
                break;
            case 2:
                int historySize = event.getHistorySize();
                event.getPointerCount();
                // Batched history samples are applied oldest first, then the current sample, so no
                // movement in a batched MOVE is dropped. The speed factor is cursorSpeed minus
                // 0.5, e.g. 1.3 gives 0.8.
                for (int h = 0; h < historySize; h++) {
                    float historicalX = event.getHistoricalX(h);
                    this.activity.moveCursorBy(historicalX, event.getHistoricalY(h), (float) (((double) this.activity.cursorSpeed) - 0.5d));
                }
                this.activity.moveCursorBy(event.getX(), event.getY(), (float) (((double) this.activity.cursorSpeed) - 0.5d));
                // During a drag the button follows the cursor minus the grab offset taken at press
                // time, e.g. cursor (500, 400) with offset (20, 10) puts the button at (480, 390).
                if (this.activity.floatButtonDragging) {
                    this.activity.floatButton.moveTo(this.activity.touchPad.getCursorX() - this.activity.grabOffsetX,
                            this.activity.touchPad.getCursorY() - this.activity.grabOffsetY);
                }
                // Stays true until the next button event resets it, and the cursor position is
                // kept as the last touch point.
                this.activity.gestureScrolling = true;
                this.activity.lastTouchX = this.activity.touchPad.getCursorX();
                this.activity.lastTouchY = this.activity.touchPad.getCursorY();
                break;
            case 8:
                float x = event.getX();
                float y = event.getY();
                // Axis 9 is vertical scroll. Only its sign is used, so every event with a vertical
                // value sends exactly +120 or -120.
                if (event.getAxisValue(9) != 0.0f) {
                    this.activity.keyboardMapper.sendMouseEvent(8, 0, x, y, event.getAxisValue(9) > 0.0f ? 120 : -120);
                }
                break;
            case 11:
            case 12:
                // After mapping, a new state holding no bit the old one lacked means a button went
                // up. E.g. old 1, new 0: (1 & 0) == 0, so button 1 ^ 0 = 1 is released. Old 0, new
                // 1: (0 & 1) != 1, so button 1 is pressed.
                buttonState = this.activity.mapButtonState(buttonState);
                if ((this.activity.buttonState & buttonState) == buttonState) {
                    // The release goes to the session unless a PC-mode float-button drag is active
                    // and the cursor is still over the button.
                    if (!VmActivity.inPcMode(this.activity) || !this.activity.floatButtonDragging || !VmActivity.isPointInFloatButton(this.activity, this.activity.touchPad.getCursorX(), this.activity.touchPad.getCursorY())) {
                        this.activity.keyboardMapper.sendMouseButtonEvent(1, this.activity.buttonState ^ buttonState, this.activity.touchPad.getCursorX(), this.activity.touchPad.getCursorY(), 0);
                    } else if (Math.pow((double) (this.activity.dragStartX - ((int) this.activity.floatButton.getX())), 2.0d) + Math.pow((double) (this.activity.dragStartY - ((int) this.activity.floatButton.getY())), 2.0d) < 100.0d) {
                        // Released close to where the drag started: treat as a tap on the float button
                        if (!this.activity.floatMenu.isExpanded()) {
                            this.activity.floatMenu.setExpanded(true);
                        }
                    } else {
                        // A longer move ends the drag by laying out the floating buttons around
                        // the button's new position.
                        this.activity.layoutFloatingButtons((int) this.activity.floatButton.getX(), (int) this.activity.floatButton.getY());
                    }
                    // Cleared after every release, whichever branch ran.
                    this.activity.floatButtonDragging = false;
                } else {
                    // Only a press that leaves exactly state 1, made over the float button in PC
                    // mode, starts a drag; any other press goes to the session with the changed
                    // bits.
                    if (!VmActivity.inPcMode(this.activity) || !VmActivity.isPointInFloatButton(this.activity, this.activity.touchPad.getCursorX(), this.activity.touchPad.getCursorY()) || buttonState != 1) {
                        this.activity.keyboardMapper.sendMouseButtonEvent(0, this.activity.buttonState ^ buttonState, this.activity.touchPad.getCursorX(), this.activity.touchPad.getCursorY(), 0);
                    } else {
                        this.activity.floatButtonDragging = true;
                        // The start position feeds the tap test on release, and the grab offset
                        // keeps the button from jumping under the cursor while it is dragged.
                        this.activity.dragStartX = (int) this.activity.floatButton.getX();
                        this.activity.dragStartY = (int) this.activity.floatButton.getY();
                        this.activity.grabOffsetX = (int) (this.activity.touchPad.getCursorX() - this.activity.floatButton.getX());
                        this.activity.grabOffsetY = (int) (this.activity.touchPad.getCursorY() - this.activity.floatButton.getY());
                    }
                }
                // The mapped state is stored so the next button event is compared against it.
                this.activity.buttonState = buttonState;
                this.activity.gestureScrolling = false;
                break;
            default:
                Log.v("VmAct", "captured mouse unsolved ACTION: " + event.getAction());
                break;
        }
        return true;
    }
}

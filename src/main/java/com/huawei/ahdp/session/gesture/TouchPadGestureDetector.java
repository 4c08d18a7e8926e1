/*
 * Turns touch streams from two sources into move and end callbacks. mTwoFingerActive gates whether
 * moves are forwarded, onMove for the surface view and onRockerMove for the rocker. mScrolled
 * makes onEnd fire once, and only after at least one move. An ACTION_DOWN from either source
 * enables moves. A pointer-down from the surface view sets the gate to the captured argument. For
 * the surface view only ACTION_UP ends the gesture. For the rocker, pointer-up and cancel also end
 * it.
 */
package com.huawei.ahdp.session.gesture;

import android.view.MotionEvent;

public class TouchPadGestureDetector {

    private OnTouchPadGestureListener mListener = null;
    private boolean mTwoFingerActive = false;
    private boolean mScrolled = false;

    public interface OnTouchPadGestureListener {
        boolean onMove(MotionEvent motionEvent);

        boolean onEnd(MotionEvent motionEvent);

        boolean onRockerMove(MotionEvent motionEvent, int keyIndex);
    }

    public enum TouchEventSource {
        HDP_SURFACE_VIEW,
        ROCKER_VIEW
    }

    public TouchPadGestureDetector(OnTouchPadGestureListener listener) {
        mListener = listener;
    }

    public boolean handleTouchEvent(MotionEvent event, TouchEventSource eventSource, boolean captured, int keyIndex) {
        boolean handled = false;
        // 0xFF is the action mask, which strips the pointer index bits.
        int action = (event.getAction()) & 0x000000FF;

        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (eventSource == TouchEventSource.HDP_SURFACE_VIEW) {
                    // For the surface view, a second finger keeps moves flowing only while the
                    // pointer is captured.
                    mTwoFingerActive = captured;
                } else {
                    mTwoFingerActive = true;
                    handled = true;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                mTwoFingerActive = true;
                handled = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTwoFingerActive) {
                    if (eventSource == TouchEventSource.HDP_SURFACE_VIEW) {
                        handled = mListener.onMove(event);
                    } else if (eventSource == TouchEventSource.ROCKER_VIEW) {
                        handled = mListener.onRockerMove(event, keyIndex);
                    }
                    mScrolled = true;
                    // The listener's return value is overwritten, so every forwarded move reports
                    // true.
                    handled = true;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                if (eventSource == TouchEventSource.HDP_SURFACE_VIEW) {
                    break;
                }
                // fall through
            case MotionEvent.ACTION_UP:
                if (mTwoFingerActive) {
                    mTwoFingerActive = false;
                }

                if (mScrolled) {
                    handled = mListener.onEnd(event);
                    mScrolled = false;
                }
                // Ends report true whatever onEnd returned.
                handled = true;
                break;
            default:
                // Other actions, such as hover, are not consumed.
                handled = false;
                break;
        }
        return handled;
    }

    public void setListener(OnTouchPadGestureListener listener) {
        this.mListener = listener;
    }
}

/*
 * Tracks a three-finger touch through its pointer events. The landing of the third finger records
 * the start time and the finger centroid, and later moves compare the current centroid with that
 * start. Lifting one of the three fingers decides whether the touch was a tap. A swipe is reported
 * at most once per tracked touch, as soon as the centroid has travelled the swipe distance along
 * either axis. The return value tells the caller whether the gesture consumed the event.
 */
package com.huawei.ahdp.session.gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Recognises three-finger gestures: a short tap of three fingers, or a swipe of all three, which
 * is reported once per gesture with its direction (1 up, 2 down, 3 left, 4 right).
 */
public class TripleGestureDetector {

    /**
     * Milliseconds, compared against the difference of two event times.
     */
    private static final long TAP_TIMEOUT = 300;

    /**
     * This value is multiplied by dpi below, so it is in inches: 0.3937 in is 10 mm.
     */
    private static final float SWIPE_MM = 0.3937008f;

    public interface OnTripleGestureListener {
        boolean onTripleTap(MotionEvent e);

        void onTripleGesture(int type);
    }

    private final OnTripleGestureListener mListener;

    private final float mSwipeDistance;

    private final int mTouchSlop;

    private boolean mTracking;

    private boolean mMoved;

    private boolean mSwiped;

    private long mDownTime;

    private float mStartX;

    private float mStartY;

    public TripleGestureDetector(OnTripleGestureListener listener, Context context) {
        mListener = listener;
        // Converts inches to pixels: at 480 dpi the swipe distance is 0.3937 * 480 ≈ 189 px.
        mSwipeDistance = SWIPE_MM * context.getResources().getDisplayMetrics().densityDpi;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTracking = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Tracking starts when the third finger lands; a fourth one ends it.
                mTracking = event.getPointerCount() == 3;
                mMoved = false;
                mSwiped = false;
                mDownTime = event.getEventTime();
                mStartX = averageX(event);
                mStartY = averageY(event);
                return mTracking;
            case MotionEvent.ACTION_MOVE:
                // After a swipe, or with any count other than three fingers, moves are ignored but
                // are still reported as consumed while tracking.
                if (!mTracking || mSwiped || event.getPointerCount() != 3) {
                    return mTracking;
                }
                float dx = averageX(event) - mStartX;
                float dy = averageY(event) - mStartY;
                // Passing the slop only rules out a tap; it does not stop a later swipe from being
                // detected.
                if (Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop) {
                    mMoved = true;
                }
                if (Math.abs(dx) >= mSwipeDistance || Math.abs(dy) >= mSwipeDistance) {
                    mSwiped = true;
                    // Vertical movement wins ties, and screen y grows downward; e.g. dx = -50, dy
                    // = -200 reports 1 (up).
                    if (Math.abs(dy) >= Math.abs(dx)) {
                        mListener.onTripleGesture(dy < 0 ? 1 : 2);
                    } else {
                        mListener.onTripleGesture(dx < 0 ? 3 : 4);
                    }
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // The pointer count of ACTION_POINTER_UP still includes the lifting finger, so 3
                // means one of exactly three fingers is leaving.
                if (mTracking && event.getPointerCount() == 3) {
                    mTracking = false;
                    // E.g. fingers down at 1000 ms and one lifted at 1250 ms without movement is a
                    // tap; lifted at 1300 ms, it is not.
                    if (!mMoved && event.getEventTime() - mDownTime < TAP_TIMEOUT) {
                        return mListener.onTripleTap(event);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mTracking = false;
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * The centroid covers every pointer in the event, including the one just landing or lifting.
     */
    private static float averageX(MotionEvent event) {
        float sum = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            sum += event.getX(i);
        }
        return sum / event.getPointerCount();
    }

    private static float averageY(MotionEvent event) {
        float sum = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            sum += event.getY(i);
        }
        return sum / event.getPointerCount();
    }
}

/*
 * Recognizes two-finger gestures from a raw MotionEvent stream. A second finger that lands within
 * 500 ms of the first, with no third finger, starts a two-finger phase. Moves in that phase are
 * classified as a pinch, which is fed to the ScaleGestureDetector, or as a scroll, which goes to
 * onPinchScroll. A lift before the long-press timer expires counts as a two-finger tap.
 * setScaleDetector must be called before a pinch can be recognized, because the first pinch step
 * calls it without a null check.
 */
package com.huawei.ahdp.session.gesture;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class DoubleGestureDetector {

    private static final long LONG_PRESS_TIMEOUT = 1000;
    private static final long SECOND_PINCH_TIMEOUT = 500;
    private static final int MOTION_SMALL_MOVE_THRESHOLD = 10;
    private static final int MULTI_TOUCH_TIMEOUT = 500;

    private static final int STATE_NONE = 0;
    private static final int STATE_PINCH = 1;
    private static final int STATE_SCROLL = 2;

    private static final int MESSAGE_LONG_PRESS = 1;

    /**
     * Multiplied by the display's dots per inch, so the slop grows with pixel density. At 400 dpi
     * on both axes each component is about 78.7 px, and the squared sum is about 12400.
     */
    private static final float SLOP_MM = 0.19685039f;

    public interface OnDoubleGestureListener {
        boolean onTapEvent(MotionEvent e);

        boolean onTouchDrag(MotionEvent e);

        boolean onMoveEvent(MotionEvent e);

        boolean onPinchScroll(MotionEvent firstUp, MotionEvent secondDown);

        boolean onDoubleTapUp(MotionEvent e);
    }

    private ScaleGestureDetector mScaleDetector;
    private final OnDoubleGestureListener mListener;

    /**
     * The handler never handles messages. A pending MESSAGE_LONG_PRESS only marks that
     * LONG_PRESS_TIMEOUT has not yet elapsed since the second finger went down.
     */
    private GestureHandler mHandler;

    private MotionEvent mPrevUpEvent;
    private MotionEvent mDownEvent;
    private MotionEvent mPinchDownEvent;
    private MotionEvent mLastEvent;

    private int mState;
    private boolean mDragging;
    private boolean mSecondPointerDown;
    private int mSmallMoveCount;
    private int mPinchCount;

    private long mLastTapTime;

    private int mSlopSquared;

    public DoubleGestureDetector(Context context, Handler handler, OnDoubleGestureListener listener) {
        mLastTapTime = 0;
        mListener = listener;
        mHandler = new GestureHandler();

        float xSlopPx = context.getResources().getDisplayMetrics().xdpi * SLOP_MM;
        float ySlopPx = context.getResources().getDisplayMetrics().ydpi * SLOP_MM;
        mSlopSquared = (int) (xSlopPx * xSlopPx + ySlopPx * ySlopPx);
    }

    private void reset() {
        mHandler.removeMessages(MESSAGE_LONG_PRESS);
        mState = STATE_NONE;
        // Setting mDragging to true blocks every two-finger branch until the next ACTION_DOWN
        // clears it, so the rest of the gesture is ignored.
        mDragging = true;
        mSecondPointerDown = false;
    }

    public boolean onTouchEvent(MotionEvent e) {
        boolean handled = false;
        int action = e.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (null != mDownEvent) {
                    mDownEvent.recycle();
                }
                mState = STATE_NONE;
                mDownEvent = MotionEvent.obtain(e);
                mDragging = false;
                mSecondPointerDown = false;
                mSmallMoveCount = 0;
                mPinchCount = 0;
                handled = true;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (e.getPointerCount() > 2 ||
                        ((e.getEventTime() - mDownEvent.getEventTime()) > SECOND_PINCH_TIMEOUT)) {
                    reset();
                } else if (!mDragging) {
                    mSecondPointerDown = true;
                    if (null != mPinchDownEvent) {
                        mPinchDownEvent.recycle();
                    }
                    mPinchDownEvent = MotionEvent.obtain(e);
                    mState = STATE_NONE;
                    // Arms the tap window: if all fingers lift while this message is still
                    // pending, ACTION_UP reports a tap.
                    mHandler.sendEmptyMessageDelayed(MESSAGE_LONG_PRESS, LONG_PRESS_TIMEOUT);
                    handled |= mListener.onTouchDrag(e);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && mSecondPointerDown && e.getPointerCount() == 2) {
                    if (mState == STATE_NONE) {
                        MotionEvent down = mPinchDownEvent;
                        // Compares the change in finger spacing on each axis against the spacing
                        // at the second finger's down. For example, x spacing 200 growing to 320
                        // with no y change gives 14400, which exceeds a slop of 12400 and counts
                        // toward a pinch.
                        int prevXDist = Math.abs((int) down.getX(0)
                                - (int) down.getX(1));
                        int currXDist = Math.abs((int) e.getX(0)
                                - (int) e.getX(1));
                        int xDiff = currXDist - prevXDist;

                        int prevYDist = Math.abs((int) down.getY(0)
                                - (int) down.getY(1));
                        int currYDist = Math.abs((int) e.getY(0)
                                - (int) e.getY(1));
                        int yDiff = currYDist - prevYDist;

                        if ((xDiff * xDiff + yDiff * yDiff) > mSlopSquared) {
                            // Pinch and small-move counts grow independently, and whichever
                            // reaches 10 first fixes the state for the rest of the gesture.
                            mPinchCount++;
                            if (mPinchCount >= 10) {
                                boolean tmp = false;
                                // Replays the gesture start into the scale detector: the first
                                // finger's down, then the current positions labelled with the
                                // pointer-down action.
                                tmp |= mScaleDetector.onTouchEvent(mDownEvent);
                                MotionEvent e2 = MotionEvent.obtain(e);
                                e2.setAction(mPinchDownEvent.getAction());
                                tmp |= mScaleDetector.onTouchEvent(e2);
                                handled = tmp;

                                mState = STATE_PINCH;
                                // Leaves the outer switch, so the event that decided the pinch is
                                // not passed to the scale detector a second time below.
                                break;
                            }
                        } else {
                            mSmallMoveCount++;
                            if (mSmallMoveCount >= MOTION_SMALL_MOVE_THRESHOLD) {
                                mState = STATE_SCROLL;
                            }
                        }
                    }
                    switch (mState) {
                        case STATE_PINCH:
                            if (mScaleDetector != null) {
                                handled |= mScaleDetector.onTouchEvent(e);
                            }
                            break;
                        case STATE_SCROLL:
                            handled |= mListener.onPinchScroll(mDownEvent, e);
                            break;
                        case STATE_NONE:
                            // While the gesture is still undecided, moves are consumed without
                            // notifying anyone.
                            handled = true;
                            break;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (mPrevUpEvent != null) {
                    mPrevUpEvent.recycle();
                }
                // Keeps the first lift of the pair so that ACTION_UP can measure how long the
                // remaining finger stayed down.
                mPrevUpEvent = MotionEvent.obtain(e);
                break;
            case MotionEvent.ACTION_UP:
                // If the last finger lifts more than 500 ms after the other one, the gesture is
                // dropped with no tap or end callback.
                if (mPrevUpEvent != null && e.getEventTime() - mPrevUpEvent.getEventTime() > MULTI_TOUCH_TIMEOUT) {
                    mPrevUpEvent.recycle();
                    mPrevUpEvent = null;
                    reset();
                } else if (!mDragging && mSecondPointerDown) {
                    // True when the lift came less than LONG_PRESS_TIMEOUT after the second
                    // finger's down.
                    boolean longPressed = mHandler.hasMessages(MESSAGE_LONG_PRESS);
                    MotionEvent aloneUp = MotionEvent.obtain(e);
                    if (mState == STATE_NONE && longPressed) {
                        handled = mListener.onTapEvent(mPinchDownEvent);
                        long tapDiffTime = System.currentTimeMillis() - mLastTapTime;
                        // Uses wall-clock time. Taps at 10000 and 10250 give 250, which is below
                        // 300, so this is a double tap. The stamp then resets to 0, so a third tap
                        // starts a new pair.
                        boolean isDoubleTap = tapDiffTime < 300;

                        if (isDoubleTap) {
                            mLastTapTime = 0;
                            mListener.onDoubleTapUp(e);
                        } else {
                            mLastTapTime = System.currentTimeMillis();
                        }
                    } else if (mState == STATE_PINCH) {
                        handled |= mScaleDetector.onTouchEvent(e);
                    }
                    if (mLastEvent != null) {
                        mLastEvent.recycle();
                    }
                    mLastEvent = aloneUp;
                    // Every completed two-finger gesture ends with onMoveEvent, whatever state it
                    // reached.
                    handled |= mListener.onMoveEvent(e);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                reset();
                break;
        }
        // Move events are always reported as consumed.
        if (action == MotionEvent.ACTION_MOVE) {
            return true;
        }
        return handled;
    }

    public void setScaleDetector(ScaleGestureDetector scaleDetector) {
        mScaleDetector = scaleDetector;
    }

    private class GestureHandler extends Handler {
        GestureHandler() {
            super();
        }
    }
}

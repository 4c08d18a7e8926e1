/*
 * Detects single-finger press, long press, tap, double tap and scroll, with shorter timings than
 * the platform detector. ACTION_DOWN schedules three messages on this detector's own handler.
 * Message 1 shows the press 100 ms after the down, LONG_PRESS fires at 200 ms, and TAP confirms a
 * single tap 200 ms later unless another down arrives first. Moves beyond the touch slop cancel
 * all three. ACTION_UP chooses between the double-tap, long-press-up and single-tap-up callbacks.
 * The listener passed in must also implement OnDoubleTapListener, because the constructor casts
 * it.
 */
package com.huawei.ahdp.session.gesture;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.huawei.ahdp.utils.Log;

public class SingleGestureDetector {

  private static final int LONG_PRESS = 2;
  private static final int TAP = 3;
  private int mTouchSlopSquare;
  private int mDoubleTapTouchSlopSquare;
  /**
   * Squared pixel distances, compared with squared deltas so that no square root is needed.
   */
  private int mDoubleTapSlopSquare;

  /**
   * Added to the 100 ms show-press delay, so a long press fires 200 ms after the down.
   */
  private int mLongPressDelay = 100;

  private boolean mStillDown;
  private float mLastMotionY;
  private float mLastMotionX;
  private boolean mInLongPress;
  private boolean mAlwaysInTapRegion;
  private boolean mStillInTapRegion;
  private boolean mMultiTouchEnabled;
  private boolean mLongpressEnabled;
  private boolean mDoubleTapping;
  private MotionEvent mCurrentDownEvent;
  private MotionEvent mPreviousUpEvent;

  private final Handler mHandler;

  private final OnGestureListener mListener;
  private OnDoubleTapListener mDoubleTapListener;

  private class GestureHandler extends Handler {
    GestureHandler() {
      super();
    }

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 1:
          mListener.onShowPress(mCurrentDownEvent);
          break;
        case 2:
          dispatchLongPress(SingleGestureDetector.this);
          break;
        case 3:
          // A tap is confirmed only if the finger is up when the timer fires.
          if (mDoubleTapListener != null && !mStillDown) {
            mDoubleTapListener.onSingleTapConfirmed(mCurrentDownEvent);
          }
          break;
        default:
          Log.e("SingleGestureDetector", "Runtime exception: Unknown message " + msg);
      }
    }
  }

  public SingleGestureDetector(Context context, OnGestureListener listener, Handler handler, boolean multiTouchEnabled) {
    mHandler = new GestureHandler();
    mListener = listener;
    // The cast runs before the null check, and a null listener casts without error.
    setOnDoubleTapListener((OnDoubleTapListener) listener);

    if (null == mListener) {
      Log.e("SingleGestureDetector", "Null pointer exception: OnGestureListener must not be null");
      // An early return leaves the slops at zero and long press disabled.
      return;
    }

    mLongpressEnabled = true;
    mMultiTouchEnabled = multiTouchEnabled;

    int touchSlop;
    int doubleTapSlop;
    int doubleTapTouchSlop;
    if (null == context) {
      touchSlop = ViewConfiguration.getTouchSlop();
      // Without a context, the unscaled touch slop is used, the double-tap touch slop is that
      // value plus 2, and the double-tap slop is 100 px.
      doubleTapTouchSlop = touchSlop + 2;
      doubleTapSlop = 100;
    }
    else {
      float density = context.getResources().getDisplayMetrics().density;
      ViewConfiguration configuration = ViewConfiguration.get(context);
      touchSlop = configuration.getScaledTouchSlop();
      // 18 dp rounded to pixels; at density 2.0 this gives 36 px, squared 1296.
      doubleTapTouchSlop = (int) (18 * density + 0.5f);
      doubleTapSlop = configuration.getScaledDoubleTapSlop();
    }
    mTouchSlopSquare = touchSlop * touchSlop;
    mDoubleTapTouchSlopSquare = doubleTapTouchSlop * doubleTapTouchSlop;
    mDoubleTapSlopSquare = doubleTapSlop * doubleTapSlop;
  }

  static void dispatchLongPress(SingleGestureDetector detector) {
    // Removing TAP keeps a long press from also being confirmed as a single tap. mInLongPress
    // routes the coming up to onLongPressUp.
    detector.mHandler.removeMessages(TAP);
    detector.mInLongPress = true;
    detector.mListener.onLongPress(detector.mCurrentDownEvent);
  }

  private void cancel() {
    mHandler.removeMessages(1);
    mHandler.removeMessages(LONG_PRESS);
    mHandler.removeMessages(TAP);
    // mStillInTapRegion and mCurrentDownEvent are left untouched, so they still hold values from
    // the cancelled gesture.
    mAlwaysInTapRegion = false;
    mDoubleTapping = false;
    mStillDown = false;
    if (mInLongPress) {
      mInLongPress = false;
    }
  }

  public boolean onTouchEvent(MotionEvent ev) {
    boolean handled = false;
    int action = ev.getAction();
    float y = ev.getY();
    float x = ev.getX();
    // Serves both as the delay before a single tap is confirmed and as the longest allowed gap
    // between the previous up and a double tap's second down.
    int tapTimeOut = 200;
    switch (action & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_POINTER_DOWN:
        if (mMultiTouchEnabled) {
          // With multi-touch enabled, a second finger cancels the pending tap, show press and long
          // press.
          cancel();
        }
        break;
      case MotionEvent.ACTION_POINTER_UP:
        if (mMultiTouchEnabled && ev.getPointerCount() == 2) {
          int index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
          // Picks the finger that stays down (lifting pointer 0 gives index 1) so that the next
          // single-finger move measures scroll from it and does not jump.
          if (0 != index) {
            index = 0;
          }
          else {
            index = 1;
          }
          mLastMotionX = ev.getX(index);
          mLastMotionY = ev.getY(index);
        }
        break;
      case MotionEvent.ACTION_DOWN:
        if ((null != mDoubleTapListener)) {
          boolean hadTapMessage = mHandler.hasMessages(TAP);
          if (hadTapMessage)
            mHandler.removeMessages(TAP);
          // Runs before mCurrentDownEvent and mStillInTapRegion are replaced below, so it compares
          // the previous gesture with this down.
          if (null != mCurrentDownEvent && null != mPreviousUpEvent && hadTapMessage) {
            boolean isDoubleTap = false;
            if (mStillInTapRegion
                && (ev.getEventTime() - mPreviousUpEvent.getEventTime() <= tapTimeOut)) {
              int deltaX = (int) mCurrentDownEvent.getX() - (int) ev.getX();
              int deltaY = (int) mCurrentDownEvent.getY() - (int) ev.getY();
              // With a double-tap slop of 100, downs 60 px apart in x and 70 px in y give 8500,
              // which is below 10000, so this is a double tap.
              isDoubleTap = (deltaX * deltaX + deltaY * deltaY < mDoubleTapSlopSquare);
            }
            if (isDoubleTap) {
              mDoubleTapping = true;
              handled |= mDoubleTapListener.onDoubleTap(mCurrentDownEvent);
              handled |= mDoubleTapListener.onDoubleTapEvent(ev);
            }
            else {
              // Not a double tap, so this down starts its own 200 ms confirmation timer.
              mHandler.sendEmptyMessageDelayed(TAP, tapTimeOut);
            }
          }
          else {
            mHandler.sendEmptyMessageDelayed(TAP, tapTimeOut);
          }
        }
        mLastMotionX = x;
        mLastMotionY = y;
        if (null != mCurrentDownEvent) {
          mCurrentDownEvent.recycle();
        }
        mCurrentDownEvent = MotionEvent.obtain(ev);
        mAlwaysInTapRegion = true;
        mStillInTapRegion = true;
        mStillDown = true;
        mInLongPress = false;
        if (mLongpressEnabled) {
          // The old long-press message is removed first so that only one is ever pending.
          mHandler.removeMessages(LONG_PRESS);
          mHandler.sendEmptyMessageAtTime(LONG_PRESS, mCurrentDownEvent.getDownTime()
              + 100 + mLongPressDelay);
        }
        mHandler.sendEmptyMessageAtTime(1, mCurrentDownEvent.getDownTime() + 100);

        handled |= mListener.onDown(ev);
        break;
      case MotionEvent.ACTION_MOVE:
        if (mMultiTouchEnabled && ev.getPointerCount() > 1) {
          break;
        }
        // Positive when the finger moves left or up since the last reported position.
        float scrollX = mLastMotionX - x;
        float scrollY = mLastMotionY - y;
        if (mDoubleTapping) {
          handled |= mDoubleTapListener.onDoubleTapEvent(ev);
        }
        else if (mAlwaysInTapRegion) {
          int deltaX = (int) (x - mCurrentDownEvent.getX());
          int deltaY = (int) (y - mCurrentDownEvent.getY());
          int distance = deltaX * deltaX + deltaY * deltaY;
          // Leaving the touch slop ends any chance of a tap, show press or long press in this
          // gesture.
          if (distance > mTouchSlopSquare) {
            mLastMotionX = x;
            mLastMotionY = y;
            mAlwaysInTapRegion = false;
            mHandler.removeMessages(TAP);
            mHandler.removeMessages(1);
            mHandler.removeMessages(LONG_PRESS);
          }
          // Only the wider double-tap touch slop decides whether this gesture can be the first
          // half of a double tap.
          if (distance > mDoubleTapTouchSlopSquare) {
            mStillInTapRegion = false;
          }
          // Inside the tap region, every move is reported, even one smaller than the slop.
          handled |= mListener.onScroll(mCurrentDownEvent, ev, scrollX, scrollY);
          mLastMotionX = x;
          mLastMotionY = y;
        }
        else if ((Math.abs(scrollX) >= 1.0f) || (Math.abs(scrollY) >= 1.0f)) {
          handled |= mListener.onScroll(mCurrentDownEvent, ev, scrollX, scrollY);
          mLastMotionX = x;
          mLastMotionY = y;
        }
        break;
      case MotionEvent.ACTION_UP:
        mStillDown = false;
        MotionEvent currentUpEvent = MotionEvent.obtain(ev);
        if (mDoubleTapping) {
          handled |= mDoubleTapListener.onDoubleTapEvent(ev);
        }
        else if (mInLongPress) {
          mHandler.removeMessages(TAP);
          mListener.onLongPressUp(ev);
          mInLongPress = false;
        }
        else if (mAlwaysInTapRegion) {
          // Receives the down event, not the up. The TAP message stays queued, so
          // onSingleTapConfirmed can still follow.
          handled |= mListener.onSingleTapUp(mCurrentDownEvent);
        }
        if (null != mPreviousUpEvent) {
          mPreviousUpEvent.recycle();
        }
        // Kept so the next ACTION_DOWN can measure the up-to-down gap for a double tap.
        mPreviousUpEvent = currentUpEvent;
        mDoubleTapping = false;
        mHandler.removeMessages(1);
        mHandler.removeMessages(LONG_PRESS);
        // onUp is called for every up, whichever branch ran above.
        handled |= mListener.onUp(ev);
        break;
      case MotionEvent.ACTION_CANCEL:
        cancel();
        break;
    }
    return handled;
  }

  public void setOnDoubleTapListener(OnDoubleTapListener onDoubleTapListener) {
    mDoubleTapListener = onDoubleTapListener;
  }

  public interface OnDoubleTapListener {
    boolean onDoubleTap(MotionEvent e);

    boolean onDoubleTapEvent(MotionEvent e);

    boolean onSingleTapConfirmed(MotionEvent e);
  }

  public interface OnGestureListener {

    boolean onDown(MotionEvent e);

    boolean onUp(MotionEvent e);

    void onShowPress(MotionEvent e);

    boolean onSingleTapUp(MotionEvent e);

    boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

    void onLongPress(MotionEvent e);

    void onLongPressUp(MotionEvent e);
  }

  /**
   * A no-op adapter for both listener interfaces. Because it implements OnDoubleTapListener, it
   * satisfies the constructor's cast.
   */
  public static class SimpleOnGestureListener implements OnGestureListener, OnDoubleTapListener {

    @Override
    public boolean onDown(MotionEvent arg0) {
      return false;
    }

    @Override
    public boolean onUp(MotionEvent arg0) {
      return false;
    }

    @Override
    public void onLongPress(MotionEvent arg0) {}

    @Override
    public void onLongPressUp(MotionEvent arg0) {}

    @Override
    public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
      return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent arg0) {
      return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
      return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {}

    @Override
    public boolean onDoubleTap(MotionEvent event) {
      return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
      return false;
    }
  }
}

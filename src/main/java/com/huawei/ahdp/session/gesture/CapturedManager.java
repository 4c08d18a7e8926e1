/*
 * Both public switch methods read mCaptured, which changes only when onPointerCaptureChanged is
 * called. Until the system reports a change, repeated requestPointer calls each queue another
 * capture. mLastSwitchTime holds the time of the latest scheduled switch, which can lie in the
 * future, and each new switch is placed 300 ms after it. For example, a request at 1000 with
 * mLastSwitchTime 0 captures at 1300. A release at 1100 is then queued for 1600.
 */
package com.huawei.ahdp.session.gesture;

import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;

import com.huawei.ahdp.utils.ClientTypeUtil;
import com.huawei.ahdp.utils.Log;

/**
 * Switches a view between pointer capture and the system cursor, spacing switches at least 300 ms
 * apart. mCaptured follows the window's pointer capture through onPointerCaptureChanged.
 */
public class CapturedManager {
    private View mView;
    private boolean mCaptured = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds this manager.
     */
    private Handler mHandler;

    private long mLastSwitchTime = 0;

    public CapturedManager(View view) {
        mView = view;
        mHandler = new Handler();
    }

    private void capturePointer(View view) {
        if (view == null) return;
        // Pointer capture exists only from API 26, so on older releases this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Window focus is checked on mView, not on the view passed in. Without focus the
            // capture is dropped, not retried.
            if (mView.hasWindowFocus()) {
                Log.v("CapturedManager", "[MouseCapture] request pointer capture from system");
                if(!view.hasPointerCapture()){
                    view.requestPointerCapture();
                }
            } else {
                Log.v("CapturedManager", "[MouseCapture] capturePointer failed: view or window not focused");
            }
        }
    }

    private void releasePointer(View view) {
        if (view == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (view.hasPointerCapture()) {
                Log.v("CapturedManager", "[MouseCapture] release pointer capture from system");
                view.releasePointerCapture();
            }
        }
    }

    public void requestPointer() {
        if (mCaptured) {
            Log.v("CapturedManager", "Not need change to capture! capturedPointer: " + mCaptured);
            return;
        }

        // Low-end devices never enter capture mode; they keep the system cursor.
        if (ClientTypeUtil.GetInstance().IsLowEndDevice()) {
            Log.v("CapturedManager", "IsLowEndDevice no need change to capture! MODEL:" + Build.MODEL);
            return;
        }

        Log.i("CapturedManager", "Change cursor focus: capture");
        mView.requestFocus();

        long upTime = SystemClock.uptimeMillis();

        // When the last switch is more than 300 ms old, capture still waits 300 ms.
        // mLastSwitchTime records that future moment, not the current time.
        if (upTime - mLastSwitchTime > 300L) {
            mHandler.postDelayed(() -> {
                capturePointer(mView);
            }, 300L);
            mLastSwitchTime = upTime + 300L;
        } else {
            mHandler.postAtTime(() -> {
                capturePointer(mView);
            }, mLastSwitchTime + 300L);

            mLastSwitchTime += 300L;
        }
    }

    public void releasePointer() {
        if (!mCaptured) {
            return;
        }

        Log.i("CapturedManager", "Change cursor focus: system");

        long upTime = SystemClock.uptimeMillis();
        if (upTime - mLastSwitchTime > 300L) {
            // Unlike capture, a release with no recent switch happens at once and stamps the
            // current time.
            releasePointer(mView);
            mLastSwitchTime = upTime;
        } else {
            mHandler.postAtTime(
                    new Runnable() {
                        @Override
                        public void run() {
                            releasePointer(mView);
                        }
                    },
                    mLastSwitchTime + 300L);

            mLastSwitchTime += 300L;
        }
    }

    public boolean isCaptured() {
        return mCaptured;
    }

    /**
     * The parameter shadows the field, so the assignment needs this.
     */
    public void onPointerCaptureChanged(boolean mCaptured) {
        this.mCaptured = mCaptured;
    }

}

package com.huawei.ahdp.utils;

import android.os.Handler;
import android.os.Message;

import androidx.annotation.Keep;

import java.util.Timer;
import java.util.TimerTask;

/**
 * TimerHandler is the utility to provide tasks in fixed intervals
 */
@Keep
public class TimerHandler {

    /**
     * Listener to handle timer in on time
     */
    private OnTimerListener mListener = null;

    /**
     * The timer out time
     */
    private long outTime = -1;

    /**
     * Indicate whether the inner timer has started
     */
    private boolean inTimer = false;

    /**
     * The inner used timer
     */
    private Timer Timer = null;

    /**
     * Inner used handler
     */
    private Handler handler = null;

    /**
     * Indicate whether the timer repeats
     */
    private boolean bLoop = false;

    /**
     * Task id
     */
    private int id;

    /**
     * Constructor to create a timer handler
     *
     * @param newListener Listener to handle timer in on time
     * @param newOutTime The timer out time
     * @param newId Task id
     */
    public TimerHandler(OnTimerListener newListener, long newOutTime, int newId) {
        mListener = newListener;
        outTime = newOutTime;
        id = newId;
        initHandler();
    }

    /**
     * Initialize timer handler
     */
    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    if (mListener != null) {
                        Log.e("HDPTimer", "TimeOut[" + id + "]");
                        mListener.onTimeOut(id);
                    }

                    if (bLoop == false) {
                        inTimer = false;
                    }
                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * get timer handler running status
     *
     * @return The running status
     */
    public boolean isInTimer() {
        return inTimer;
    }

    /**
     * Start the timer
     *
     * @param bLoop If the timer out task shall be executed repeatedly
     */
    public void startTimer(boolean bLoop) {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        };

        if (Timer != null) {
            Timer.cancel();
        }
        Timer = new Timer(true);
        if (bLoop == false) {
            Timer.schedule(task, outTime);
            this.bLoop = false;
        } else {
            Timer.schedule(task, outTime, outTime);
            this.bLoop = true;
        }

        inTimer = true;

        Log.i("HDPTimer", "startTimer[" + id + "]");
    }

    /**
     * Stop the timer
     */
    public void stopTimer() {
        if (inTimer) {
            Timer.cancel();
        }
        inTimer = false;

        Log.i("HDPTimer", "stopTimer[" + id + "]");
    }

    /**
     * Callback interface when timer is out
     */
    @Keep
    public static interface OnTimerListener {
        /**
         * Callback interface when timer is out
         */
        public void onTimeOut(int id);
    }
}

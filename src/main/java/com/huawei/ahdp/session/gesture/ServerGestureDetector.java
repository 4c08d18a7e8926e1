package com.huawei.ahdp.session.gesture;

import com.huawei.ahdp.utils.TimerHandler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Tracks up to 16 touch slots and reports gesture 5 to the listener whenever the 200 ms timer
 * fires.
 */
public class ServerGestureDetector implements TimerHandler.OnTimerListener {

	public interface ServerGestureListener {
		/**
		 * @param gesture 手势类型
		 */
		void onGestureDetected(ArrayList gestureList, final int gesture);
		boolean isGestureBlocked();
	}
	
	public HashMap gestureMap;
	public int[] activeSlots = new int[16];
	public TimerHandler timerHandler = null;
	public ArrayList gestureList;
	public ServerGestureListener listener;

	/**
	 * 
	 * @param slot [0, 16)的索引值
	 */
	public final void pressSlot(final int slot) {
		// Out-of-range slots are ignored rather than indexing past the 16-entry array.
		if ((slot < 0) || (slot >= 16)) {
			return;
		}
		// Presses are still recorded without a listener; only a listener reporting blocked
		// suppresses them.
		if ((listener == null) || (!listener.isGestureBlocked())) {
			// 标记有点按下
			activeSlots[slot] = 1;
			// The timer is created on the first press with that slot as its argument; later
			// presses only restart it when it is idle.
			if (timerHandler == null) {
				timerHandler = new TimerHandler(this, 200, slot);
				timerHandler.startTimer(true);
			} else {
				if (!timerHandler.isInTimer()) {
					timerHandler.startTimer(true);
				}
			}
		}
	}
	
	public final void releaseSlot(final int slot) {
		if ((slot < 0) || (slot >= 16)) {
			return;
		}
		activeSlots[slot] = 0;
		// The timer stops only once every slot has been released.
		for (int i = 0; i < 16; ++i) {
			if (activeSlots[i] == 1) {
				// 还有点按下
				return;
			}
		}
		if ((timerHandler != null) && timerHandler.isInTimer()) {
			//所有点释放
			timerHandler.stopTimer();
		}
	}
	@Override
	public final void onTimeOut(int arg) {
		if (listener != null) {
			//定时器溢出
			if (gestureList != null) {
				// A null gestureList suppresses the callback.
				listener.onGestureDetected(gestureList, 5);
			}
		}
	}
}

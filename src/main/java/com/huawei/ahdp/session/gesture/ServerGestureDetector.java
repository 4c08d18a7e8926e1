package com.huawei.ahdp.session.gesture;

import android.view.MotionEvent;

import com.huawei.ahdp.utils.TimerHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns touches into pointer lists for the server's multi-touch input and tracks up to 16 touch
 * slots. While a slot is pressed, the last contacts are reported again as updates whenever the
 * 200 ms timer fires, so held fingers stay down on the server.
 */
public class ServerGestureDetector implements TimerHandler.OnTimerListener {
	// Contact flags as the server's touch injection expects them
	public static final int FLAG_DOWN = 0x10006;
	public static final int FLAG_UPDATE = 0x20006;
	public static final int FLAG_UP = 0x40000;

	public interface ServerGestureListener {
		void onServerGesture(List<PointerInfo> pointers, int pointerCount);

		/**
		 * While this answers true (the session window reports its keyboard showing), new presses
		 * are held back.
		 */
		boolean isServerGestureEnabled();
	}

	public int[] activeSlots = new int[16];
	public TimerHandler timerHandler = null;
	public ArrayList<PointerInfo> gestureList;
	public ServerGestureListener listener;

	public ServerGestureDetector(ServerGestureListener listener) {
		this.listener = listener;
	}

	/**
	 * Reports every pointer of the event; the one that goes down or up carries that flag, the
	 * others an update. Returns false for a press held back by the listener.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		int actionIndex = event.getActionIndex();
		boolean down = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN;
		boolean up = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP
				|| action == MotionEvent.ACTION_CANCEL;
		if (down) {
			int slot = event.getPointerId(actionIndex);
			pressSlot(slot);
			if (slot < 0 || slot >= 16 || activeSlots[slot] == 0) {
				return false;
			}
		}

		ArrayList<PointerInfo> pointers = new ArrayList<>();
		ArrayList<PointerInfo> held = new ArrayList<>();
		for (int i = 0; i < event.getPointerCount(); i++) {
			int id = event.getPointerId(i);
			if (id < 0 || id >= 16 || activeSlots[id] == 0) {
				continue;
			}
			int flag = FLAG_UPDATE;
			if (i == actionIndex && down) {
				flag = FLAG_DOWN;
			} else if (i == actionIndex && up || action == MotionEvent.ACTION_CANCEL) {
				flag = FLAG_UP;
			}
			int pressure = Math.min(1024, (int) (event.getPressure(i) * 1024));
			PointerInfo info = new PointerInfo(id, flag, pressure, event.getToolType(i),
					(int) event.getX(i), (int) event.getY(i));
			pointers.add(info);
			if (flag != FLAG_UP) {
				held.add(new PointerInfo(id, FLAG_UPDATE, pressure, info.pointerType, info.x, info.y));
			}
		}
		if (up) {
			for (int i = 0; i < event.getPointerCount(); i++) {
				if (i == actionIndex || action == MotionEvent.ACTION_CANCEL) {
					releaseSlot(event.getPointerId(i));
				}
			}
		}
		gestureList = held;
		if (listener != null && !pointers.isEmpty()) {
			listener.onServerGesture(pointers, pointers.size());
		}
		return true;
	}

	/**
	 * Forgets all contacts and stops the repeat.
	 */
	public void reset() {
		for (int i = 0; i < 16; ++i) {
			activeSlots[i] = 0;
		}
		gestureList = null;
		if ((timerHandler != null) && timerHandler.isInTimer()) {
			timerHandler.stopTimer();
		}
	}

	/**
	 * 
	 * @param slot [0, 16)的索引值
	 */
	public final void pressSlot(final int slot) {
		// Out-of-range slots are ignored rather than indexing past the 16-entry array.
		if ((slot < 0) || (slot >= 16)) {
			return;
		}
		// Presses are still recorded without a listener; only a listener answering true holds
		// them back.
		if ((listener == null) || (!listener.isServerGestureEnabled())) {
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
			if (gestureList != null && !gestureList.isEmpty()) {
				// A null gestureList suppresses the callback.
				listener.onServerGesture(gestureList, gestureList.size());
			}
		}
	}
}

/*
 * Extends the platform KeyboardView and registers itself as its action listener. Each key press
 * and release becomes a callback with the key code and its label, looked up among the current
 * keyboard's keys. At each ACTION_DOWN, onTouchEvent decides whether the gesture is a drag. During
 * a drag, the rest of the gesture moves the view by the change in raw screen position and reports
 * the new translation, and KeyboardView never sees those events. Otherwise events pass to
 * KeyboardView unchanged. A keyboard must be set before the first touch or press, because both
 * lookups read getKeyboard().
 */
package com.huawei.ahdp.virtualkeyboard.qwert;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * On-screen QWERTY keyboard. Key presses and releases are reported with the key's label. A finger
 * that goes down between the keys drags the keyboard instead, except on a pad or in PC mode, where
 * it stays centred at the bottom.
 */
public class QwertKeyboardView extends KeyboardView implements KeyboardView.OnKeyboardActionListener {
    private OnQwertKeyboardActionListener actionListener;
    private QwertKeyBoardMoveListener moveListener;
    /**
     * When true, no gesture is ever treated as a drag.
     */
    private boolean padOrPcMode;
    /**
     * Decided once per gesture at its ACTION_DOWN and kept until the next down.
     */
    private boolean dragging;
    /**
     * Raw screen position of the previous event in a drag, used as the base for the next move's
     * delta.
     */
    private float lastRawX;
    private float lastRawY;

    public QwertKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnKeyboardActionListener(this);
    }

    public void setPadOrPcMode(boolean padOrPcMode) {
        this.padOrPcMode = padOrPcMode;
    }

    public void setOnQwertKeyboardActionListener(OnQwertKeyboardActionListener listener) {
        actionListener = listener;
    }

    public void setKeyBoardMoveListener(QwertKeyBoardMoveListener listener) {
        moveListener = listener;
    }

    public void hideKeyboard() {
        closing();
        setVisibility(View.GONE);
    }

    /**
     * Returns the label of the first key whose primary code matches. Returns "" when no key
     * matches or that key has no label.
     */
    private String labelOf(int primaryCode) {
        for (Keyboard.Key key : getKeyboard().getKeys()) {
            if (key.codes[0] == primaryCode) {
                return key.label == null ? "" : key.label.toString();
            }
        }
        return "";
    }

    private boolean isOnKey(int x, int y) {
        for (Keyboard.Key key : getKeyboard().getKeys()) {
            // Key.isInside works in the keyboard's own coordinates, which is why the caller
            // subtracts the padding first.
            if (key.isInside(x, y)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A down on the padding or in a gap between keys starts a drag. For example, with a
            // left padding of 10, a touch at x = 15 is tested as x = 5.
            dragging = !padOrPcMode && !isOnKey((int) event.getX() - getPaddingLeft(), (int) event.getY() - getPaddingTop());
        }
        if (!dragging) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Raw screen coordinates are used because getX is relative to the view, and the view
            // itself moves as it is translated. A 30-pixel finger move adds 30 to the translation.
            setTranslationX(getTranslationX() + event.getRawX() - lastRawX);
            setTranslationY(getTranslationY() + event.getRawY() - lastRawY);
            if (moveListener != null) {
                moveListener.move(getTranslationX(), getTranslationY());
            }
        }
        // Stored on every drag event, including the down, so the first move is measured from where
        // the finger went down.
        lastRawX = event.getRawX();
        lastRawY = event.getRawY();
        return true;
    }

    @Override
    public void onPress(int primaryCode) {
        if (actionListener != null) {
            actionListener.onPress(primaryCode, labelOf(primaryCode));
        }
    }

    @Override
    public void onRelease(int primaryCode) {
        if (actionListener != null) {
            actionListener.onRelease(primaryCode, labelOf(primaryCode));
        }
    }

    /**
     * Only press and release are used; the remaining callbacks of the listener interface do
     * nothing.
     */
    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
    }

    @Override
    public void onText(CharSequence text) {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeUp() {
    }

    public interface OnQwertKeyboardActionListener {
        void onPress(int primaryCode, String label);

        void onRelease(int primaryCode, String label);
    }
}

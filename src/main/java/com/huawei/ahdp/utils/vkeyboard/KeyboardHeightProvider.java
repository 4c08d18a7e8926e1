/*
 * Measures the soft keyboard's height with an invisible popup that has zero width, full height,
 * and is set to resize when the input method opens. Each global layout of its content recomputes
 * the height and passes it, with the orientation, to the observer. Call setObserver, then call
 * show once the activity's content view is attached; close drops the observer and dismisses the
 * popup.
 */
package com.huawei.ahdp.utils.vkeyboard;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.huawei.ahdp.core.R;

public class KeyboardHeightProvider extends PopupWindow {
    private int landscapeHeight;
    private Activity activity;
    private int portraitHeight;
    private View contentView;
    private KeyboardHeightObserver observer;
    private View anchorView;

    public KeyboardHeightProvider(Activity activity) {
        super(activity);
        this.activity = activity;
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService("layout_inflater");
        contentView = inflater.inflate(R.layout.popupwindow, null, false);
        setContentView(contentView);
        // Together these make the popup shrink when the keyboard opens.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        anchorView = activity.findViewById(android.R.id.content);
        // Zero width keeps the popup from covering anything; height -1 (MATCH_PARENT) lets the
        // keyboard shrink its visible frame.
        setWidth(0);
        setHeight(-1);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                if (KeyboardHeightProvider.this.contentView != null) {
                    KeyboardHeightProvider.this.computeKeyboardHeight();
                }

            }
        });
    }

    private void computeKeyboardHeight() {
        Point screenSize = new Point();
        this.activity.getWindowManager().getDefaultDisplay().getSize(screenSize);
        Rect rect = new Rect();
        this.contentView.getWindowVisibleDisplayFrame(rect);
        int orientation = this.activity.getResources().getConfiguration().orientation;
        // Height is the display height minus the bottom of the visible frame: a 2000 px display
        // whose frame ends at 1200 gives 800. Zero (keyboard closed) is reported without touching
        // the stored heights; orientation 1 is Configuration.ORIENTATION_PORTRAIT.
        int keyboardHeight = screenSize.y - rect.bottom;
        if (keyboardHeight == 0) {
            this.notifyObserver(keyboardHeight, orientation);
        } else if (orientation == 1) {
            this.portraitHeight = keyboardHeight;
            this.notifyObserver(this.portraitHeight, orientation);
        } else {
            this.landscapeHeight = keyboardHeight;
            this.notifyObserver(this.landscapeHeight, orientation);
        }

    }

    private void notifyObserver(int rectBottom, int orientation) {
        if (this.observer != null) {
            this.observer.onHeightChanged(rectBottom, orientation);
        }

    }

    public void close() {
        // The observer is cleared first, so any layout passes that still arrive report nothing.
        this.observer = null;
        this.dismiss();
    }

    public void setObserver(KeyboardHeightObserver observer) {
        this.observer = observer;
    }

    public void show() {
        // showAtLocation needs the anchor's window token, so before the anchor is attached this
        // does nothing and must be called again later.
        if (!this.isShowing() && this.anchorView.getWindowToken() != null) {
            this.setBackgroundDrawable(new ColorDrawable(0));
            this.showAtLocation(this.anchorView, 0, 0, 0);
        }

    }
}

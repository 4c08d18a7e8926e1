/*
 * Touch listener that passes each touch, with its paired icon and password field, to
 * UserLoginActivity.access$1600 and always reports the event as consumed, so the view's own touch
 * handling never runs.
 */
package com.huawei.ahdp.impl.wi;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

public final class PasswordVisibilityTouchListener implements View.OnTouchListener  {
    public final ImageView imageView;
    public final EditText editText;

    public PasswordVisibilityTouchListener(ImageView imageView, EditText editText) {
        this.imageView = imageView;
        this.editText = editText;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        UserLoginActivity.access$1600(this.imageView, this.editText, view, motionEvent);
        return true;
    }
}

/*
 * Forwards editor actions from the text field to UserLoginActivity.onEditorAction along with the
 * stored button, then returns false so the event is not reported as consumed.
 */
package com.huawei.ahdp.impl.wi;

import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

public final class ButtonEditorActionListener implements
        TextView.OnEditorActionListener {

    public final Button button;

    public ButtonEditorActionListener(Button button) {
        this.button = button;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        UserLoginActivity.onEditorAction(this.button, v, actionId, event);
        return false;
    }
}

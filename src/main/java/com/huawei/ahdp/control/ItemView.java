package com.huawei.ahdp.control;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A toggle item of the control center: a text with its icon, whose on/off state is the view's
 * selected state (so state-list colours and drawables follow it).
 */
public class ItemView extends AppCompatTextView {
    public ItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isItemSelected() {
        return isSelected();
    }

    public void setItemSelected(boolean selected) {
        setSelected(selected);
    }

    public void setChecked(boolean checked) {
        setItemSelected(checked);
    }
}

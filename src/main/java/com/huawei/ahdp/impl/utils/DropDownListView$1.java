package com.huawei.ahdp.impl.utils;

import android.view.View;

/**
 * Click listener.
 */
class DropDownListView$1 implements View.OnClickListener {
    @Override
    public void onClick(final View v) {
        // Always fails with a NullPointerException.
        throw null;
    }
}

package com.huawei.ahdp.impl.utils;

import android.widget.LinearLayout;

/**
 * Only constructor passes a null Context to LinearLayout.
 */
public class DropDownListView extends LinearLayout {
    protected DropDownListView() {
        super(null);
    }
}

/*
 * A LinearLayout subclass whose only constructor passes a null Context to its superclass, plus a
 * nested click listener.
 */
package com.huawei.ahdp.impl.utils;

import android.view.View;
import android.widget.LinearLayout;

public class DropDownListView extends LinearLayout {
    protected DropDownListView() {
        super(null);
    }

    static class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            // Always fails with a NullPointerException.
            throw null;
        }
    }
}

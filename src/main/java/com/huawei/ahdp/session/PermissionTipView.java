/*
 * Declares a TextView subclass whose only constructor is protected and which adds no behaviour.
 */
package com.huawei.ahdp.session;

import android.widget.TextView;

public class PermissionTipView extends TextView {
    protected PermissionTipView() {
        super(null);
    }
}

/*
 * Click listener whose handler does nothing except throw.
 */
package com.huawei.ahdp.session;

import android.view.View;

class VmActivity$31 implements View.OnClickListener {
    public void onClick(View view) {
        throw null;
    }
}

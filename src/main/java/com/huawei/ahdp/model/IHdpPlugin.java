/*
 * Declares a two-call plugin contract: init, which takes an Android Context, and UnInit.
 */
package com.huawei.ahdp.model;

import android.content.Context;

public interface IHdpPlugin {
    void init(Context context);

    void UnInit();
}

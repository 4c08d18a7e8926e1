/*
 * Holds an inner, non-static broadcast receiver whose onReceive only logs that a broadcast
 * arrived.
 */
package com.huawei.ahdp.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DesktopShortCut {
    public class ShortcutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("DesktopShortCut", "ShortcutReceiver onReceive");
        }
    }
}

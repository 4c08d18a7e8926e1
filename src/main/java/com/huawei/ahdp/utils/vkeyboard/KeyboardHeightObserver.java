/*
 * Callback that receives the measured soft keyboard height along with the current orientation.
 */
package com.huawei.ahdp.utils.vkeyboard;

public interface KeyboardHeightObserver {
    void onHeightChanged(int height, int orientation);
}

/*
 * Forwards characters typed into the session's edit box to the remote desktop, and turns its back
 * key into the exit dialog.
 */
package com.huawei.ahdp.listener;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.huawei.ahdp.model.HdpNatives;
import com.huawei.ahdp.session.EditTextView;
import com.huawei.ahdp.session.VmWindow;

/**
 * 编辑框监听器
 */
public class EditTextViewListener implements EditTextView.EditTextListener {
    private final VmWindow vmWindow;

    public EditTextViewListener(@NonNull Activity activity) {
        this.vmWindow = (VmWindow) activity;
    }

    @Override
    public void onCharacter(char ch) {
        // While a modifier from the key bar is held, characters go through the key mapper as key
        // events instead of Unicode insertion, so they combine with that modifier.
        if (vmWindow.isUnicodeKeyboardEnabled() && !vmWindow.getExtendKeyBarHandler().isKeyPressed()) {
            HdpNatives.nHdpInputInsertUnicode((short) ch, 2);
        } else {
            vmWindow.getKeyboardMapper().typeChar(ch);
        }
        vmWindow.hideExtendKeyBarIfOpen();
    }

    @Override
    public void onBack() {
        vmWindow.showExitDialog();
    }
}

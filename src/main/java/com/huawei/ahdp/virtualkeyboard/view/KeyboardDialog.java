package com.huawei.ahdp.virtualkeyboard.view;

import android.app.Dialog;
import android.content.Context;

/**
 * Base of the game keyboard dialogs; onConfirm reports the dialog that was confirmed.
 */
public class KeyboardDialog extends Dialog {
    protected final OnAlertDialogListener listener;

    public KeyboardDialog(Context context, OnAlertDialogListener listener) {
        super(context);
        this.listener = listener;
    }

    public interface OnAlertDialogListener {
        void onConfirm(KeyboardDialog dialog);
    }
}

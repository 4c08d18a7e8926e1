/*
 * A spinner progress dialog shown with a custom layout on a transparent window, without taking
 * window focus. Whether back can cancel it is fixed when onCreate applies the constructor flag,
 * which defaults to false. A cancel is forwarded to the registered listener.
 */
package com.huawei.ahdp.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.WindowManager.LayoutParams;

import androidx.annotation.Keep;

import com.huawei.ahdp.core.R;

public class CustomProgressDialog extends ProgressDialog implements DialogInterface.OnCancelListener {
    private CustomProgressListener listener = null;

    /**
     * Applied only in onCreate, so it must be chosen through the constructor before the dialog is
     * first shown.
     */
    private boolean cancelable = false;

    @Keep
    public CustomProgressDialog(Context context) {
        super(context);
    }

    public CustomProgressDialog(Context context, boolean isCancelable, CustomProgressListener listener) {
        super(context);
        cancelable = isCancelable;
        this.listener = listener;
    }

    @Keep
    public interface CustomProgressListener {
        void onCustomProgressCancel();
    }

    @Keep
    public void setListener(CustomProgressListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_progressbar);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.setProgressStyle(STYLE_SPINNER);
        // Registers this dialog as its own cancel listener so a cancel reaches the listener;
        // touches outside never cancel it.
        this.setOnCancelListener(this);
        this.setCancelable(cancelable);
        this.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (listener != null) {
            listener.onCustomProgressCancel();
        }
    }

    @Override
    public void show() {
        // Set before super.show so the window is created without input focus.
        this.getWindow().setFlags(LayoutParams.FLAG_NOT_FOCUSABLE, LayoutParams.FLAG_NOT_FOCUSABLE);
        super.show();
    }
}

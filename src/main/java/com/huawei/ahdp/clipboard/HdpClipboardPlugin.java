package com.huawei.ahdp.clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import androidx.annotation.Keep;

import com.huawei.ahdp.model.HdpPluginNativeCall;
import com.huawei.ahdp.model.HdpPluginNatives;
import com.huawei.ahdp.model.IHdpPlugin;
import com.huawei.ahdp.utils.Log;

import java.nio.charset.StandardCharsets;

/**
 * Keeps the local clipboard and the remote session in sync in both directions.
 */
@Keep
public class HdpClipboardPlugin implements IHdpPlugin, HdpPluginNativeCall.ClipboardListener {
    private static final String TAG = "ClipboardPlugin";
    private ClipboardManager mClipboardManager;
    private String mClipboardMsg;

    public HdpClipboardPlugin() {
        HdpPluginNativeCall.getInstance().SetClipboardListener(this);
    }

    @Override
    public void init(Context context) {
        if (context == null) {
            return;
        }

        mClipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (mClipboardManager == null) {
            Log.e(TAG, "mClipbardManager is null");
            return;
        }

        mClipboardManager.addPrimaryClipChangedListener(() -> {
            if (!mClipboardManager.hasPrimaryClip()) {
                Log.e(TAG, "mClipboardManager.hasPrimaryClip() == null");
                return;
            }
            ClipData primaryClip = mClipboardManager.getPrimaryClip();
            if (primaryClip == null || primaryClip.getItemCount() <= 0) {
                Log.e(TAG, "primaryClip == null or primaryClip.getItemCount() <= 0");
                return;
            }
            // Only the first item's text is used. Clips that carry no text are ignored.
            CharSequence charSequencetext = primaryClip.getItemAt(0).getText();
            if (charSequencetext == null) {
                Log.e(TAG, "myText == null");
                return;
            }

            String msgStr = charSequencetext.toString();
            // mClipboardMsg holds the last text received from the remote side. When setPrimaryClip
            // fires this listener with that same text, it is not sent back, which prevents an
            // endless echo.
            if (msgStr.equals(mClipboardMsg)) {
                return;
            }

            try {
                // The length passed is the UTF-8 byte count, not the character count. For example,
                // "é" is 1 char but 2 bytes.
                byte[] msgBuf = msgStr.getBytes(StandardCharsets.UTF_8);
                HdpPluginNatives.nHdpClipboardChanged(msgBuf, msgBuf.length);
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        });
    }

    @Override
    public void UnInit() {
    }

    @Override
    public void onSetClipboardData(byte[] msgBuf) {
        // Stored before setPrimaryClip so the listener can recognise the echo. If init did not set
        // up the manager, the call fails and the error is only logged.
        mClipboardMsg = new String(msgBuf, StandardCharsets.UTF_8);
        try {
            ClipData clipData = ClipData.newPlainText("text", mClipboardMsg);
            mClipboardManager.setPrimaryClip(clipData);
        } catch (Exception e) {
            Log.e(TAG, "setPrimaryClip Exception: " + e.getMessage());
        }
    }
}

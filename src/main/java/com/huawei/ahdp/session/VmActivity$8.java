/*
 * Forwards local clipboard text to the remote session whenever the primary clip changes. It reads
 * the static clipboardManager2 and takes only the first item's text. That text and its length go
 * to LibHDP.hdpClipboardChanged. A missing clip, an empty clip or an item without text is logged
 * and dropped.
 */
package com.huawei.ahdp.session;

import android.content.ClipData;
import android.content.ClipboardManager;

import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.utils.Log;

class VmActivity$8 implements ClipboardManager.OnPrimaryClipChangedListener {
    VmActivity$8(VmActivity vmActivity) {
    }

    public void onPrimaryClipChanged() {
        if (VmActivity.clipboardManager2.hasPrimaryClip()) {
            String dataToSend;
            ClipData primaryClip = VmActivity.clipboardManager2.getPrimaryClip();
            if (primaryClip == null || primaryClip.getItemCount() <= 0) {
                Log.e("VmAct", "primaryClip == null or primaryClip.getItemCount() <= 0");
                return;
            }
            // Only item 0 is read; an item holding no text, such as a bare URI, returns null here.
            CharSequence strMyText = primaryClip.getItemAt(0).getText();
            if (strMyText == null) {
                Log.e("VmAct", "myText == null");
                return;
            }
            String str = strMyText.toString();
            if (!str.equals(null)) {
                dataToSend = str;
                // The length is String.length in UTF-16 units, e.g. "a😀" gives 3.
                LibHDP.hdpClipboardChanged(dataToSend, dataToSend.length());
                return;
            }
            return;
        }
        Log.e("VmAct", "mClipboardManager.hasPrimaryClip() == null");
    }
}

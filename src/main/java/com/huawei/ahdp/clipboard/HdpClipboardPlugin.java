/*
 * Keeps the device clipboard and the remote session in step. init binds MemCacheService and
 * registers a clip listener that sends local text to native code as UTF-8 bytes.
 * onSetClipboardData receives remote text, stores it in the service and writes it to the
 * clipboard. mClipboardMsg links the two directions, so remote text written locally is not sent
 * back. UnInit removes the listener and unbinds.
 */
package com.huawei.ahdp.clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.annotation.Keep;

import com.huawei.ahdp.model.HdpPluginNativeCall;
import com.huawei.ahdp.model.HdpPluginNatives;
import com.huawei.ahdp.model.IHdpPlugin;
import com.huawei.ahdp.utils.Log;

import java.nio.charset.StandardCharsets;

@Keep
public class HdpClipboardPlugin implements IHdpPlugin, HdpPluginNativeCall.ClipboardListener {
    private static final String TAG = "ClipboardPlugin";
    private ClipboardManager mClipboardManager;
    private String mClipboardMsg;
    private Context mContext;
    private ClipboardManager.OnPrimaryClipChangedListener mClipChangedListener;
    /**
     * Set when the binding connects and cleared on disconnect; it is null until then, because
     * binding completes after init returns.
     */
    private IMemCacheService memCacheService;

    /**
     * Binds MemCacheService, which keeps the remote text for the screens of every process.
     */
    private final ServiceConnection memCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            memCacheService = IMemCacheService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            memCacheService = null;
        }
    };

    public HdpClipboardPlugin() {
        HdpPluginNativeCall.getInstance().SetClipboardListener(this);
    }

    @Override
    public void init(Context context) {
        // On a null context or a missing clipboard service, nothing is bound or registered, and
        // UnInit then skips both because the fields stay null.
        if (context == null) {
            return;
        }

        mClipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (mClipboardManager == null) {
            Log.e(TAG, "mClipbardManager is null");
            return;
        }

        mContext = context.getApplicationContext();
        Intent intent = new Intent(mContext, MemCacheService.class);
        // The action must be this interface name, or MemCacheService.onBind returns no binder.
        intent.setAction(IMemCacheService.class.getName());
        mContext.bindService(intent, memCacheConnection, Context.BIND_AUTO_CREATE);

        mClipChangedListener = () -> {
            if (!mClipboardManager.hasPrimaryClip()) {
                Log.e(TAG, "mClipboardManager.hasPrimaryClip() == null");
                return;
            }
            ClipData primaryClip = mClipboardManager.getPrimaryClip();
            if (primaryClip == null || primaryClip.getItemCount() <= 0) {
                Log.e(TAG, "primaryClip == null or primaryClip.getItemCount() <= 0");
                return;
            }
            // Only the first item's text is used, and items without text are ignored.
            CharSequence charSequencetext = primaryClip.getItemAt(0).getText();
            if (charSequencetext == null) {
                Log.e(TAG, "myText == null");
                return;
            }

            String msgStr = charSequencetext.toString();
            // mClipboardMsg holds the last text received from the remote side until other text is
            // copied locally. When setPrimaryClip fires this listener with that same text, it is
            // not sent back, which prevents an endless echo.
            if (msgStr.equals(mClipboardMsg)) {
                return;
            }
            // Cleared after a different local copy. Example: remote "A" arrives and its echo is
            // skipped; copying "B" sends "B"; copying "A" again then sends "A" as well.
            mClipboardMsg = null;

            try {
                byte[] msgBuf = msgStr.getBytes(StandardCharsets.UTF_8);
                HdpPluginNatives.nHdpClipboardChanged(msgBuf, msgBuf.length);
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        };
        mClipboardManager.addPrimaryClipChangedListener(mClipChangedListener);
    }

    @Override
    public void UnInit() {
        if (mClipboardManager != null && mClipChangedListener != null) {
            mClipboardManager.removePrimaryClipChangedListener(mClipChangedListener);
        }
        if (mContext != null) {
            mContext.unbindService(memCacheConnection);
            mContext = null;
        }
    }

    @Override
    public void onSetClipboardData(byte[] msgBuf) {
        // Set before the clip is written, so the listener call caused by setPrimaryClip sees the
        // same text and skips it.
        mClipboardMsg = new String(msgBuf, StandardCharsets.UTF_8);
        try {
            // Kept as the remote text, so the screens clear it from the device clipboard on leave.
            if (memCacheService != null) {
                try {
                    memCacheService.setText(mClipboardMsg);
                } catch (Exception e) {
                    Log.e(TAG, "setText Exception: " + e.getMessage());
                }
            }
            ClipData clipData = ClipData.newPlainText("text", mClipboardMsg);
            // Any failure here, including a missing clipboard manager after an early return from
            // init, is only logged.
            mClipboardManager.setPrimaryClip(clipData);
        } catch (Exception e) {
            Log.e(TAG, "setPrimaryClip Exception: " + e.getMessage());
        }
    }
}

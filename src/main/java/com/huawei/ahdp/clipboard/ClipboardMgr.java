/*
 * Holds the last remote clipboard text in a per-process singleton. In the main process,
 * getRemoteText reads the field directly; elsewhere it asks the service through IMemCacheService
 * and returns null when no service is given or the call fails.
 */
package com.huawei.ahdp.clipboard;

import android.content.Context;
import android.os.RemoteException;

import com.huawei.ahdp.utils.LifeCircleUtils;
import com.huawei.ahdp.utils.Log;

public class ClipboardMgr {

    private static ClipboardMgr instance;
    private CharSequence text;
    /**
     * False until updateMainProcess runs, which MemCacheService does when it is created.
     */
    private boolean mainProcess;

    private ClipboardMgr() {
    }

    public static synchronized ClipboardMgr getInstance() {
        if (instance == null) {
            instance = new ClipboardMgr();
        }
        return instance;
    }

    public void updateMainProcess(Context context) {
        final String process = LifeCircleUtils.getCurrentProcessName(context);
        mainProcess = context.getPackageName().equals(process);
    }

    public CharSequence getText() {
        return text;
    }

    public CharSequence getRemoteText(IMemCacheService service) {
        if (mainProcess) {
            return text;
        } else if (service == null) {
            return null;
        } else {
            try {
                return service.getText();
            } catch (RemoteException e) {
                Log.e("ClipboardMgr", "Exception: " + e.getMessage());
                return null;
            }
        }
    }

    public void setText(CharSequence text) {
        this.text = text;
    }
}

/*
 * Lets other processes set and read the cached remote clipboard text. Its binder forwards both
 * calls to the ClipboardMgr singleton of the process it runs in, which onCreate marks as main or
 * not.
 */
package com.huawei.ahdp.clipboard;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.huawei.ahdp.utils.Log;

public class MemCacheService extends Service {

    private final IMemCacheService.Stub binder = new IMemCacheService.Stub() {
        @Override
        public void setText(CharSequence text) {
            ClipboardMgr.getInstance().setText(text);
        }

        @Override
        public CharSequence getText() {
            return ClipboardMgr.getInstance().getText();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Only an intent whose action is the interface name gets the binder; any other intent gets
        // null and no connection.
        if (IMemCacheService.class.getName().equals(intent.getAction())) {
            return binder;
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v("MemCacheSrv", "Memory cache service started.");
        ClipboardMgr.getInstance().updateMainProcess(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("MemCacheSrv", "Memory cache service stopped.");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}

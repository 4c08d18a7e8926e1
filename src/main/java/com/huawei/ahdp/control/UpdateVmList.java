package com.huawei.ahdp.control;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.NetInfoUtils;
import com.huawei.ahdp.wi.cs.WIInterface;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps the WI token in use and the desktop list fresh while a session runs: the list is fetched
 * from the WI server with the session's token when the update starts, every 180 s after that,
 * and at once on updateNow. A good answer is kept in LibHDP.setVmListRsp for the "my desktop"
 * tab. The token is the one the portal passed (token_id), handed back in the window's results.
 */
public class UpdateVmList {
    private static final String TAG = "UpdateVmList";

    private static final long UPDATE_PERIOD = 180000;

    private static UpdateVmList instance;

    public String tokenId;

    private Timer timer;

    private UpdateVmList() {
    }

    public static synchronized UpdateVmList getInstance(Context context) {
        if (instance == null) {
            instance = new UpdateVmList();
        }
        return instance;
    }

    public String getTokenId() {
        return tokenId;
    }

    public synchronized void startUpdate(final String serverUrl, String tokenId) {
        this.tokenId = tokenId;
        stopUpdate();
        if (TextUtils.isEmpty(serverUrl) || TextUtils.isEmpty(tokenId)) {
            Log.i(TAG, "No server or token, the desktop list is not updated.");
            return;
        }
        timer = new Timer("update-vm-list");
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateNow(serverUrl);
            }
        }, 0, UPDATE_PERIOD);
    }

    public void updateNow(String serverUrl) {
        if (TextUtils.isEmpty(serverUrl) || TextUtils.isEmpty(tokenId)) {
            return;
        }
        WIInterface.getVmList(serverUrl, NetInfoUtils.getMacAddress(), KmcEncrypter.decrypt(tokenId), rsp -> {
            if (rsp != null && rsp.getResultCode() == 0) {
                LibHDP.setVmListRsp(rsp);
            } else {
                Log.w(TAG, "Update vm list failed: " + (rsp == null ? "no answer" : rsp.getResultCode()));
            }
        });
    }

    /**
     * Drops the request under way; the periodic update goes on.
     */
    public void cancelUpdate() {
        WIInterface.cancelRequest();
    }

    public synchronized void stopUpdate() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}

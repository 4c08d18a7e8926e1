/*
 * Watches connectivity broadcasts and tells one app-wide listener when the network moves from
 * Wi-Fi to mobile. The listener is static and shared by all receiver instances, while the last
 * seen type is kept per instance, so a change is detected only when the same instance sees two
 * broadcasts.
 */
package com.huawei.ahdp.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

public class NetWorkStateReceiver extends BroadcastReceiver {

    private static final String TAG = "NetWorkStateReceiver";

    private static NetStateChangeListener listener;

    private String lastNetworkType;

    public static void setListener(NetStateChangeListener aListener) {
        listener = aListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Without a listener the broadcast is ignored and lastNetworkType is not updated.
        if (listener == null) {
            Log.e(TAG, "listener is null");
            return;
        }

        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(
            Context.CONNECTIVITY_SERVICE);

        if (connMgr == null) {
            Log.e(TAG, "connMgr is null");
            return;
        }

        Network[] networks = connMgr.getAllNetworks();
        StringBuilder sb = new StringBuilder();
        for (Network network : networks) {
            NetworkInfo networkInfo = connMgr.getNetworkInfo(network);
            if (networkInfo != null) {
                sb.append(networkInfo.getTypeName() + " connect is " + networkInfo.isConnected());
            }
        }
        Log.i(TAG, "Network:" + sb.toString());

        // The first broadcast only records the type. After that, the listener fires when the
        // previous type was "WIFI" and any network's type name contains "MOBILE", whether or not
        // that network is connected.
        if (lastNetworkType != null) {
            if (lastNetworkType.equals("WIFI") && sb.toString().contains("MOBILE")) {
                Log.i(TAG, "Network change to Mobile");
                listener.onMobileNetworkConnected();
            }
        }
        lastNetworkType = NetInfoUtils.checkNetworkType(context);
        Log.i(TAG, "NETWORK_STATUS:" + lastNetworkType);
    }

    public interface NetStateChangeListener {
        void onMobileNetworkConnected();
    }
}

/*
 * A Runnable whose run only logs, under the FdRedirProxy tag, a failure to get classified file
 * information and the caught exception's message.
 */
package com.huawei.ahdp.session;

import com.huawei.ahdp.utils.Log;

class FdRedirClassifyTask implements Runnable {
    @Override
    public void run() {
        try {
            throw null;
        } catch (Exception e) {
            Log.e("FdRedirProxy", "FdRedir: Failed to get classified files info.");
            Log.e("FdRedirProxy", "Exception: " + e.getMessage());
        }
    }
}

/*
 * Resets the SessionState singleton, clearing shared session state when run.
 */
package com.huawei.ahdp.session;

import com.huawei.ahdp.model.SessionState;

class VmActivity$41 implements Runnable {
    public void run() {
        SessionState.getInstance().reset();
    }
}

/*
 * Runnable whose run method only throws when run.
 */
package com.huawei.ahdp.session;

class VmActivity$52 implements Runnable {
    public void run() {
        throw null;
    }
}

/*
 * Runnable whose run method ends only by throwing.
 */
package com.huawei.ahdp.session;

class VmActivity$47 implements Runnable {
    public void run() {
        throw null;
    }
}

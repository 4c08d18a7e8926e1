/*
 * Runnable whose run body consists of a single throw.
 */
package com.huawei.ahdp.session;

class VmActivity$40 implements Runnable {
    public void run() {
        throw null;
    }
}

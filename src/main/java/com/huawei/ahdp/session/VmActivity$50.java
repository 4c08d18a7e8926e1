/*
 * Runnable whose run body does nothing except throw.
 */
package com.huawei.ahdp.session;

class VmActivity$50 implements Runnable {
    public void run() {
        throw null;
    }
}

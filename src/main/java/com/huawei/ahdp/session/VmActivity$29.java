/*
 * Runnable whose run method does nothing but throw.
 */
package com.huawei.ahdp.session;

class VmActivity$29 implements Runnable {
    public void run() {
        throw null;
    }
}

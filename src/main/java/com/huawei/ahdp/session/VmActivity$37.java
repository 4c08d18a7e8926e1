/*
 * Runnable whose run method ends only by throwing.
 */
package com.huawei.ahdp.session;

class VmActivity$37 implements Runnable {
    public void run() {
        throw null;
    }
}

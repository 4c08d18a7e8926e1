/*
 * Runnable whose run method consists solely of a throw.
 */
package com.huawei.ahdp.session;

class VmActivity$49 implements Runnable {
    public void run() {
        throw null;
    }
}

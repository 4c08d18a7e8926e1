/*
 * Runnable with no state; run does nothing but throw.
 */
package com.huawei.ahdp.session;

class VmActivity$48 implements Runnable {
    public void run() {
        throw null;
    }
}

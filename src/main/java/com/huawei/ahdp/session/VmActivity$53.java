/*
 * Runnable with no fields whose run ends in a throw.
 */
package com.huawei.ahdp.session;

class VmActivity$53 implements Runnable {
    public void run() {
        throw null;
    }
}

/*
 * Runnable with no fields whose run method only throws.
 */
package com.huawei.ahdp.session;

class VmActivity$42 implements Runnable {
    public void run() {
        throw null;
    }
}

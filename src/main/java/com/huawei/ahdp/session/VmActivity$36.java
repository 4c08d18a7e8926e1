/*
 * Runnable with no state whose run body only throws.
 */
package com.huawei.ahdp.session;

class VmActivity$36 implements Runnable {
    public void run() {
        throw null;
    }
}

/*
 * Stateless Runnable; its run body is a lone throw.
 */
package com.huawei.ahdp.session;

class VmActivity$45 implements Runnable {
    public void run() {
        throw null;
    }
}

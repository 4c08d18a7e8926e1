/*
 * Stateless Runnable; run does nothing but throw.
 */
package com.huawei.ahdp.session;

class VmActivity$38 implements Runnable {
    public void run() {
        throw null;
    }
}

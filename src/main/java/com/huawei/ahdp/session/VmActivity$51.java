/*
 * Stateless Runnable; run throws as soon as it runs.
 */
package com.huawei.ahdp.session;

class VmActivity$51 implements Runnable {
    public void run() {
        throw null;
    }
}

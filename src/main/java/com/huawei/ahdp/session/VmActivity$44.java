/*
 * Runnable whose run method throws as soon as it runs.
 */
package com.huawei.ahdp.session;

class VmActivity$44 implements Runnable {
    public void run() {
        throw null;
    }
}

/*
 * Runnable whose run method consists of one throw.
 */
package com.huawei.ahdp.session;

class VmActivity$54 implements Runnable {
    public void run() {
        throw null;
    }
}

/*
 * Runnable that builds an empty list and then throws at once.
 */
package com.huawei.ahdp.session;

import java.util.ArrayList;

class VmActivity$22 implements Runnable {
    public void run() {
        new ArrayList<String>();
        throw null;
    }
}

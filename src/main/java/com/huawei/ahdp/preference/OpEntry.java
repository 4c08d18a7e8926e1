/*
 * Builds operation entries whose Bundle holds a key under "key_key" and an operation type code, 1
 * or 2, under "key_op_type".
 */
package com.huawei.ahdp.preference;

import android.os.Bundle;

class OpEntry {
    public static OpEntry createOpType1Entry(String key) {
        OpEntry e = new OpEntry();
        e.bundle.putString("key_key", key);
        e.bundle.putInt("key_op_type", 1);
        return e;
    }

    public static OpEntry createOpType2Entry(String key) {
        OpEntry e = new OpEntry();
        e.bundle.putString("key_key", key);
        e.bundle.putInt("key_op_type", 2);
        return e;
    }



    public OpEntry() {
        bundle = new Bundle();
    }

    // 不初始化 bundle 的构造方法
    public OpEntry(int i) {
    }
    /**
     * Created only by the no-argument constructor, which both factories call before writing to it.
     */
    public Bundle bundle;
};

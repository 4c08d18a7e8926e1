package com.huawei.ahdp.wi.cs;

/**
 * Response of rebootVm (restart or force restart of a desktop).
 */
public class RebootVmRsp {
    private int resultCode;

    public int getResultCode() {
        return this.resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }
}

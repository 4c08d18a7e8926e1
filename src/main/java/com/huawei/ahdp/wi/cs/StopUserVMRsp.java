package com.huawei.ahdp.wi.cs;

/**
 * Response of stopVm (force shutdown of a desktop).
 */
public class StopUserVMRsp {
    private int resultCode;

    public int getResultCode() {
        return this.resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }
}

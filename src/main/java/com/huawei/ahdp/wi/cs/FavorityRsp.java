package com.huawei.ahdp.wi.cs;

/**
 * Response of dealFavoriteApp: only the result tells whether the favourite was changed.
 */
public class FavorityRsp {
    private int resultCode;

    public int getResultCode() {
        return this.resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }
}

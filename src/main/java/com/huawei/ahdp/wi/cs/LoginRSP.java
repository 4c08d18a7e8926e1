/*
 * Holds the login answer's result code, token and user name, along with the raw JSON text of the
 * answer.
 */
package com.huawei.ahdp.wi.cs;

/**
 * Answer of the WI login (and of changePwd, which only sets resultCode).
 */
public class LoginRSP {
    private int resultCode;

    /**
     * Null until setTokenId is called.
     */
    private String tokenId;

    private String userName;

    private String jsonRsp;

    public int getResultCode() {
        return this.resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getTokenId() {
        return this.tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public String getUserName() {
        return this.userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Stores the raw answer text. This class has no getter that returns it.
     */
    public void setJsonRsp(String jsonRsp) {
        this.jsonRsp = jsonRsp;
    }
}

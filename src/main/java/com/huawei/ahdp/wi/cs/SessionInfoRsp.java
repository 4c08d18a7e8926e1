/*
 * Holds the result code and the session list of the answer. The list is null until
 * setSessionInfoList is called.
 */
package com.huawei.ahdp.wi.cs;

import java.util.ArrayList;
import java.util.List;

/**
 * Response of getSessionByUserName: the user's sessions on the server.
 */
public class SessionInfoRsp {
    private int resultCode;

    private ArrayList<SessionInfo> sessionInfoList;

    public int getResultCode() {
        return this.resultCode;
    }

    /**
     * Returns the stored list itself under the List type, so changes made by the caller change
     * this response.
     */
    public List<SessionInfo> getSessionInfoList() {
        return this.sessionInfoList;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setSessionInfoList(ArrayList<SessionInfo> sessionInfoList) {
        this.sessionInfoList = sessionInfoList;
    }
}

package com.huawei.ahdp.wi.cs;

/**
 * One session of the user on the server, from getSessionByUserName. Type 2 is an application
 * session.
 */
public class SessionInfo {
    private int sessionType;

    private String sessionInfoId;

    public String getSessionInfoId() {
        return this.sessionInfoId;
    }

    public int getSessionType() {
        return this.sessionType;
    }

    public void setSessionInfoId(String sessionInfoId) {
        this.sessionInfoId = sessionInfoId;
    }

    public void setSessionType(int sessionType) {
        this.sessionType = sessionType;
    }
}

/*
 * Holds the fields of the server-info answer as plain state with getters and setters and no
 * validation. Every field except domainNum starts at its Java default (0, false or null). For
 * those fields, an answer that leaves one out looks the same as an answer that sends zero, false
 * or nothing.
 */
package com.huawei.ahdp.wi.cs;

/**
 * Answer of getServerInfos: what the WI server offers and how the client should log in.
 * domainNum stays -1 when the server does not send it.
 */
public class GetServerInfoRsp {
    /**
     * Defaults to 0, so an answer with no result code reads the same as one that sends 0.
     */
    private int resultCode;

    private String resultDesc;

    private String versionName;

    private int uiStyle;

    private String clientAcType;

    /**
     * A sent count replaces the -1, so a caller can test for -1 to tell "not sent" apart from a
     * sent 0.
     */
    private int domainNum = -1;

    /**
     * A plain boolean: it cannot record "not sent", which reads as false.
     */
    private boolean mobileAutoLogin;

    private int logintype;

    private int smsOTPAuth;

    /**
     * Kept as text rather than a boolean, so a missing value stays null and is distinct from any
     * value the server sends.
     */
    private String anonymousFlag;

    /**
     * The English and Chinese notices are stored separately, and either can be null on its own.
     */
    private String noticeEN;

    private String noticeZH;

    /**
     * Defaults to false, so an answer without this field reads as "no verification code".
     */
    private boolean hasvcode;

    private int downloadFlag;

    /**
     * Stored as received text. No version comparison or parsing is done here.
     */
    private String androidClientVersion;

    private String clientDownloadPath;

    private String cloudMode;

    public int getResultCode() {
        return this.resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultDesc() {
        return this.resultDesc;
    }

    public void setResultDesc(String resultDesc) {
        this.resultDesc = resultDesc;
    }

    public String getVersionName() {
        return this.versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public int getUiStyle() {
        return this.uiStyle;
    }

    public void setUiStyle(int uiStyle) {
        this.uiStyle = uiStyle;
    }

    public String getClientAcType() {
        return this.clientAcType;
    }

    public void setClientAcType(String clientAcType) {
        this.clientAcType = clientAcType;
    }

    public int getDomainNum() {
        return this.domainNum;
    }

    public void setDomainNum(int domainNum) {
        this.domainNum = domainNum;
    }

    /**
     * Returns the stored boolean directly, so a value that was never set reads as false.
     */
    public boolean getMobileAutoLogin() {
        return this.mobileAutoLogin;
    }

    public void setMobileAutoLogin(boolean mobileAutoLogin) {
        this.mobileAutoLogin = mobileAutoLogin;
    }

    public int getLogintype() {
        return this.logintype;
    }

    public void setLogintype(int logintype) {
        this.logintype = logintype;
    }

    public int getSmsOTPAuth() {
        return this.smsOTPAuth;
    }

    public void setSmsOTPAuth(int smsOTPAuth) {
        this.smsOTPAuth = smsOTPAuth;
    }

    public String getAnonymousFlag() {
        return this.anonymousFlag;
    }

    public void setAnonymousFlag(String anonymousFlag) {
        this.anonymousFlag = anonymousFlag;
    }

    public String getNoticeEN() {
        return this.noticeEN;
    }

    public void setNoticeEN(String noticeEN) {
        this.noticeEN = noticeEN;
    }

    public String getNoticeZH() {
        return this.noticeZH;
    }

    public void setNoticeZH(String noticeZH) {
        this.noticeZH = noticeZH;
    }

    public boolean isHasvcode() {
        return this.hasvcode;
    }

    public void setHasvcode(boolean hasvcode) {
        this.hasvcode = hasvcode;
    }

    public int getDownloadFlag() {
        return this.downloadFlag;
    }

    public void setDownloadFlag(int downloadFlag) {
        this.downloadFlag = downloadFlag;
    }

    public String getAndroidClientVersion() {
        return this.androidClientVersion;
    }

    public void setAndroidClientVersion(String androidClientVersion) {
        this.androidClientVersion = androidClientVersion;
    }

    public String getClientDownloadPath() {
        return this.clientDownloadPath;
    }

    public void setClientDownloadPath(String clientDownloadPath) {
        this.clientDownloadPath = clientDownloadPath;
    }

    public String getCloudMode() {
        return this.cloudMode;
    }

    public void setCloudMode(String cloudMode) {
        this.cloudMode = cloudMode;
    }
}

package com.huawei.ahdp.wi.cs;

/**
 * Answer of authConfig. domainNames is the raw text the server sent (a JSON array or one name);
 * the split names are set into formatDomainNames by the caller.
 */
public class GetAuthInfoRsp {
    private int resultCode;

    private boolean multiDomainFlag;

    private String domainNames;

    private String[] formatDomainNames;

    public int getResultCode() {
        return this.resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public boolean isMultiDomainFlag() {
        return this.multiDomainFlag;
    }

    public void setMultiDomainFlag(boolean multiDomainFlag) {
        this.multiDomainFlag = multiDomainFlag;
    }

    public String getDomainNames() {
        return this.domainNames;
    }

    public void setDomainNames(String domainNames) {
        this.domainNames = domainNames;
    }

    public String[] getFormatDomainNames() {
        return this.formatDomainNames;
    }

    public void setFormatDomainNames(String[] formatDomainNames) {
        this.formatDomainNames = formatDomainNames;
    }
}

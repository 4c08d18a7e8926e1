/*
 * Mutable holder for the access address, user name, enterprise ID and password that the login
 * calls check and send; every field stays null until it is set.
 */
package com.huawei.ahdp.sdk;

/**
 * 登录信息
 *
 */
public class HdpLoginInfo {
    private String accessAddress;
    private String userName;
    private String enterpriseID;
    /**
     * The password is kept as a char[], and the setter and getter pass the same array reference,
     * so clearing that array elsewhere clears it here too.
     */
    private char[] passwd;

    public String getAccessAddress() {
        return accessAddress;
    }

    public String getEnterpriseID() {
        return enterpriseID;
    }

    public char[] getPasswd() {
        return passwd;
    }

    public String getUserName() {
        return userName;
    }

    public void setAccessAddress(String accessAddress) {
        this.accessAddress = accessAddress;
    }

    public void setEnterpriseID(String enterpriseID) {
        this.enterpriseID = enterpriseID;
    }

    public void setPasswd(char[] passwd) {
        this.passwd = passwd;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

}

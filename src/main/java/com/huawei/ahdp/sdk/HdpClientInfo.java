/*
 * Mutable holder for the client's IP address, MAC address and version string, each null until set.
 * The login, VM-list and VM-login requests read it, and most of them add a value to the request
 * only when that value is non-empty.
 */
package com.huawei.ahdp.sdk;

/**
 * 客户端信息
 *
 */
public class HdpClientInfo {

    /**
     * 客户端IP地址
     *
     */
    private String clientIp;

    /**
     * 客户端MAC地址
     *
     */
    private String clientMac;

    /**
     * 客户端版本号
     *
     */
    private String clientVersion;


    public String getClientIp() {
        return clientIp;
    }

    public String getClientMac() {
        return clientMac;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public void setClientMac(String clientMac) {
        this.clientMac = clientMac;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }
}

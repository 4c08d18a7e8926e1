/*
 * Holds the fields of an application logon response, filled through setters, and toCmd turns them
 * into a hwcloud launch URI. toCmd appends each field as a query pair in a fixed order.
 * StringBuilder.append writes a null field as the text "null"; the target address is the one
 * exception, since a null address is left out. Only resultCode and sessionType can be read back;
 * every other field is used only by toCmd.
 */
package com.huawei.ahdp.wi.cs;

/**
 * Logon response of an application (getApploginInfo). It carries the same launch ticket as
 * VmLogonRsp; sessionType is text here, "2" for an application session.
 */
public class AppLogonRsp {
    private int resultCode;

    private String transactionId;

    private String loginTicket, clientAuth, linkType, agentVersion;

    private String address, addressTicket, machineName, gwIp, gwIps;

    private String sessionType;

    private String userName;

    public int getResultCode() {
        return this.resultCode;
    }

    public String getSessionType() {
        return this.sessionType;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAddressTicket(String addressTicket) {
        this.addressTicket = addressTicket;
    }

    public void setAgentVersion(String agentVersion) {
        this.agentVersion = agentVersion;
    }

    public void setClientAuth(String clientAuth) {
        this.clientAuth = clientAuth;
    }

    public void setGwIp(String gwIp) {
        this.gwIp = gwIp;
    }

    public void setGwIps(String gwIps) {
        this.gwIps = gwIps;
    }

    public void setLinkType(String linkType) {
        this.linkType = linkType;
    }

    public void setLoginTicket(String loginTicket) {
        this.loginTicket = loginTicket;
    }

    public void setMachineName(String machineName) {
        this.machineName = machineName;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setSessionType(String sessionType) {
        this.sessionType = sessionType;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Builds the hwcloud launch URI like VmLogonRsp.toCmd, but ends with "&farmId=" so that the
     * caller appends the farm id and the user SID. linkType must be set.
     */
    public String toCmd() {
        StringBuilder strBuilder = new StringBuilder();
        // useGw is 0 only when linkType is "direct" in any letter case; any other value, including
        // "gw", gives 1.
        strBuilder.append("hwcloud://localhost").append("/useGw=")
                .append(linkType.equalsIgnoreCase("direct") ? "0" : "1");
        strBuilder.append("&loginTicket=").append(loginTicket);
        strBuilder.append("&clientAuth=").append(clientAuth);
        // "host:port" gives both keys, text without a colon gives empty keys, null omits them.
        String target = linkType.equals("gw") ? this.gwIp : this.address;
        String key = linkType.equals("gw") ? "gw" : "vm";
        if (target != null) {
            // split drops trailing empty strings, so "host:" gives one part and empty keys. A
            // target with extra colons keeps the first two parts, so "a:b:c" gives a and b.
            String[] hostPort = target.split(":");
            strBuilder.append("&").append(key).append("Ip=").append(hostPort.length >= 2 ? hostPort[0] : "");
            strBuilder.append("&").append(key).append("Port=").append(hostPort.length >= 2 ? hostPort[1] : "");
        }
        strBuilder.append("&addressTicket=").append(addressTicket);
        strBuilder.append("&vmName=").append(machineName);
        // domain is always sent with an empty value.
        strBuilder.append("&domain=");
        strBuilder.append("&transactionId=").append(transactionId);
        strBuilder.append("&sessionType=").append(sessionType);
        strBuilder.append("&userName=").append(userName);
        strBuilder.append("&gwIps=").append(gwIps);
        strBuilder.append("&agentVersion=").append(agentVersion);
        strBuilder.append("&farmId=");
        return strBuilder.toString();
    }
}

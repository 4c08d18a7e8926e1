package com.huawei.ahdp.wi.cs;

import com.huawei.ahdp.utils.KmcEncrypter;

public class VmLogonRsp {
    private int resultCode;

    private String resultDesc;

    private String transactionId;

    private String loginTicket, clientAuth, linkType, agentVersion;

    /**
     * address and gwIp are expected as "host:port" text; toCmd splits them on ':' into separate
     * parameters.
     */
    private String address, addressTicket, machineName, gwIp, gwIps, accessAddr, companyId, desktopSid;

    private int sessionType;

    private String tenantId;

    /**
     * Holds ciphertext produced by KmcEncrypter.encrypt, never the plain token; read it through
     * getTokenV2.
     */
    private String tokenV2;

    private String userName;

    private String jsonRsp;

    public String getAddress() {
        return this.address;
    }

    public String getAddressTicket() {
        return this.addressTicket;
    }

    public String getAgentVersion() {
        return this.agentVersion;
    }

    public String getClientAuth() {
        return this.clientAuth;
    }

    public String getGwIp() {
        return this.gwIp;
    }

    public String getGwIps() {
        return this.gwIps;
    }

    public String getJsonRsp() {
        return this.jsonRsp;
    }

    public String getLinkType() {
        return this.linkType;
    }

    public String getLoginTicket() {
        return this.loginTicket;
    }

    public String getMachineName() {
        return this.machineName;
    }

    public int getResultCode() {
        return this.resultCode;
    }

    public String getResultDesc() {
        return this.resultDesc;
    }

    public int getSessionType() {
        return this.sessionType;
    }

    /**
     * Decrypts on each call rather than caching, so the plain token exists only in the returned
     * string.
     */
    public String getTokenV2() {
        String decrptToken = "";
        decrptToken = KmcEncrypter.decrypt(this.tokenV2);
        return decrptToken;
    }

    public String getTransactionId() {
        return this.transactionId;
    }

    public void setAccessAddr(String accessAddr) {
        this.accessAddr = accessAddr;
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

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public void setDesktopSid(String desktopSid) {
        this.desktopSid = desktopSid;
    }

    public void setGwIp(String gwIp) {
        this.gwIp = gwIp;
    }

    public void setGwIps(String gwIps) {
        this.gwIps = gwIps;
    }

    public void setJsonRsp(String jsonRsp) {
        this.jsonRsp = jsonRsp;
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

    public void setResultDesc(String resultDesc) {
        this.resultDesc = resultDesc;
    }

    public void setSessionType(int sessionType) {
        this.sessionType = sessionType;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    /**
     * Encrypts before storing, so the field holds only the encrypted form.
     */
    public void setTokenV2(String token) {
        this.tokenV2 = KmcEncrypter.encrypt(token);
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * linkType must be set before this is called, because it is dereferenced first. useGw is 0
     * only when linkType equals "direct" ignoring case; for example "Direct" gives useGw=0 and
     * "gw" gives useGw=1. Exactly one of the two endpoint blocks below runs.
     */
    public String toCmd(String farmId) {
        String cmd;
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("hwcloud://localhost").append("/useGw=")
                .append(linkType.equalsIgnoreCase("direct") ? "0" : "1");
        strBuilder.append("&loginTicket=").append(loginTicket);
        strBuilder.append("&clientAuth=").append(clientAuth);
        // cmd is reassigned at several stages, but only the string rebuilt just before the return
        // is handed back.
        cmd = strBuilder.toString();

        // Every linkType other than exactly "gw" takes this branch. An address "a:b" gives
        // &vmIp=a&vmPort=b, and text after a second colon is dropped. An address with no colon
        // emits both keys with empty values. A null address emits neither key.
        if (!linkType.equals("gw")) {
            if (this.address != null) {
                String[] address = this.address.split(":");
                if (address.length >= 2) {
                    strBuilder.append("&vmIp=").append(address[0]);
                    strBuilder.append("&vmPort=").append(address[1]);
                    cmd = strBuilder.toString();
                } else {
                    strBuilder.append("&vmIp=");
                    strBuilder.append("&vmPort=");
                    cmd = strBuilder.toString();
                }
            }
        }

        // This mirrors the address handling for the gateway: "g:p" gives &gwIp=g&gwPort=p, no
        // colon gives empty values, and null omits both keys.
        if (linkType.equals("gw")) {
            if (this.gwIp != null) {
                String[] gwIp = this.gwIp.split(":");
                if (gwIp.length >= 2) {
                    strBuilder.append("&gwIp=").append(gwIp[0]);
                    strBuilder.append("&gwPort=").append(gwIp[1]);
                    cmd = strBuilder.toString();
                } else {
                    strBuilder.append("&gwIp=");
                    strBuilder.append("&gwPort=");
                    cmd = strBuilder.toString();
                }
            }
        }

        // StringBuilder.append writes a null String as the text "null", so any unset field below
        // appears literally as "null" in the command. domain is always emitted empty.
        strBuilder.append("&addressTicket=").append(addressTicket);
        strBuilder.append("&vmName=").append(machineName);
        strBuilder.append("&domain=");
        strBuilder.append("&transactionId=").append(transactionId);
        strBuilder.append("&sessionType=").append(sessionType);
        strBuilder.append("&farmId=").append(farmId);
        strBuilder.append("&userName=").append(userName);
        strBuilder.append("&gwIps=").append(gwIps);
        strBuilder.append("&agentVersion=").append(agentVersion);
        strBuilder.append("&wiUrl=").append(accessAddr);
        strBuilder.append("&companyId=").append(companyId);
        strBuilder.append("&machineSid=").append(desktopSid);
        strBuilder.append("&tenantId=").append(tenantId);
        // This goes through getTokenV2, so the command carries the decrypted token.
        strBuilder.append("&token=").append(getTokenV2());

        cmd = strBuilder.toString();

        return cmd;
    }
}

/*
 * Plain data holder describing one server entry and login attempt, filled by UserLoginActivity and
 * handed to LoginUtil.
 */
package com.huawei.ahdp.impl.wi;

public class UserLoginInfo {
    /**
     * -1 means the entry has no saved database row yet.
     */
    public int keyId;

    public String serverName;
    public String serverUrl;

    public String userName;
    public String password;
    public String domainName;

    public int ignoreCert;
    /**
     * The activity treats only 1 as "remember password".
     */
    public int rememberPassword;
    public String apnSettings;
    public String companyId;
    public boolean online;
    public boolean multipleDomain;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("key_id: ").append(keyId);
        sb.append(", ServerName: ").append(serverName);
        sb.append(", ServerURL: ").append(serverUrl);
        sb.append(", IgnoreCert: ").append(ignoreCert);
        sb.append(", ApnSetting: ").append(apnSettings);
        sb.append(", isMultipleDomain:").append(multipleDomain);
        return sb.toString();
    }
}

package com.huawei.ahdp.wi.cs;

/**
 * Icon of one application from getAppIcon, as Base64 image text.
 */
public class IconInfoModel {
    private String appId;

    private String icon;

    public String getAppId() {
        return this.appId;
    }

    public String getIcon() {
        return this.icon;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}

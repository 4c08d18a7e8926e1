package com.huawei.ahdp.wi.cs;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Response of getAppIcon: one icon per application asked for.
 */
public class GetAppIconRsp {
    private ArrayList<IconInfoModel> iconInfos;

    public Collection<IconInfoModel> getIconInfos() {
        return this.iconInfos;
    }

    public void setIconInfos(ArrayList<IconInfoModel> iconInfos) {
        this.iconInfos = iconInfos;
    }
}

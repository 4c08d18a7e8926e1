package com.huawei.ahdp.wi.cs;

import android.text.TextUtils;

import com.huawei.ahdp.utils.pinyin.ChineseToPinYin;

import java.util.ArrayList;

/**
 * Answer of getVmList: the desktops (vms), or with queryType 1 the applications (appInfos).
 */
public class GetVMListRsp {
    private int resultCode;

    private String resultDesc;

    private ArrayList<VmModel> vms;

    private ArrayList<AppModel> appInfos;

    private String jsonRsp;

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

    public ArrayList<VmModel> getVms() {
        return this.vms;
    }

    public void setVms(ArrayList<VmModel> vms) {
        this.vms = vms;
    }

    public ArrayList<AppModel> getAppInfos() {
        return this.appInfos;
    }

    public void setAppInfos(ArrayList<AppModel> appInfos) {
        this.appInfos = appInfos;
    }

    public void setJsonRsp(String jsonRsp) {
        this.jsonRsp = jsonRsp;
    }

    /**
     * Gives every application the pinyin spelling of its name, which the app search matches.
     */
    public void setHanYuPinYin() {
        if (appInfos == null) {
            return;
        }
        for (AppModel app : appInfos) {
            if (app.getName() != null) {
                app.setHanYuPinYin(ChineseToPinYin.cn2Spell(app.getName()));
            }
        }
    }

    /**
     * An empty category name means no category: the app goes to the default group.
     */
    public void setAppCgyName() {
        if (appInfos == null) {
            return;
        }
        for (AppModel app : appInfos) {
            if (TextUtils.isEmpty(app.getAppCgyName())) {
                app.setAppCgyName(null);
            }
        }
    }
}

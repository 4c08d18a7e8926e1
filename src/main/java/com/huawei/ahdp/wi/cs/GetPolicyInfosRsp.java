/*
 * Carries the getPolicyInfos answer: a result code and the list of policies, set by the caller and
 * read back unchanged.
 */
package com.huawei.ahdp.wi.cs;

import java.util.ArrayList;

/**
 * Answer of getPolicyInfos.
 */
public class GetPolicyInfosRsp {
    private int resultCode;

    /**
     * Null until setPolicyGroups is called.
     */
    private ArrayList<PolicyModel> policyGroups;

    public int getResultCode() {
        return this.resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public ArrayList<PolicyModel> getPolicyGroups() {
        return this.policyGroups;
    }

    public void setPolicyGroups(ArrayList<PolicyModel> policyGroups) {
        this.policyGroups = policyGroups;
    }
}

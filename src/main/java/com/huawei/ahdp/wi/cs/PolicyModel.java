package com.huawei.ahdp.wi.cs;

/**
 * One policy of getPolicyInfos: the platform it applies to, its type and its rule text.
 */
public class PolicyModel {
    private String apply;

    private String type;

    private String rule;

    public String getApply() {
        return this.apply;
    }

    public void setApply(String apply) {
        this.apply = apply;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRule() {
        return this.rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }
}

/*
 * Holds one desktop's fields, all stored as strings, with plain getters and setters and no parsing
 * or checks. Each field is null until its setter is called. A caller testing the state, type or a
 * flag therefore sees null when the value was never set, and must compare the text with equals
 * rather than ==.
 */
package com.huawei.ahdp.wi.cs;

/**
 * One desktop of getVmList.
 */
public class VmModel {
    private String sid;

    private String dgId;

    private String name;

    /**
     * Kept as text, so comparisons against state values must be string comparisons.
     */
    private String state;

    private String type;

    private String groupId;

    /**
     * Stored per desktop, as received, with no link to any other field.
     */
    private String vmDomain;

    private String farmId;

    private String platformKind;

    private String osType;

    /**
     * A flag kept as text. It is not converted to a number or boolean here, so a missing value is
     * null rather than false.
     */
    private String groupVmOpFlag;

    /**
     * Text value, null until setIsFistStaticGroup is called.
     */
    private String isFistStaticGroup;

    public String getSid() {
        return this.sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getDgId() {
        return this.dgId;
    }

    public void setDgId(String dgId) {
        this.dgId = dgId;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns null if setState was never called.
     */
    public String getState() {
        return this.state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getGroupId() {
        return this.groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getVmDomain() {
        return this.vmDomain;
    }

    public void setVmDomain(String vmDomain) {
        this.vmDomain = vmDomain;
    }

    public String getFarmId() {
        return this.farmId;
    }

    public void setFarmId(String farmId) {
        this.farmId = farmId;
    }

    public String getPlatformKind() {
        return this.platformKind;
    }

    public void setPlatformKind(String platformKind) {
        this.platformKind = platformKind;
    }

    public String getOsType() {
        return this.osType;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public String getGroupVmOpFlag() {
        return this.groupVmOpFlag;
    }

    public void setGroupVmOpFlag(String groupVmOpFlag) {
        this.groupVmOpFlag = groupVmOpFlag;
    }

    public String getIsFistStaticGroup() {
        return this.isFistStaticGroup;
    }

    public void setIsFistStaticGroup(String isFistStaticGroup) {
        this.isFistStaticGroup = isFistStaticGroup;
    }
}

/*
 * Holds one application's fields plus its icon bitmap, and moves them between processes as a
 * Parcel. writeToParcel and the Parcel constructor walk the same fixed field order, and CREATOR
 * rebuilds instances through that constructor. The getters and setters store and return values
 * with no checks, so every field stays at its Java default (null or 0) until it is set or read
 * from a parcel.
 */
package com.huawei.ahdp.wi.cs;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One application: an entry of the WI app list (getVmList with queryType 1), or a running
 * application window of a session, which the native library reports (appWindowsId, state "0" =
 * visible). Parcelable so that {@link App} can cross the VM service binder.
 */
public class AppModel implements Parcelable {
    private String appId;

    private String name;

    private String farmId;

    private String resourcePoolId;

    private String appGroupId;

    private int appType;

    private String userSid;

    private int favoriteFlag;

    private String appCgyName;

    private String hanYuPinYin;

    private String state;

    /**
     * Boxed rather than int so that "no window" can be null. writeValue and readValue carry that
     * null across the parcel.
     */
    private Integer appWindowsId;

    /**
     * Written with writeParcelable, so the bitmap's pixels travel inside the parcel together with
     * the text fields.
     */
    private Bitmap icon;

    public AppModel() {
    }

    /**
     * Reads must follow writeToParcel's order exactly, because a Parcel has no field names. For
     * example, swapping the appType and userSid reads would make readInt consume string data, and
     * every later field would come out shifted or garbled.
     */
    protected AppModel(Parcel in) {
        appId = in.readString();
        name = in.readString();
        farmId = in.readString();
        resourcePoolId = in.readString();
        appGroupId = in.readString();
        appType = in.readInt();
        userSid = in.readString();
        favoriteFlag = in.readInt();
        appCgyName = in.readString();
        hanYuPinYin = in.readString();
        state = in.readString();
        // readValue returns Object, so the cast is needed. A value written as null comes back as
        // null, so the cast never unboxes and cannot throw here.
        appWindowsId = (Integer) in.readValue(Integer.class.getClassLoader());
        icon = in.readParcelable(Bitmap.class.getClassLoader());
    }

    /**
     * The Parcelable mechanism looks this field up by the name CREATOR, so it must stay public,
     * static and named exactly this. createFromParcel hands all reading to the protected
     * constructor.
     */
    public static final Creator<AppModel> CREATOR = new Creator<AppModel>() {
        @Override
        public AppModel createFromParcel(Parcel in) {
            return new AppModel(in);
        }

        @Override
        public AppModel[] newArray(int size) {
            return new AppModel[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0, so no special content flags are reported for this object.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appId);
        dest.writeString(name);
        dest.writeString(farmId);
        dest.writeString(resourcePoolId);
        dest.writeString(appGroupId);
        dest.writeInt(appType);
        dest.writeString(userSid);
        dest.writeInt(favoriteFlag);
        dest.writeString(appCgyName);
        dest.writeString(hanYuPinYin);
        dest.writeString(state);
        // writeValue writes a type marker before the value, which lets a null Integer round-trip.
        // writeInt could not take null, and unboxing the field would throw.
        dest.writeValue(appWindowsId);
        dest.writeParcelable(icon, flags);
    }

    public String getAppId() {
        return this.appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFarmId() {
        return this.farmId;
    }

    public void setFarmId(String farmId) {
        this.farmId = farmId;
    }

    public String getResourcePoolId() {
        return this.resourcePoolId;
    }

    public void setResourcePoolId(String resourcePoolId) {
        this.resourcePoolId = resourcePoolId;
    }

    public String getAppGroupId() {
        return this.appGroupId;
    }

    public void setAppGroupId(String appGroupId) {
        this.appGroupId = appGroupId;
    }

    public int getAppType() {
        return this.appType;
    }

    public void setAppType(int appType) {
        this.appType = appType;
    }

    public String getUserSid() {
        return this.userSid;
    }

    public void setUserSid(String userSid) {
        this.userSid = userSid;
    }

    public int getFavoriteFlag() {
        return this.favoriteFlag;
    }

    public void setFavoriteFlag(int favoriteFlag) {
        this.favoriteFlag = favoriteFlag;
    }

    public String getAppCgyName() {
        return this.appCgyName;
    }

    public void setAppCgyName(String appCgyName) {
        this.appCgyName = appCgyName;
    }

    public String getHanYuPinYin() {
        return this.hanYuPinYin;
    }

    public void setHanYuPinYin(String hanYuPinYin) {
        this.hanYuPinYin = hanYuPinYin;
    }

    public String getState() {
        return this.state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Integer getAppWindowsId() {
        return this.appWindowsId;
    }

    public void setAppWindowsId(Integer appWindowsId) {
        this.appWindowsId = appWindowsId;
    }

    public Bitmap getIcon() {
        return this.icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }
}

/*
 * Carries the settings for starting a shared space, which are three on/off switches, a media mode
 * number, an input mode number and a folder name, and makes them Parcelable so they can travel
 * inside an Intent or Bundle. Values are fixed when the object is constructed, because the class
 * has getters but no setters. The @Keep marks stop code shrinking from removing or renaming the
 * public constructor and getters. writeToParcel and the Parcel constructor must handle the same
 * six values in the same order.
 */
package com.huawei.ahdp.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

/**
 * 存储共享属性的类
 *
 */
public class HdpSharedConfig implements Parcelable {
    /**
     * 标识是否启用分享密码的开关
     */
    private boolean mIsPasswordEnable = true;

    /**
     * 标识是否启用远程控制的开关
     */
    private boolean mIsRemoteCtlEnable = true;

    /**
     * 标识是否启用匿名分享的开关
     */
    private boolean mIsAllowAnonymous = false;

    /**
     * 存储媒体带宽模式
     */
    private int mMediaType = 1;

    /**
     * 存储输入控制模式
     */
    private int mInputMode = 1;

    /**
     * 共享内容的文件夹路径
     */
    private String mSharedSpaceName = "shared";

    /**
     * 构造函数
     *
     * @param isPasswordEnable  boolean 是否启用分享密码的开关
     * @param isRemoteCtlEnable boolean 是否启用远程控制的开关
     * @param isAllowAnonymous  boolean 是否启用匿名分享的开关
     * @param mediaType         int 媒体带宽模式
     * @param inputMode         int 输入控制模式
     * @param sharedSpaceName   String 共享内容的文件夹路径
     */
    @Keep
    public HdpSharedConfig(boolean isPasswordEnable, boolean isRemoteCtlEnable, boolean isAllowAnonymous, int mediaType, int inputMode, String sharedSpaceName) {
        // Every argument is stored as given; sharedSpaceName may be null, and Parcel.writeString
        // and readString carry a null string through unchanged.
        mIsPasswordEnable = isPasswordEnable;
        mIsRemoteCtlEnable = isRemoteCtlEnable;
        mIsAllowAnonymous = isAllowAnonymous;
        mMediaType = mediaType;
        mInputMode = inputMode;
        mSharedSpaceName = sharedSpaceName;
    }

    /**
     * 获取输入控制模式
     *
     * @return return 输入控制模式
     */
    @Keep
    public int getInputMode() {
        return this.mInputMode;
    }

    /**
     * 获取匿名分享的开关的状态
     *
     * @return return 是否启用匿名分享的开关
     */
    @Keep
    public boolean getIsAllowAnonymous() {
        return this.mIsAllowAnonymous;
    }

    /**
     * 获取分享密码的开关的状态
     *
     * @return return 是否启用分享密码的开关
     */
    @Keep
    public boolean getIsPasswordEnable() {
        return this.mIsPasswordEnable;
    }

    /**
     * 获取远程控制的开关的状态
     *
     * @return return 是否启用远程控制的开关
     */
    @Keep
    public boolean getIsRemoteCtlEnable() {
        return this.mIsRemoteCtlEnable;
    }

    /**
     * 获取媒体带宽模式
     *
     * @return return 媒体带宽模式
     */
    @Keep
    public int getMediaType() {
        return this.mMediaType;
    }

    /**
     * 获取共享内容的文件夹
     *
     * @return return 共享内容的文件夹
     */
    @Keep
    public String getSharedSpaceName() {
        return this.mSharedSpaceName;
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans are written as the ints 1 or 0, and the reader treats any non-zero int as true.
        // The order must match the reads exactly: swapping two of these lines would, for example,
        // hand the remote-control flag to the password field.
        dest.writeInt(mIsPasswordEnable ? 1 : 0);
        dest.writeInt(mIsRemoteCtlEnable ? 1 : 0);
        dest.writeInt(mIsAllowAnonymous ? 1 : 0);
        dest.writeInt(mMediaType);
        dest.writeInt(mInputMode);
        dest.writeString(mSharedSpaceName);
    }

    /**
     * 构造函数
     *
     * @param in 内存信息
     */
    protected HdpSharedConfig(Parcel in) {
        // Reads back in the write order: three flag ints, then the media type, then the input
        // mode, then the folder name.
        mIsPasswordEnable = in.readInt() != 0;
        mIsRemoteCtlEnable = in.readInt() != 0;
        mIsAllowAnonymous = in.readInt() != 0;
        mMediaType = in.readInt();
        mInputMode = in.readInt();
        mSharedSpaceName = in.readString();
    }

    /**
     * Android looks up this public static CREATOR field by name to rebuild instances, and
     * createFromParcel delegates to the protected Parcel constructor.
     */
    public static final Creator<HdpSharedConfig> CREATOR = new Creator<HdpSharedConfig>() {
        @Override
        public HdpSharedConfig createFromParcel(Parcel in) {
            return new HdpSharedConfig(in);
        }

        @Override
        public HdpSharedConfig[] newArray(int size) {
            // Returns an array of the requested length with every slot null.
            return new HdpSharedConfig[size];
        }
    };
}

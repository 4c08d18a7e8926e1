/*
 * Describes a USB device as the session sees it, including its name, ids, port, hub and uuid
 * bytes, a native handle, and a state code from the DEV_ constants. The two static helpers map a
 * state code to whether the device can be selected or shown. writeToParcel and the Parcel
 * constructor share one field order, so the object can pass through a Parcel, with CREATOR wiring
 * that constructor into the Parcelable mechanism. Any field added to one side must be added at the
 * same position on the other.
 */
package com.huawei.ahdptc.session;

import android.os.Parcel;
import android.os.Parcelable;

public class UsbInfo implements Parcelable {

    /**
     * mState holds one of these codes; 0 means connected.
     */
    public static final int DEV_CONNECTED = 0x00000000;

    public static final int DEV_STORAGE_READONLY = 0x00000001;

    public static final int DEV_FORBIDDEN = 0x00000002;

    public static final int DEV_FORBIDDEN_ID = 0x00000003;

    public static final int DEV_FORBIDDEN_CLASS = 0x00000004;

    public static final int DEV_FORBIDDEN_MOUSE = 0x00000005;

    public static final int DEV_FORBIDDEN_AUDIO = 0x00000006;

    public static final int DEV_FORBIDDEN_IMAGE = 0x00000007;

    public static final int DEV_FORBIDDEN_PRINTER = 0x00000008;

    public static final int DEV_FORBIDDEN_STORAGE = 0x00000009;

    public static final int DEV_FORBIDDEN_VIDEO = 0x0000000A;

    public static final int DEV_FORBIDDEN_BLUETOOTH = 0x0000000B;

    public static final int DEV_FORBIDDEN_WIRELESS = 0x0000000C;

    public static final int DEV_FORBIDDEN_DEFAULT = 0x0000000D;

    public static final int DEV_CAM_COMPRESS = 0x0000000E;

    public static final int DEV_OCCUPIED = 0x0000000F;

    public static final int DEV_GET_CONFIGDESC_FAILED = 0x00000010;

    public static final int DEV_FORBIDDEN_CHKBOX = 0x00000011;

    public static final int DEV_DRIVER_ERROR = 0x00000012;

    public static final int DEV_NOT_CONNECTED = 0x00000013;

    public static final int DEV_HUB = 0x00000014;

    public String mName;

    public int mState;

    public boolean mShared;

    public int mVid;

    public int mPid;

    public int mPort;

    public byte[] mHubId;

    public byte[] mUuid;

    public long mPhyObj;

    public static final Parcelable.Creator<UsbInfo> CREATOR = new Parcelable.Creator() {
        public UsbInfo createFromParcel(Parcel source) {
            return new UsbInfo(source);
        }

        public UsbInfo[] newArray(int size) {
            return new UsbInfo[size];
        }
    };

    /**
     * Returns true only for connected, read-only storage and checkbox-forbidden devices. Every
     * other code, including unknown values, gives false. showFromState accepts the same three
     * codes.
     */
    public static boolean selectableFromState(int state) {
        switch (state) {
        case UsbInfo.DEV_STORAGE_READONLY:
        case UsbInfo.DEV_FORBIDDEN_CHKBOX:
        case UsbInfo.DEV_CONNECTED:
            return true;
        }

        return false;
    }

    /**
     * 判断当前设备是否可显示
     */
    public static boolean showFromState(int state) {
        switch (state) {
        case UsbInfo.DEV_STORAGE_READONLY:
        case UsbInfo.DEV_FORBIDDEN_CHKBOX:
        case UsbInfo.DEV_CONNECTED:
            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        String str = "{ N: " + mName;

        str += ", state: " + mState + ", shared: " + mShared;
        // The ids print in lowercase hex without a prefix, so a vid of 0x1a shows as "1a".
        str += ", vid: " + Integer.toHexString(mVid) + ", pid: " + Integer.toHexString(mPid);
        str += ", port: " + mPort + " }";

        return str;
    }

    public UsbInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A 1 or 0 flag precedes the name so that a null name can be restored. A null or empty array
     * is written as a single 0 length, so an empty mHubId or mUuid reads back as null rather than
     * as an empty array.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        if (mName != null) {
            out.writeInt(1);
            out.writeString(mName);
        } else {
            out.writeInt(0);
        }

        out.writeInt(mState);
        out.writeInt(mShared ? 1 : 0);
        out.writeInt(mVid);
        out.writeInt(mPid);
        out.writeInt(mPort);

        if (null != mHubId && 0 < mHubId.length) {
            out.writeInt(mHubId.length);
            // The explicit length lets the reader size the array before readByteArray, which
            // requires the array length to match what was written.
            out.writeByteArray(mHubId);
        } else {
            out.writeInt(0);
        }

        if (null != mUuid && 0 < mUuid.length) {
            out.writeInt(mUuid.length);
            out.writeByteArray(mUuid);
        } else {
            out.writeInt(0);
        }

        out.writeLong(mPhyObj);
    }

    /**
     * Reads in exactly the order writeToParcel wrote. A name flag other than 1 leaves mName null,
     * and a zero length leaves the matching array null.
     */
    public UsbInfo(Parcel in) {
        int isNameValid = in.readInt();

        if (1 == isNameValid) {
            mName = in.readString();
        }

        mState = in.readInt();

        int isShared = in.readInt();

        // Any nonzero value counts as shared, not only 1.
        mShared = (isShared == 0) ? false : true;
        mVid = in.readInt();
        mPid = in.readInt();
        mPort = in.readInt();

        int len = in.readInt();
        if (len > 0) {
            mHubId = new byte[len];
            in.readByteArray(mHubId);
        }

        len = in.readInt();
        if (len > 0) {
            mUuid = new byte[len];
            in.readByteArray(mUuid);
        }

        mPhyObj = in.readLong();
    }
}

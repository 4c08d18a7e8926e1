/*
 * Parcelable holder of an AppModel and a count. The Parcel constructor must read fields in the
 * same order writeToParcel writes them: AppModel first, then the count.
 */
package com.huawei.ahdp.wi.cs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A running application of a session as the app lists show it: its {@link AppModel} and how many
 * windows it has.
 */
public class App implements Parcelable {
    private AppModel appinfo;

    private int count;

    public App() {
    }

    protected App(Parcel in) {
        // Uses AppModel's class loader so its parcelable can be rebuilt; an appinfo written as
        // null reads back as null.
        appinfo = in.readParcelable(AppModel.class.getClassLoader());
        count = in.readInt();
    }

    public static final Creator<App> CREATOR = new Creator<App>() {
        @Override
        public App createFromParcel(Parcel in) {
            return new App(in);
        }

        @Override
        public App[] newArray(int size) {
            return new App[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are carried in the parcel, so the flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(appinfo, flags);
        dest.writeInt(count);
    }

    public AppModel getAppinfo() {
        return this.appinfo;
    }

    public void setAppinfo(AppModel appinfo) {
        this.appinfo = appinfo;
    }

    public void setCount(int count) {
        this.count = count;
    }
}

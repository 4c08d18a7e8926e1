/*
 * Reads an integer from the app's manifest meta-data, returning 0 when the context is null, the
 * meta-data bundle is absent or the package lookup fails.
 */
package com.huawei.ahdp.impl.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.huawei.ahdp.utils.Log;

public class ConfigFileUtil {
    public static int getMetaIntData(Context context, String target) {
        if (context == null) {
            return 0;
        }
        try {
            String pkgName = context.getPackageName();
            // Flag 128 is PackageManager.GET_META_DATA; without it metaData would be null.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(pkgName, 128);
            if (appInfo.metaData == null) {
                return 0;
            }
            // Bundle.getInt gives 0 when the key is missing or not an int.
            return appInfo.metaData.getInt(target);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("ConfigFileUtil", "Get appid from meta data exception: " + e.getMessage());
            return 0;
        }
    }
}

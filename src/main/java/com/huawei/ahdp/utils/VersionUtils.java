/*
 * Compares dotted version strings to decide whether a packaged version is newer than the installed
 * app's version name, which getAppVersionName reads from the package manager. checkUpdate builds
 * on compareVersion and treats only a positive result as needing an update; errors count as no
 * update.
 */
package com.huawei.ahdp.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.huawei.ahdp.session.HwCloudParam;

/**
 * Version utility class to help check version info
 */
public class VersionUtils {

    private static final String TAG = "VersionUtils";

    public static final String HDP_VERSION_1_0 = "hpd_1.0";
    public static final String HDP_VERSION_2_0 = "hpd_2.0";

    /**
     * Check whether install package need update by version info
     *
     * @param context Application Context
     * @param versionInPackage Version info gotten from package
     * @return true: need update, false: don't need update
     */
    public static boolean checkUpdate(Context context, String versionInPackage) {
        // Null inputs mean no update.
        if(context == null || versionInPackage == null){
            return false;
        }
        boolean result = false;
        String appVersionName = getAppVersionName(context);
        int compareResult = 0;
        try {
            compareResult = compareVersion(versionInPackage, appVersionName);
        } catch (Exception e) {
            Log.e(TAG, "checkUpdate error:" + e);
        }

        if (compareResult > 0) {
            result = true;
        }
        return result;
    }

    /**
     * Compares segment by segment. A longer segment counts as larger, and segments of equal length
     * compare as text, so "10" beats "9" by length. Example: "1.10.2" against "1.9.5" gives 2-1=1
     * at the second segment. If all shared segments match, the segment count decides, so "1.2.1"
     * against "1.2" gives 1. Empty input returns 0, the same as equal.
     */
    public static int compareVersion(String targetVer, String baseVer) {
        if (TextUtils.isEmpty(targetVer) || TextUtils.isEmpty(baseVer)) {
            Log.e(TAG, "compareVersion error:illegal params.");
            return 0;
        }

        String[] versionArr1 = targetVer.split("\\.");
        String[] versionArr2 = baseVer.split("\\.");

        int minLen = Math.min(versionArr1.length, versionArr2.length);
        int diff = 0;
        for (int i = 0; i < minLen; i++) {
            diff = versionArr1[i].length() - versionArr2[i].length();
            if (diff != 0) {
                break;
            }
            diff = versionArr1[i].compareTo(versionArr2[i]);
            if (diff != 0) {
                break;
            }
        }
        // Only the sign of the result matters to callers; its size is a length or character
        // difference.
        diff = (diff != 0) ? diff
                : versionArr1.length - versionArr2.length;
        return diff;
    }

    /**
     * Get install package version
     *
     * @param context Application Context
     * @return Return App Version info
     */
    @Keep
    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            // A missing or empty version name falls back to the fixed default 1.5.10001. If the
            // lookup throws, the empty string is returned, and compareVersion then returns 0.
            if (versionName == null || versionName.length() <= 0) {
                versionName = "1.5.10001";
            }
        } catch (Exception e) {
            Log.e(TAG, "getAppVersionName error:" + e);
        }
        return versionName;
    }

    /**
     * Presence alone decides: any non-null item returns true and null returns false.
     */
    @Keep
    public static boolean isHdpV2(HwCloudParam item){
        if(item != null){
            return true;
        }
        return false;
    }
}

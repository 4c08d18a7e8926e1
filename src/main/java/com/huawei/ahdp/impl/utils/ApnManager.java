/*
 * Switches and restores the preferred mobile APN through the HUAWEI device-management SDK. Every
 * public APN call first checks isMdmSupported, which looks for a certificate entry in the app's
 * own package, and then requires this app's device admin to be active. startDeviceManager asks the
 * user to activate that admin, and the answer comes back to the activity under
 * REQUEST_ACTIVE_DEVICE_MANAGER. getApnList reads the APNs for the current SIM's mcc and mnc,
 * switchApn makes one of them preferred, and restoreDefaultApn goes back to an APN of type
 * default; the static defaultApnRestored flag links these last two across all instances.
 */
package com.huawei.ahdp.impl.utils;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.huawei.ahdp.R;
import com.huawei.ahdp.utils.Log;
import com.huawei.android.app.admin.DeviceControlManager;
import com.huawei.android.app.admin.DeviceNetworkManager;
import com.huawei.android.util.NoExtAPIException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ApnManager {
    /**
     * Request code passed to startActivityForResult when asking the user to activate the device
     * admin; the activity's onActivityResult receives it with the user's answer.
     */
    public static final int REQUEST_ACTIVE_DEVICE_MANAGER = 10000;

    private final static String TAG = "ApnManager";

    /**
     * Static, so every instance shares it. switchApn sets it false, and restoreDefaultApn acts
     * only while it is false, setting it true once a default APN is made preferred. Because it
     * starts true, restore does nothing until a switch has happened.
     */
    public static boolean defaultApnRestored = true;
    private DevicePolicyManager devicePolicyManager = null;

    private ComponentName adminComponent = null;

    private Activity activity = null;

    /**
     * Written as a side effect of each isMdmSupported call and read only for logging; every check
     * calls isMdmSupported again rather than reading this field.
     */
    private boolean mdmSupported = false;

    /**
     * <pre>
     * 功能描述: refresh mobile data.
     * </pre>
     */
    private void refreshMobileData() {
        // Turning mobile data off and then on brings the data connection up again after
        // setPreferApn. Failures are only logged, so the caller carries on as if the refresh
        // worked.
        Log.i(TAG, "Begin refreshMobileData");
        DeviceControlManager deviceControlMgr;
        try {
            deviceControlMgr = new DeviceControlManager();
            deviceControlMgr.turnOnMobiledata(adminComponent, false);
            deviceControlMgr.turnOnMobiledata(adminComponent, true);
        } catch (SecurityException e) {
            Log.e(TAG, "refreshMobileData exception: " + e.getMessage());
            return;
        } catch (NoExtAPIException e) {
            Log.e(TAG, "5Not support exception: " + e.getMessage());
            return;
        }
    }

    /**
     * ApnManager 构造函数
     *
     * @param activity Activity对象
     */
    public ApnManager(Activity activity) {
        this.activity = activity;
        // The same admin component is used for isAdminActive, for the activation request and for
        // every SDK call, so all of them refer to HDPDeviceReceiver.
        devicePolicyManager = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // 获取设备管理 adminComponent
        adminComponent = new ComponentName(this.activity, HDPDeviceReceiver.class);
    }

    /**
     * 根据当前活动的sim卡获取对应的apn列表
     *
     * @return apn描述列表
     */
    public List<String> getApnList() {
        // Returns null, not an empty list, on every failure: no MDM support, an inactive admin, a
        // SIM operator shorter than three characters, no APNs, or an SDK exception.
        if (!isMdmSupported() || devicePolicyManager == null || activity == null) {
            Log.w(TAG, "Invalid parameter, mIsSupportMDM: " + mdmSupported);
            return null;
        }

        if (!devicePolicyManager.isAdminActive(adminComponent)) {
            Log.w(TAG, "The device manager is not activity!");
            return null;
        }

        String simOpertor = null;
        String mcc = null;
        String mnc = null;
        TelephonyManager telephonyManager;
        // 获取当前sim卡的mcc和mnc
        try {
            telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            simOpertor = telephonyManager.getSimOperator();

            if ((null == simOpertor) || (simOpertor.length() < 3)) {
                return null;
            }

            // The operator string is the three-digit mcc followed by the mnc: "12345" gives mcc
            // "123" and mnc "45". A string of exactly three characters gives an empty mnc.
            mcc = simOpertor.substring(0, 3);
            mnc = simOpertor.substring(3);

            DeviceNetworkManager deviceNetworkMgr = new DeviceNetworkManager();
            Map<String, String> filterMap = new HashMap<>();
            filterMap.put("mcc", mcc);
            filterMap.put("mnc", mnc);
            // queryApn returns APN ids; each id is then passed to getApnInfo and becomes the first
            // part of a result string.
            List<String> apnInfoList = deviceNetworkMgr.queryApn(adminComponent, filterMap);

            Log.i(TAG, "After queryApn " + mcc + mnc + ": " + apnInfoList.toString());

            if (apnInfoList.size() < 1) {
                return null;
            }

            LinkedList<String> linkedList = new LinkedList<>();
            LinkedList<String> repeatedList = new LinkedList<>();

            // Entries with the same name-apn pair are kept once, using the first id seen. Each
            // result is "id-name-apn"; switchApn accepts only strings that split on "-" into
            // at least three parts and uses the part before the first "-" as the id.
            for (String apnInfo : apnInfoList) {
                // Example: ids 1, 2 and 3 with name-apn pairs A-x, A-x and B-y give ["1-A-x",
                // "3-B-y"]. A missing name or apn becomes the text "null" inside the pair.
                filterMap = deviceNetworkMgr.getApnInfo(adminComponent, apnInfo);
                String nameAndApn = filterMap.get("name") + "-" + filterMap.get("apn");
                if (!repeatedList.contains(nameAndApn)) {
                    linkedList.add(apnInfo + "-" + nameAndApn);
                    repeatedList.add(nameAndApn);
                }
            }
            // At this point filterMap holds the map from the last getApnInfo call, not the mcc/mnc
            // filter.
            filterMap.clear();

            Log.i(TAG, "Apn list:" + linkedList.toString());
            return linkedList;
        } catch (SecurityException e) {
            Log.i(TAG, "Set exception: " + e.getMessage());
            return null;
        } catch (NoExtAPIException e) {
            Log.i(TAG, "2Not support exception: " + e.getMessage());
            return null;
        }
    }

    /**
     * HUAWEI MDM is usable only on HUAWEI devices with API 26+ whose installed package
     * contains META-INF/HUAWEI.CER.
     */
    public boolean isMdmSupported() {
        // Each call scans the installed package again; the result is not cached.
        if (Build.VERSION.SDK_INT < 26) {
            Log.w(TAG, "Current device not support MDM");
            return false;
        }

        if ("HUAWEI".equals(Build.MANUFACTURER)) {
            // sourceDir is the path of this app's installed package, which is read here as a zip
            // archive.
            String strPath = activity.getApplicationInfo().sourceDir;
            ZipFile zipFile = null;
            try {
                zipFile = new ZipFile(strPath);
                Enumeration<? extends ZipEntry> zipEnum = zipFile.entries();
                while (zipEnum.hasMoreElements()) {
                    ZipEntry item = zipEnum.nextElement();
                    String name = item.getName();
                    // An entry name containing "../" ends the scan, and the method then reports no
                    // support even if the certificate entry comes later.
                    if (name.contains("../")) {
                        break;
                    }
                    if (name.startsWith("META-INF/HUAWEI.CER")) {
                        mdmSupported = true;
                        return true;
                    }
                }
            } catch (IOException e) {
                // An unreadable package counts as unsupported, because the catch falls through to
                // the false result below.
                Log.e(TAG, "Exception: " + e.getMessage());
            } finally {
                // The archive is closed on every path, including the early return of true inside
                // the loop.
                if (null != zipFile) {
                    try {
                        zipFile.close();
                    } catch (IOException ex) {
                        Log.e(TAG, "Exception: " + ex.getMessage());
                    }
                }
            }
        } else {
            Log.w(TAG, "Not support MDM, manuFacturer: " + Build.MANUFACTURER);
            mdmSupported = false;
            return false;
        }
        Log.i(TAG, "Not support MDM, not contain HUAWEI.CER");
        mdmSupported = false;

        return mdmSupported;
    }

    /**
     * 还原默认的apn
     */
    public void restoreDefaultApn() {
        Log.i(TAG, "Begin restoreDefaultApn");
        // There is nothing to undo unless switchApn has run since the last restore.
        if (defaultApnRestored) {
            return;
        }
        String simOpertor = null;
        String mcc = null;
        String mnc = null;

        if (!isMdmSupported() || devicePolicyManager == null || activity == null) {
            Log.w(TAG, "Invalid parameter, mIsSupportMDM: " + mdmSupported);
            return;
        }

        if (!devicePolicyManager.isAdminActive(adminComponent)) {
            Log.w(TAG, "The device manager is not activity!");
            return;
        }

        TelephonyManager telephonyManager;
        // 获取当前sim卡的mcc和mnc
        try {
            telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            simOpertor = telephonyManager.getSimOperator();

            if ((null == simOpertor) || (simOpertor.length() < 3)) {
                return;
            }

            mcc = simOpertor.substring(0, 3);
            mnc = simOpertor.substring(3);

            DeviceNetworkManager deviceNetworkMgr = new DeviceNetworkManager();
            Map<String, String> filterMap = new HashMap<>();
            filterMap.put("mcc", mcc);
            filterMap.put("mnc", mnc);
            List<String> apnList = deviceNetworkMgr.queryApn(adminComponent, filterMap);

            Log.i(TAG, "After queryApn " + mcc + mnc + ": " + apnList.toString());

            if (apnList.size() < 1) {
                return;
            }

            // Takes the first APN whose type string contains "default", so a type such as
            // "default,supl" also matches. If none matches, the flag stays false and the next call
            // tries again.
            for (String apnId : apnList) {
                filterMap = deviceNetworkMgr.getApnInfo(adminComponent, apnId);
                String type = filterMap.get("type");
                if (TextUtils.isEmpty(type) || !type.contains("default")) {
                    continue;
                }

                Log.i(TAG,
                        "Restore default apn: " + "apnId: " + apnId + ", name: " + filterMap.get("name") + ", apn: "
                                + filterMap.get("apn") + ", type: " + filterMap.get("type"));

                // The toast is shown before setPreferApn runs, so it appears even if that call
                // then throws.
                Toast.makeText(activity, activity.getResources().getString(R.string.restore_default_net),
                        Toast.LENGTH_SHORT).show();
                deviceNetworkMgr.setPreferApn(adminComponent, apnId);
                defaultApnRestored = true;
                break;
            }

            filterMap.clear();
        } catch (SecurityException e) {
            Log.e(TAG, "Set exception: " + e.getMessage());
            return;
        } catch (NoExtAPIException e) {
            Log.e(TAG, "2Not support exception: " + e.getMessage());
            return;
        }
    }

    /**
     * 启动设备管理
     */
    public boolean startDeviceManager() {
        // Returns true only when the activation request was started; it returns false both when
        // MDM is unsupported and when the admin is already active.
        Log.i(TAG, "Start device manager.");
        if (!isMdmSupported() || activity == null) {
            Log.i(TAG, "Not support HUAWEI MDM sdk");
            return false;
        }
        if (Build.VERSION.SDK_INT < 26) {
            Log.i(TAG, "Not support HUAWEI MDM sdk, version: " + Build.VERSION.SDK_INT);
            return false;
        }
        if (devicePolicyManager != null) {
            if (!devicePolicyManager.isAdminActive(adminComponent)) {
                Intent mIntent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                mIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                // The user's answer arrives later in the activity's onActivityResult, so the admin
                // may still be inactive when this method returns.
                activity.startActivityForResult(mIntent, REQUEST_ACTIVE_DEVICE_MANAGER);
                Log.d(TAG, "startDeviceManager finished!");
                return true;
            }
        }
        return false;
    }

    /**
     * 切换对应的apn
     *
     * @param apnInfo 格式”apnid-name-apnstring“的字符串
     */
    public void switchApn(String apnInfo) {
        Log.i(TAG, "Begin switchApn, apnInfo: " + apnInfo);
        if (!isMdmSupported() || devicePolicyManager == null || activity == null) {
            Log.w(TAG, "Invalid parameter, mIsSupportMDM: " + mdmSupported);
            return;
        }

        if (!devicePolicyManager.isAdminActive(adminComponent)) {
            Log.w(TAG, "The device manager is not activity!");
            return;
        }

        if (TextUtils.isEmpty(apnInfo)) {
            return;
        }

        try {
            DeviceNetworkManager deviceNetworkMgr = new DeviceNetworkManager();
            // Only the id part is used, but the string must still have at least three parts or the
            // call does nothing. Hyphens after the id stay in the name-apn part.
            String[] splitItem = apnInfo.split("-", 3);

            if (splitItem.length != 3) {
                return;
            }

            Log.i(TAG, "Before set default apnid: " + splitItem[0]);
            // An exception here skips refreshMobileData and leaves defaultApnRestored unchanged.
            deviceNetworkMgr.setPreferApn(adminComponent, splitItem[0]);

            refreshMobileData();

            // Reached only after setPreferApn succeeded; a failure inside refreshMobileData does
            // not prevent it, because that method catches its own exceptions.
            defaultApnRestored = false;
        } catch (SecurityException e) {
            Log.e(TAG, "Set exception: " + e.getMessage());
        } catch (NoExtAPIException e) {
            Log.e(TAG, "4Not support exception: " + e.getMessage());
        }
    }

}

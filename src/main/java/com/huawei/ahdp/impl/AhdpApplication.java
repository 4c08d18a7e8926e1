/*
 * Acts as the Android Application subclass. It initializes HwHdpApplication and the KMC encrypter
 * at startup and exposes the application context statically. It also keeps a list of activities
 * that can all be finished at once, along with a settable LocalAuth and a set of string keys.
 * appContext is only set inside onCreate, so getContext returns null until the framework has
 * created the application.
 */
package com.huawei.ahdp.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.huawei.ahdp.HwHdpApplication;
import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.utils.LocalAuth;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AhdpApplication extends Application {
    private List<Activity> activities;

    /**
     * Public key strings; each caller that reads or writes one of these settings depends on the
     * exact spelling here.
     */
    public static final String CONFIG_PLATFORM_INFO = "platform";
    public static final String CONFIG_CUSTOM_FLAG = "customFlag";
    public static final String CONFIG_PRIVACY_VERSION = "PrivacyVersion";
    public static final String CONFIG_PERSONALINFOCOLLECTED_ZH = "PersonalInfoCollectedZh";
    public static final String CONFIG_PERSONALINFOCOLLECTED_EN = "PersonalInfoCollectedEn";
    public static final String CONFIG_USERAGREEMENT_ZH = "UserAgreementZh";
    public static final String CONFIG_USERAGREEMENT_EN = "UserAgreementEn";
    public static final String CONFIG_PRIVACYPOLCY_ZH = "PrivacyPolicyZh";
    public static final String CONFIG_PRIVACYPOLCY_EN = "PrivacyPolicyEn";
    public static final String CONFIG_ENABLE_PRIVACY_CUSTOM = "Enable_PrivacyAndUserAgreement_custom";
    public static final String CONFIG_ENABLE_ROOT_CHECK =  "Enable_Root_Check";
    public static final String CONFIG_ENABLE_TERM_ALWAYS = "Enable_Term_Always";
    public static final String CONFIG_MODIFYPRIVACYPOLCY_EN = "ModifyPrivacyPolicyEn";
    public static final String CONFIG_MODIFYPRIVACYPOLCY_ZH = "ModifyPrivacyPolicyZh";
    public static final String CONFIG_MODIFYUSERAGREEMENT_EN = "ModifyUserAgreementEn";
    public static final String CONFIG_MODIFYUSERAGREEMENT_ZH = "ModifyUserAgreementZh";
    public static final String CONFIG_MODIFY_BASE_PRIVACY = "ModifyBasePrivacy";
    public static final String CONFIG_COOKIEPOLICY_ZH = "CookiePolicyZh";
    public static final String CONFIG_DOWNLOAD_REVOKED_URL = "DownLoadRevokedUrl";
    
    public static final String ID_LAST_USER_ID = "ID_LAST_USER_ID";
    public static final String GUEST_WI_GUEST = "WI_guest";
    public static final String GUEST_WI_COMPANY_ID = "WI_companyId";
    public static final String GUEST_WI_SERVER_URL = "WI_serverUrl";
    public static final String GUEST_WI_SERVER_NAME = "WI_serverName";
    public static final String GUEST_WI_DES = "WI_des";
    
    private static AhdpApplication instance;
    private static Context appContext;
    
    public static Context getContext() {
        return appContext;
    }

    /**
     * Synchronized, so concurrent first calls all get the same lazily created object.
     */
    public static synchronized AhdpApplication getInstance() {
        if (instance == null) {
            instance = new AhdpApplication();
        }
        return instance;
    }

    public AhdpApplication() {
        activities = new ArrayList<Activity>();
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    /**
     * Every non-null tracked activity is finished and then the list is emptied. An activity added
     * twice is finished twice.
     */
    public void finishAllActivities() {
        for (Activity activity : activities) {
            if (activity != null) {
                activity.finish();
            }
        }
        activities.clear();
    }

    /**
     * Holds whatever LocalAuth a caller sets; it is null until setLocalAuth is called.
     */
    private  LocalAuth localAuth;

    public LocalAuth getLocalAuth() {
        return localAuth;
    }

    public void setLocalAuth(LocalAuth localAuth) {
        this.localAuth = localAuth;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("AhdpApp", "AhdpApp onCreate begin...");
        
        // HwHdpApplication is initialized before appContext is assigned, so getContext still
        // returns null during that call.
        HwHdpApplication.getInstance().init2(this);
        appContext = getApplicationContext();
        
        try {
            // The encrypter gets the canonical path of the app's private files directory. If
            // resolving it fails, the error is logged and startup continues without the encrypter
            // being initialized.
            KmcEncrypter.initEncrypter(appContext.getFilesDir().getCanonicalPath());
        } catch (IOException e1) {
            com.huawei.ahdp.utils.Log.i("AhdpApp", "init Encrypter failed: " + e1.getMessage());
        }
    }
}

/*
 * Holds process-wide state for the app: the application instance, the signed-in user's HTTP
 * identity, clipboard text shared between processes, keystore settings in shared preferences, and
 * fixed client identifiers. onCreate must run before getInstance returns non-null and before
 * isMainProcess means anything; it finds the current process name by reflection and compares it
 * with the package name. The clipboard methods use that flag to choose between a local field in
 * the main process and a binder call to IMemCacheService in other processes. setHttpAccessInfo
 * fills the identity that applyHttpRequestInfo later copies into request headers.
 */
package com.huawei.ahdp;

import android.app.Application;
import android.os.RemoteException;
import android.text.TextUtils;

import com.huawei.ahdp.model.SessionState;
import com.huawei.ahdp.utils.CrashHandler;
import com.huawei.ahdp.utils.HwUc;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.clipboard.IMemCacheService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;

public class AhdpCoreApplication extends Application {

    private static AhdpCoreApplication instance;

    public static final String VM_DEFAULT_MARGIN = "DefaultMargin";
    public static final String VM_MARGIN_FILE = "CircleMargin.ini";

    private CharSequence clipboardMessage;

    private String nickName = null;
    private String userPhoto = null;
    private String openId = null;
    private String userId = "";
    private String accessToken = null;
    private boolean isMainProcess;
    private HwUc hwUc;


    public static AhdpCoreApplication getInstance() {
        return instance;
    }

    /**
     * Headers are added only when openId, userId and accessToken are all non-null. openId and
     * accessToken start null, so nothing is added until they are supplied. Call this before the
     * connection connects, since request properties cannot be set after that.
     */
    public void applyHttpRequestInfo(HttpURLConnection connection) {
        if (openId != null && userId != null && accessToken != null) {
            connection.setRequestProperty("X-Customer-Id", openId);
            connection.setRequestProperty("X-User-Id", userId);
            connection.setRequestProperty("X-Customer-Token", accessToken);
            Log.i("AhdpCoreApplication", "applyHttpRequestInfo: " + connection.toString());
        }
    }

    /**
     * Always true here; BaseActivity uses it to decide whether to bind MemCacheService, and
     * getHwUc passes it to HwUc.
     */
    public boolean isFa() {
        return true;
    }
    public void updateAccessToken(String newToken){
        accessToken = newToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getNickName() {
        return nickName;
    }

    public String getUserPhoto() {
        return userPhoto;
    }

    public String getOpenId() {
        return openId;
    }

    public String getLoginUserId() {
        return userId;
    }

    public void setHttpAccessInfo(String nickName, String userPhoto, String openId, String userId, String accessToken) {
        this.nickName = nickName;
        this.userPhoto = userPhoto;
        this.openId = openId;
        this.userId = userId;
        this.accessToken = accessToken;
    }

    public CharSequence getClipboardMessage() {
        return clipboardMessage;
    }

    public void setClipboardMessage(CharSequence message) {
        clipboardMessage = message;
    }

    /**
     * In the main process the stored field is returned and the service argument is ignored. In any
     * other process the text comes from the service, and a null service or a RemoteException both
     * give null.
     */
    public CharSequence getClipboardMessage(IMemCacheService mMemCacheSrv) {
        if (isMainProcess) {
            return clipboardMessage;
        } else {
            if (mMemCacheSrv == null) {
                return null;
            } else {
                try {
                    return mMemCacheSrv.getText();
                } catch (RemoteException e) {
                    Log.e("AhdpCoreApplication", "Exception: " + e.getMessage());
                }
                return null;
            }
        }
    }

    /**
     * Mirrors the getter: in a secondary process a null service drops the message without error,
     * and a RemoteException is logged and swallowed.
     */
    public void setClipboardMessage(IMemCacheService mMemCacheSrv, CharSequence message) {

        if (isMainProcess) {
            clipboardMessage = message;
        } else {
            if (mMemCacheSrv == null) {
                return;
            } else {
                try {
                    mMemCacheSrv.setText(message);
                } catch (RemoteException e) {
                    Log.e("AhdpCoreApplication", "Exception: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Example: a files dir of /x/files gives /x/files/Hdplog; the fixed /data/data path is used
     * only when the files dir string is empty.
     */
    public String getLogPath() {
        String basePath = getFilesDir().toString();
        if (TextUtils.isEmpty(basePath)) {
            basePath = "/data/data/" + getPackageName() + "/files";
        }
        return basePath + "/Hdplog";
    }

    /**
     * Path and password live in the private "keychain" preferences under "filepath" and
     * "filepass". apply() writes asynchronously, and the getters return "" when nothing was
     * stored.
     */
    public void setKeystorePath(String path) {
        getSharedPreferences("keychain", MODE_PRIVATE).edit().putString("filepath", path).apply();
    }

    public String getKeystorePwd() {
        return getSharedPreferences("keychain", MODE_PRIVATE).getString("filepass", "");
    }

    public void setKeystorePwd(String pwd) {
        getSharedPreferences("keychain", MODE_PRIVATE).edit().putString("filepass", pwd).apply();
    }

    public String getKeystorePath() {
        return getSharedPreferences("keychain", MODE_PRIVATE).getString("filepath", "");
    }

    public String[] getWiCaFiles() {
        String[] wi_ca_files = {};
        return wi_ca_files;
    }

    public int getDomainNum() {
        return -1;
    }

    public String getDeviceType() {
        return "android";
    }

    public String getClientName() {
        return "accessclient_android";

    }

    public String getClientType() {
        return "ANDROID";
    }

    /**
     * Built on the first call from this context and the isFa result; later calls return the same
     * object.
     */
    public HwUc getHwUc() {
        if (hwUc == null) {
            hwUc = new HwUc(this, isFa());
        }
        return hwUc;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        SessionState.getInstance();
        CrashHandler.getInstance().init(getApplicationContext());
        String curProcessName = "";
        String pkgName = getPackageName();
        // Walks mLoadedApk and then mActivityThread by reflection to call getProcessName. Any
        // failure along the way is logged and leaves curProcessName empty.
        try {
            Field loadedApkField = this.getClass().getField("mLoadedApk");
            loadedApkField.setAccessible(true);
            Object activityThread = loadedApkField.get(this);
            Field activityThreadField = activityThread.getClass().getDeclaredField("mActivityThread");
            activityThreadField.setAccessible(true);
            Object curActivityThread = activityThreadField.get(activityThread);
            Method getProcessName = curActivityThread.getClass().getDeclaredMethod("getProcessName");
            curProcessName = (String) getProcessName.invoke(curActivityThread);
        } catch (Exception e) {
            Log.e("AhdpCoreApplication", "Exception: " + e.getMessage());
        }
        // With an empty name this is false, so the clipboard methods then go through the service
        // instead of the local field.
        isMainProcess = pkgName.equals(curProcessName);
    }
}

/*
 * Keeps a list of storage volumes that the user has granted tree-URI access to, serialized into
 * the "STORAGE_INFO" shared preferences under "LIST_INFO". The volume roots come from
 * getExtStoragePaths. initStorageInfo must run first: it sets the static context, callback and
 * handler and counts the volumes that have no stored grant yet. checkPermission posts a message
 * that shows a prompt dialog when a path lacks a grant, and addStorageInfos records a new grant,
 * lowers the pending count and re-arms the prompt. All state is static and shared by every caller.
 */
package com.huawei.ahdp.fdredir;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.huawei.ahdp.core.R;
import com.huawei.ahdp.dialog.CustomAlertDialog;
import com.huawei.ahdp.preference.PreferenceUtil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

public class StorageInfo implements Serializable {
    public static final String DEFAULT_BASE_PATH = "/storage/emulated/0";
    private String uri;
    private String path;
    private boolean permission;
    /**
     * Shared static state: the prompt flag keeps checkPermission from posting more than one dialog
     * until it is reset, and the pending count holds the number of volumes still without a stored
     * grant.
     */
    private static UriCallBack callback;
    private static boolean permissionPromptShown = false;
    private static int pendingPermissionCount = 0;
    public static boolean checkedPermission;

    public interface UriCallBack {
        void onGranted();
    }

    /**
     * Needs the static context to be set. If the key is missing, the default is an encoded empty
     * list. If deserialization throws, the freshly built empty list is returned instead.
     */
    public static ArrayList<StorageInfo> getStorageInfos() {
        ArrayList<StorageInfo> infoList = new ArrayList<StorageInfo>();
        SharedPreferences preference = PreferenceUtil.getSharedPreference(context, "STORAGE_INFO");

        try {
            infoList = (ArrayList<StorageInfo>) ObjectSerializer.deserialize(preference.getString("LIST_INFO",
                ObjectSerializer.serialize(new ArrayList<StorageInfo>())));
        } catch (ClassNotFoundException e) {
            Log.e("StorageInfo", "Exception: " + e.getMessage());
        } catch (IOException e) {
            Log.e("StorageInfo", "Exception: " + e.getMessage());
        }
        return infoList;
    }

    public static void saveStorageInfos(ArrayList<StorageInfo> infos) {
        SharedPreferences preference = PreferenceUtil.getSharedPreference(context, "STORAGE_INFO");

        SharedPreferences.Editor editor = preference.edit();
        try {
            editor.putString("LIST_INFO", ObjectSerializer.serialize(infos));
        } catch (IOException e) {
            Log.e("StorageInfo", "Exception: " + e.getMessage());
        }
        editor.apply();
    }

    /**
     * A URI whose string is already stored is ignored, and the counters are left untouched.
     * Otherwise the entry is stored with permission true, and its path is the volume root that the
     * URI's tree path corresponds to.
     */
    public static void addStorageInfos(Uri uri) {
        ArrayList<StorageInfo> infoList = getStorageInfos();
        ArrayList<String> extPath = getExtStoragePaths();
        for (StorageInfo info : infoList) {
            if (uri.toString().equals(info.uri)) {
                Log.d("StorageInfo", "repeat uri.");
                return;
            }
        }
        StorageInfo info = new StorageInfo();
        info.uri = uri.toString();
        info.permission = true;
        String infoPath;
        // A primary tree maps to the first path, which is always the primary external storage. Any
        // other URI is matched against the secondary roots with "/storage/" swapped for "/tree/",
        // so "/storage/sdcard1" matches "/tree/sdcard1…". When several roots match, the last one
        // wins, and when none match, path stays null.
        if (uri.getPath().startsWith("/tree/primary")) {
            infoPath = extPath.get(0);
            info.path = infoPath;
        }
        else {
            if (extPath.size() > 1) {
                for (int i = 1; i < extPath.size(); i++) {
                    if (uri.getPath().startsWith(extPath.get(i).replaceFirst("/storage/", "/tree/"))) {
                        infoPath = extPath.get(i);
                        info.path = infoPath;
                    }
                }
            }
        }
        infoList.add(info);
        saveStorageInfos(infoList);
        // Resetting the flag lets the next missing-permission check prompt again.
        pendingPermissionCount--;
        permissionPromptShown = false;
    }

    @Override
    public String toString() {
        return "StorageInfo{"
            + "uri='" + uri + '\''
            + ", path='" + path + '\''
            + ", permission=" + permission
            + '}';
    }

    private static Context context;

    public static Context getContext() {
        return context;
    }

    private static Handler handler;

    public static void initStorageInfo(Context context, UriCallBack callback) {
        StorageInfo.context = context;
        StorageInfo.callback = callback;
        // The pending count is the number of volume paths with no stored entry. Each path adds 1
        // and each stored entry with that path subtracts 1. For example, two volumes with one of
        // them stored give (−1+1)+(0+1) = 1.
        ArrayList<StorageInfo> infoList = getStorageInfos();
        pendingPermissionCount = 0;
        for (String extPath : getExtStoragePaths()) {
            for (StorageInfo info : infoList) {
                if (extPath.equals(info.path)) {
                    pendingPermissionCount--;
                }
            }
            pendingPermissionCount++;
        }
        permissionPromptShown = false;
        checkedPermission = false;
        // The no-argument Handler binds to the calling thread's Looper, so this must run on a
        // thread that has one. Message 1 opens the dialog on that thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    launchDialogForSAF();
                }
            }
        };
    }

    public static void initContext(Context context) {
        StorageInfo.context = context;
    }

    public static void launchDialogForSAF() {
        CustomAlertDialog dialog = new CustomAlertDialog.DefaultDialog(context)
        .setTitle(context.getString(R.string.hdp_commons_prompt))
        .setMessage(context.getString(R.string.grantPermisionToExternalSDCard_TipsMsg))
        .setPositiveButton(context.getString(R.string.hdp_commons_confirm),
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the confirm button calls back; cancel just closes the dialog.
                    if (null != callback) {
                        callback.onGranted();
                    }
                }
            })
        .setNegativeButton(context.getString(R.string.hdp_commons_cancel), null)
        .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Returns true when no URI check is needed, for the default base path, or when some stored
     * entry has exactly this path. Otherwise it returns false and, at most once until the flag is
     * reset, asks the handler to show the dialog, provided at least one volume is still pending.
     * The handler must already exist through initStorageInfo.
     */
    public static boolean checkPermission(String filePath, boolean needUriCheck) {
        checkedPermission = true;
        if (!needUriCheck) {
            return true;
        }
        if (filePath.equals(DEFAULT_BASE_PATH)) {
            return true;
        }
        ArrayList<StorageInfo> infoList = getStorageInfos();
        for (StorageInfo info : infoList) {
            if (filePath.equals(info.path)) {
                return true;
            }
        }
        if (!permissionPromptShown) {
            permissionPromptShown = true;
            if (pendingPermissionCount > 0) {
                Message msg = Message.obtain();
                msg.what = 1;
                handler.sendMessage(msg);
            }
        }
        return false;
    }

    public static String getBasePath(String path) {
        if (path == null) {
            return null;
        }
        // Any "../" segment is rejected with null.
        if (path.contains("../")) {
            return null;
        }
        if (path.startsWith(DEFAULT_BASE_PATH)) {
            return DEFAULT_BASE_PATH;
        } else {
            // Searching from index 9 skips "/storage/", so "/storage/sdcard1/Download/a.txt" finds
            // the slash at 16 and returns "/storage/sdcard1". A path with no slash after index 9
            // returns null.
            int index = path.indexOf('/', 9);
            if (index > 0) {
                return path.substring(0, index);
            }
            return null;
        }
    }

    public static Uri getBaseUriByPath(String downloadPath) {
        ArrayList<StorageInfo> infoList = getStorageInfos();
        String basePath = getBasePath(downloadPath);
        if (basePath == null) {
            return null;
        }
        
        // The first stored entry whose path is a prefix of the base path decides the URI; entries
        // without a path are skipped.
        for (StorageInfo info : infoList) {
            if (info.path != null) {
                if (basePath.startsWith(info.path)) {
                    return Uri.parse(info.uri);
                }
            }
        }
        return null;
    }

    public static ArrayList<String> getExtStoragePaths()  {
        ArrayList<String> pathList = new ArrayList<String>();
        // Index 0 is always the primary external storage root, which addStorageInfos relies on.
        pathList.add(Environment.getExternalStorageDirectory().getPath());
        
        for (File file : context.getExternalFilesDirs("external")) {
            // The app-specific directory on the primary volume is skipped. Each other directory is
            // cut at "/Android/data" to get its volume root, and a failure for one directory is
            // logged without stopping the loop.
            if (file != null && !file.equals(context.getExternalFilesDir("external"))) {
                try {
                    int index = file.getCanonicalPath().lastIndexOf("/Android/data");
                    if (index < 0) {
                        Log.d("StorageInfo", "Unexpected external file dir: " + file.getCanonicalPath());
                    } else {
                        String path = file.getCanonicalPath().substring(0, index);
                        try {
                            path = new File(path).getCanonicalPath();
                        } catch (IOException e) {
                            Log.e("StorageInfo", "Exception: " + e.getMessage());
                        }
                        pathList.add(path);
                    }
                } catch (Exception er) {
                    com.huawei.ahdp.utils.Log.i("StorageInfo", "getExtStoragePaths failed: " + er.getMessage());
                }
            }
        }
        return pathList;
    }
}

/*
 * Runs file operations on removable storage volumes through Android's Storage Access Framework,
 * and gets the storage permissions they need. The listener callbacks map a plain path to a tree
 * document URI with findTargetFileRootUri and findTargetFileUri. They then create, delete, open,
 * rename or move the document through DocumentsContract, and answer with FDREDIR_SUCCESS,
 * FDREDIR_ERROR or, for opens, a detached file descriptor. A permission check blocks its task on a
 * CountDownLatch while mHandler shows a dialog; the dialog callbacks set a shared granted flag and
 * release the latch. Paths that need a document-tree grant queue in mReqPermPath until
 * grantPermission handles the head, and UnInit dismisses dialogs and releases every waiting latch.
 */
package com.huawei.ahdp.fdredir;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Keep;

import com.huawei.ahdp.core.R;
import com.huawei.ahdp.dialog.CustomAlertDialog;
import com.huawei.ahdp.model.HdpPluginNativeCall;
import com.huawei.ahdp.model.IHdpPlugin;
import com.huawei.ahdp.permission.PermissionHandler;
import com.huawei.ahdp.permission.Permissions;
import com.huawei.ahdp.utils.DialogUtils;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.TaskUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Serves as both an IHdpPlugin and the FdRedirListener of HdpPluginNativeCall; it must be init-ed
 * with an Activity context before any check, because the check methods post to mHandler and the
 * storage dialog casts mContext to Activity.
 */
@Keep
public class HdpFdRedirPlugin implements IHdpPlugin, HdpPluginNativeCall.FdRedirListener {
    private static final String TAG = "HdpFdRedirPlugin";

    /**
     * Request code given to startActivityForResult when the document-tree picker is launched from
     * the storage dialog.
     */
    public static final int REQ_STORAGE_PERM = 3;

    // 重定向返回值
    private static final int FDREDIR_SUCCESS = 1;
    /**
     * Returned by every listener callback on failure; onOpenFileDescriptor returns a descriptor
     * number instead of FDREDIR_SUCCESS when it succeeds.
     */
    private static final int FDREDIR_ERROR = -1;

    private Context mContext = null;
    /**
     * Bound in init to the Looper of the thread that called init; each dialog is shown from work
     * posted here.
     */
    private Handler mHandler = null;
    /**
     * FIFO queue of paths waiting for a document-tree grant. Index 0 is the path whose dialog or
     * picker is active; checkStoragePermissionImpl appends to it, and showStorageDialog's cancel
     * and grantPermission remove the head.
     */
    private List<String> mReqPermPath = new ArrayList<>();
    /**
     * Latches of tasks currently blocked in a check; the list also serves as the lock under which
     * UnInit resets the granted flags.
     */
    private final List<CountDownLatch> mPendingLatches = new ArrayList<>();
    /**
     * One shared result flag per permission kind: written by dialog callbacks on the handler
     * thread and read by the waiting task after its latch opens, so each new check of the same
     * kind overwrites the previous answer.
     */
    private boolean isSdcardManagerGranted = false;
    private boolean isSdcardIoGranted = false;
    private boolean isStorageGranted = false;

    /**
     * Message codes dispatched in the handler built by init: one opens the tree-picker prompt, the
     * other the app-settings prompt.
     */
    private static final int REQUEST_STORAGE_PERM_CODE = 1;
    private static final int REQUEST_STORAGE_SDCARD_CODE = 2;

    private AlertDialog sdcardManagerDialog;
    private AlertDialog sdcardIoDialog;
    private AlertDialog storageDialog;

    public HdpFdRedirPlugin() {
        // Registers this instance as the FdRedirListener of the HdpPluginNativeCall singleton as
        // soon as the plugin is constructed, before init has given it a context.
        HdpPluginNativeCall.getInstance().SetFdRedirListener(this);
    }

    @Override
    public void init(Context context) {
        mContext = context;
        // The no-argument Handler constructor uses the current thread's Looper, so init must run
        // on a thread that has one, typically the UI thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == REQUEST_STORAGE_PERM_CODE) {
                    launchReqPermUi(mContext, REQ_STORAGE_PERM);
                } else if (msg.what == REQUEST_STORAGE_SDCARD_CODE) {
                    launchSDCardPermUi(mContext);
                }
            }
        };
    }

    /**
     * 关闭对话框，清除待处理消息和待授权路径
     */
    @Override
    public void UnInit() {
        // Teardown order matters: dialogs are dismissed and queued messages dropped first, so no
        // callback can set a flag or open a latch after the latches are released below.
        hideSdcardManagerDialog();
        hideSdcardIoDialog();
        hideStorageDialog();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        // Flags are cleared before the latches are counted down, so each task woken here reads
        // false, unless a callback already running changes the flag after this block.
        synchronized (mPendingLatches) {
            isSdcardIoGranted = false;
            isSdcardManagerGranted = false;
            isStorageGranted = false;
            for (CountDownLatch pending : mPendingLatches) {
                pending.countDown();
            }
            mPendingLatches.clear();
        }
        if (mReqPermPath.size() != 0) {
            mReqPermPath.clear();
        }

        // After this, any dialog callback or listener call that reaches mContext would dereference
        // null until init runs again.
        mContext = null;
    }

    /**
     * Returns whether the runtime read and write storage permissions were granted. The task
     * returned to TaskUtils.singleTask registers a latch, posts the dialog to the handler thread,
     * blocks until a callback or UnInit counts the latch down, then reads isSdcardIoGranted.
     */
    private boolean checkSdcardIOPermission() {
        Log.d(TAG, "checkSdcardIOPermission");
        return TaskUtils.singleTask(new TaskUtils.Task<Boolean>() {
            @Override
            public Boolean call() {
                CountDownLatch latch = new CountDownLatch(1);
                synchronized (mPendingLatches) {
                    mPendingLatches.add(latch);
                }
                // The dialog must be built on the handler thread, while this task thread only
                // waits on the latch.
                mHandler.post(() -> {
                    checkSdcardIOPermissionImpl(latch);
                });
                try {
                    // An interrupt is only logged; the method then returns whatever
                    // isSdcardIoGranted currently holds.
                    latch.await();
                } catch (InterruptedException e) {
                    Log.e(TAG, "checkSdcardIOPermission await error:" + e);
                }
                synchronized (mPendingLatches) {
                    // Removes the latch so UnInit does not count it down again and the list does
                    // not grow over repeated checks.
                    mPendingLatches.remove(latch);
                }
                return isSdcardIoGranted;
            }
        });
    }

    /**
     * Shows a prompt naming the two storage permissions. Cancel reports denied. Confirm hands off
     * to Permissions.checkStorage, whose onGranted or onDenied sets the flag. Each path counts the
     * latch down exactly once.
     */
    private void checkSdcardIOPermissionImpl(CountDownLatch latch) {
        // Any earlier dialog of this kind is dismissed first, so only one is ever tracked in
        // sdcardIoDialog.
        hideSdcardIoDialog();
        String title = mContext.getString(R.string.allow_request)
                + mContext.getString(R.string.storage_permission);
        String msg = mContext.getString(R.string.authorized_use)
                + mContext.getString(R.string.permission_group_storage);
        DialogUtils.PermissionDialogInfo info = new DialogUtils.PermissionDialogInfo(new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, title, msg);
        sdcardIoDialog = DialogUtils.showRequestPermissionDialog(mContext, info,
                new DialogUtils.OnRequestPermissionDialogListener() {
                    @Override
                    public void onCancel() {
                        Log.i(TAG, "checkSdcardIOPermissionImpl click cancel");
                        isSdcardIoGranted = false;
                        latch.countDown();
                    }

                    @Override
                    public void onShow() {
                        Log.i(TAG, "checkSdcardIOPermissionImpl show dialog");
                    }

                    @Override
                    public void onConfirm() {
                        Log.i(TAG, "checkSdcardIOPermissionImpl click confirm");

                        Permissions.checkStorage(mContext, null, null, new PermissionHandler() {
                            @Override
                            public void onGranted() {
                                isSdcardIoGranted = true;
                                latch.countDown();
                            }

                            @Override
                            public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                                isSdcardIoGranted = false;
                                latch.countDown();
                            }
                        });
                    }
                });
        // When DialogUtils returns no dialog, the permission is taken as granted and the waiting
        // task is released at once.
        if (sdcardIoDialog == null) {
            isSdcardIoGranted = true;
            latch.countDown();
        }
    }

    /**
     * Same latch-and-handler pattern as checkSdcardIOPermission, but for all-files access, which
     * checkPermission uses on Android R and later.
     */
    private boolean checkSdcardManagerPermission() {
        Log.d(TAG, "checkSdcardManagerPermission");
        return TaskUtils.singleTask(new TaskUtils.Task<Boolean>() {
            @Override
            public Boolean call() {
                CountDownLatch latch = new CountDownLatch(1);
                synchronized (mPendingLatches) {
                    mPendingLatches.add(latch);
                }
                mHandler.post(() -> {
                    checkSdcardManagerPermissionImpl(latch);
                });
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    Log.e(TAG, "checkSdcardManagerPermission await error:" + e);
                }
                synchronized (mPendingLatches) {
                    mPendingLatches.remove(latch);
                }
                return isSdcardManagerGranted;
            }
        });
    }

    /**
     * Builds a dialog that lists no permission names and passes true as the fourth
     * PermissionDialogInfo argument; cancel reports denied and confirm opens the system all-files
     * access settings for this package.
     */
    private void checkSdcardManagerPermissionImpl(CountDownLatch latch) {
        hideSdcardManagerDialog();
        String title = mContext.getString(R.string.allow_request)
                + mContext.getString(R.string.storage_permission);
        String msg = mContext.getString(R.string.authorized_use)
                + mContext.getString(R.string.permission_group_storage);
        DialogUtils.PermissionDialogInfo info = new DialogUtils.PermissionDialogInfo(null, title, msg, true);
        sdcardManagerDialog = DialogUtils.showRequestPermissionDialog(mContext, info,
                new DialogUtils.OnRequestPermissionDialogListener() {
                    @Override
                    public void onCancel() {
                        Log.i(TAG, "checkSdcardManagerPermissionImpl click cancel");
                        isSdcardManagerGranted = false;
                        latch.countDown();
                    }

                    @Override
                    public void onShow() {
                        Log.i(TAG, "checkSdcardManagerPermissionImpl show dialog");
                    }

                    @Override
                    public void onConfirm() {
                        Log.i(TAG, "checkSdcardManagerPermissionImpl click confirm");
                        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                        intent.setData(Uri.parse("package:" + mContext.getPackageName()));
                        mContext.startActivity(intent);
                        // The flag is set to true as soon as the settings screen is started; what
                        // the user chooses there is not read by this method.
                        isSdcardManagerGranted = true;
                        latch.countDown();
                    }
                });
        // As with the IO check, a null dialog counts as granted.
        if (sdcardManagerDialog == null) {
            isSdcardManagerGranted = true;
            latch.countDown();
        }
    }

    /**
     * Returns whether a persisted tree grant already covers filePath. The check runs on the
     * handler thread while this task waits on its latch. A path that still needs a grant returns
     * false right away; the user's later choice is not waited for.
     */
    private boolean checkStoragePermission(String filePath) {
        Log.d(TAG, "checkStoragePermission " + "filePath:" + filePath);
        return TaskUtils.singleTask(new TaskUtils.Task<Boolean>() {
            @Override
            public Boolean call() {
                CountDownLatch latch = new CountDownLatch(1);
                synchronized (mPendingLatches) {
                    mPendingLatches.add(latch);
                }
                mHandler.post(() -> {
                    checkStoragePermissionImpl(filePath, latch);
                });
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    Log.e(TAG, "checkStoragePermission await error:" + e);
                }
                synchronized (mPendingLatches) {
                    mPendingLatches.remove(latch);
                }
                return isStorageGranted;
            }
        });
    }

    /**
     * Compares the persisted URI grants with the tree URI built for the volume of filePath. On a
     * match it reports granted; otherwise it queues the path and, if it is the only one queued,
     * shows the storage dialog.
     */
    private void checkStoragePermissionImpl(String filePath, CountDownLatch latch) {
        Log.d(TAG, "checkStoragePermissionImpl filePath:" + filePath);
        List<UriPermission> uriPermedList =
                mContext.getContentResolver().getPersistedUriPermissions();
        // A null list is treated as no grant, and the latch is released so the waiting task does
        // not hang.
        if (uriPermedList == null) {
            Log.e(TAG, "checkStoragePermissionImpl uriPermedList is null");
            isStorageGranted = false;
            latch.countDown();
            return;
        }
        for (UriPermission uriPermed : uriPermedList) {
            Log.w(TAG, "Has permission: " + uriPermed);
        }
        // 该路径对应的授权URI
        String externalUri =
                "content://com.android.externalstorage.documents/tree/" + filePath.substring(9) + "%3A";
        for (int i = 0; i < uriPermedList.size(); i++) {
            UriPermission uriPermed = uriPermedList.get(i);
            // Only an exact string match counts, so a grant on a subfolder of the volume does not
            // satisfy this check.
            if (uriPermed != null && externalUri.equals(uriPermed.getUri().toString())) {
                // 拥有权限
                Log.w(TAG, "Check has permission: " + filePath);
                isStorageGranted = true;
                latch.countDown();
                return;
            }
        }
        isStorageGranted = false;
        // Only the first queued path opens a dialog; later paths wait in the queue for
        // showStorageDialog to be shown again from the cancel callback or from grantPermission,
        // and their own latches are released at once with false.
        if (mReqPermPath.isEmpty()) {
            mReqPermPath.add(filePath);
            // 向用户申请授权
            mHandler.post(() -> {
                showStorageDialog(latch);
                if (storageDialog == null) {
                    latch.countDown();
                }
            });
        } else {
            mReqPermPath.add(filePath);
            latch.countDown();
        }
    }

    /**
     * Asks the user to grant a volume folder and, on confirm, opens the document-tree picker. It
     * is called with null when it is re-shown for the next queued path, because that path's task
     * has already been released.
     */
    private void showStorageDialog(CountDownLatch latch) {
        hideStorageDialog();
        String title = mContext.getString(R.string.allow_request) + mContext.getString(R.string.usb_permission);
        String msg = mContext.getString(R.string.authorized_use) + mContext.getString(R.string.permission_group_usb);
        DialogUtils.PermissionDialogInfo info = new DialogUtils.PermissionDialogInfo(null, title, msg, true);
        storageDialog = DialogUtils.showRequestPermissionDialog(mContext, info,
                new DialogUtils.OnRequestPermissionDialogListener() {
                    @Override
                    public void onCancel() {
                        Log.i(TAG, "showStorageDialog click cancel");
                        // On cancel the waiting task, if any, is released with isStorageGranted
                        // still false.
                        if (latch != null) {
                            latch.countDown();
                        }
                        // The head of the queue is dropped and the dialog reopens for the next
                        // path, so two queued paths cancelled in turn give two dialogs.
                        if (!mReqPermPath.isEmpty()) {
                            mReqPermPath.remove(0);
                        }
                        if (mReqPermPath.size() != 0) {
                            showStorageDialog(null);
                        }
                    }

                    @Override
                    public void onShow() {
                        Log.i(TAG, "showStorageDialog show dialog");
                    }

                    @Override
                    public void onConfirm() {
                        Log.i(TAG, "showStorageDialog click confirm");
                        // The latch opens before the picker returns, so the current check still
                        // reports false; grantPermission later records the grant, and a new check
                        // can then find it.
                        if (latch != null) {
                            latch.countDown();
                        }
                        // 拉起权限申请界面
                        Intent intent1 = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        ((Activity) mContext).startActivityForResult(
                                Intent.createChooser(intent1, "GrandPermision"), REQ_STORAGE_PERM);
                    }
                });
    }

    /**
     * 检查文件路径的访问权限
     *
     * @param filePath 文件路径
     * @return 是否有权限
     */
    public boolean checkPermission(String filePath) {
        Log.d(TAG, "checkPermission " + "filePath:" + filePath);
        // Null and empty paths are refused without prompting.
        if (TextUtils.isEmpty(filePath)) {
            Log.w(TAG, "Empty path to check permission.");
            return false;
        }
        if (filePath.equals("/sdcard")) {
            Log.w(TAG, "Internal storage don't need to check permission.");
            // Android R (API 30) and later use all-files access, which returns true without a
            // prompt when already held; older releases ask for the runtime read/write permissions.
            boolean mUseSdcardManagerPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
            if (mUseSdcardManagerPermission && Environment.isExternalStorageManager()) {
                Log.i(TAG, "checkPermission have been sdcard manager permission");
                return true;
            }
            if (mUseSdcardManagerPermission) {
                return checkSdcardManagerPermission();
            }
            return checkSdcardIOPermission();
        }

        return checkStoragePermission(filePath);
    }

    /**
     * 授权后重定向功能
     *
     * @param context context
     * @param data intent
     */
    public void grantPermission(Context context, Intent data) {
        if (context == null) {
            return;
        }
        // 获取用户授权的文件路径
        Uri treeUri = data == null ? null : data.getData();
        if (treeUri == null) {
            Log.e(TAG, "Can not get granted uri");
        }
        // The expected tree URI is built the same way as in checkStoragePermissionImpl, so a later
        // check finds exactly the URI persisted here.
        String mFilePath = mReqPermPath.get(0);
        String mUri = "content://com.android.externalstorage.documents/tree/" +
                mFilePath.substring(9) + "%3A";
        // A cancelled picker or a tree for another folder or volume is not persisted, but the head
        // is still dropped below.
        if (treeUri != null && mUri.equals(treeUri.toString())) {
            // Uses mContext rather than the context argument; the argument is used only for the
            // null check above.
            ContentResolver contentResolver = mContext.getContentResolver();
            try {
                // 持久化文件读写权限
                contentResolver.takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                try {
                    // Write is taken before read; if read fails, write is released, so the volume
                    // ends up with both grants or with neither.
                    contentResolver.takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Log.e(TAG, "Success to grant write uri permission on: " + mFilePath);
                } catch (SecurityException e) {
                    Log.e(TAG, "Failed to grant read uri permission on: " + mFilePath);
                    Log.e(TAG, "Exception: " + e.getMessage());
                    contentResolver.releasePersistableUriPermission(treeUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            } catch (SecurityException e) {
                Log.e(TAG, "Failed to grant write uri permission on: " + mFilePath);
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        }
        // The head is removed whether the tree matched or not.
        mReqPermPath.remove(0);
        // Reopens the dialog for the next queued path; its own task has already returned, so no
        // latch is passed.
        if (mReqPermPath.size() != 0) {
            showStorageDialog(null);
        }
    }

    /**
     * 申请权限
     *
     * @param context context
     */
    private void launchReqPermUi(final Context context, final int requestCode) {
        CustomAlertDialog grantPermision = new CustomAlertDialog.DefaultDialog(context).setTitle(
                context.getString(R.string.hdp_commons_prompt)).setMessage(
                context.getString(R.string.fdredir_grant_permision_tips)).setPositiveButton(
                context.getString(R.string.hdp_commons_confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent1 = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            ((Activity) context).startActivityForResult(Intent.createChooser(intent1,
                                    "GrandPermision"), requestCode);
                        } catch (Exception e) {
                            Log.w(TAG, "Failed to start open document app");
                            Log.e(TAG, "Exception: " + e.getMessage());
                        }
                    }
                }).setNegativeButton(context.getString(R.string.hdp_commons_cancel), null).create();
        grantPermision.setCanceledOnTouchOutside(false);
        grantPermision.show();
    }

    /**
     * Shows a prompt with only a confirm button, using the grant-failed text; with a null context
     * it shows nothing.
     */
    private void launchReqPermFailedUi(Context context) {
        if (context == null) {
            return;
        }
        CustomAlertDialog grantPermision = new CustomAlertDialog.DefaultDialog(context).setTitle(
                context.getString(R.string.hdp_commons_prompt))
                .setMessage(context.getString(R.string.fdredir_grant_permision_fail_tips))
                .setPositiveButton(context.getString(R.string.hdp_commons_confirm), null)
                .create();
        grantPermision.setCanceledOnTouchOutside(false);
        grantPermision.show();
    }

    /**
     * Shows a prompt whose confirm button opens this app's system details page. It uses the
     * context argument to start the activity but mContext for the package name, so both must be
     * set.
     */
    private void launchSDCardPermUi(final Context context) {
        Log.i(TAG, "launchSDCardPermUi begin.");
        CustomAlertDialog grantPermision = new CustomAlertDialog.DefaultDialog(context).setTitle(
                context.getString(R.string.hdp_commons_prompt))
                .setMessage(context.getString(R.string.permission_storage_dialog_content))
                .setPositiveButton(context.getString(R.string.hdp_commons_toset),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    Intent intent1 = new Intent(
                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.parse("package:" + mContext.getPackageName());
                                    intent1.setData(uri);
                                    ((Activity) context).startActivity(intent1);
                                } catch (Exception e) {
                                    Log.w(TAG, "Failed to start open document app");
                                    Log.e(TAG, "Exception: " + e.getMessage());
                                }
                            }
                        }).setNegativeButton(context.getString(R.string.hdp_commons_cancel), null)
                .create();
        grantPermision.setCanceledOnTouchOutside(false);
        grantPermision.show();
    }

    @Override
    public int onCreateFile(String fullPath, String type) {
        if (TextUtils.isEmpty(fullPath)) {
            return FDREDIR_ERROR;
        }
        String[] rootDirPath = new String[1];
        // rootDirPath receives the matched volume root as an out value; paths outside every
        // removable volume fail here.
        Uri path2Uri = findTargetFileRootUri(fullPath, rootDirPath);
        if (path2Uri == null) {
            return FDREDIR_ERROR;
        }
        // Asking for the volume root itself, such as "/storage/1234-ABCD/", succeeds without
        // creating anything.
        if (fullPath.equals(rootDirPath[0] + "/")) {
            Log.w(TAG, "FdRedir: Create File: create root directory.");
            return FDREDIR_SUCCESS;
        }
        int offset;
        String mPath;
        String mFileName;
        if (fullPath.endsWith("/")) {
            if ("file".equals(type)) {
                Log.w(TAG, "FdRedir: Create File: expect file path, actual type is directory: " + fullPath);
                return FDREDIR_ERROR;
            }
            // A trailing '/' marks a directory, so the search starts before it;
            // "/storage/1234-ABCD/docs/new/" gives mPath "/docs" and mFileName "new".
            offset = fullPath.lastIndexOf('/', fullPath.length() - 2);
            if (offset == -1) {
                Log.w(TAG, "FdRedir: Create File: Failed to determine filename: " + fullPath);
                return FDREDIR_ERROR;
            }
            mPath = fullPath.substring(rootDirPath[0].length(), offset);
            mFileName = fullPath.substring(offset + 1, fullPath.length() - 1);
        } else {
            offset = fullPath.lastIndexOf('/');
            if (offset == -1) {
                Log.w(TAG, "FdRedir: Create File: Failed to determine filename: " + fullPath);
                return FDREDIR_ERROR;
            }
            mPath = fullPath.substring(rootDirPath[0].length(), offset);
            mFileName = fullPath.substring(offset + 1);
        }

        // With an empty mPath the parent is the root document itself; otherwise the encoded path
        // is appended to the root document URI.
        if (!TextUtils.isEmpty(mPath)) {
            try {
                // URLEncoder turns spaces into '+', which a document URI would read literally, so
                // every '+' is replaced with %20; a literal '+' in the name is already "%2B" at
                // that point and is not affected.
                path2Uri = Uri.parse(path2Uri.toString() +
                        URLEncoder.encode(mPath, "UTF-8").replaceAll("\\+", "%20"));
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Exception: " + e.getMessage());
                return FDREDIR_ERROR;
            }
        }

        Uri uri;
        if ("file".equals(type)) {
            try {
                uri = DocumentsContract.createDocument(mContext.getContentResolver(),
                        path2Uri, "*/*", mFileName);
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
                return FDREDIR_ERROR;
            }
            if (uri != null) {
                return FDREDIR_SUCCESS;
            } else {
                return FDREDIR_ERROR;
            }
        } else if ("dir".equals(type)) {
            try {
                uri = DocumentsContract.createDocument(mContext.getContentResolver(),
                        path2Uri, DocumentsContract.Document.MIME_TYPE_DIR, mFileName);
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
                return FDREDIR_ERROR;
            }

            if (uri != null) {
                return FDREDIR_SUCCESS;
            } else {
                return FDREDIR_ERROR;
            }
        } else {
            return FDREDIR_ERROR;
        }
    }

    @Override
    public int onDeleteFile(String fullPath) {
        // Deletes the document that findTargetFileUri maps the path to; a path on no removable
        // volume gives FDREDIR_ERROR without calling the provider.
        Uri uri = findTargetFileUri(fullPath);
        if (uri == null) {
            return FDREDIR_ERROR;
        }
        try {
            if (DocumentsContract.deleteDocument(mContext.getContentResolver(), uri)) {
                return FDREDIR_SUCCESS;
            } else {
                return FDREDIR_ERROR;
            }
        } catch (Exception e) {
            Log.e(TAG, "on Delete File failed! " + "Exception: " + e.getMessage());
            return FDREDIR_ERROR;
        }
    }

    @Override
    public int onOpenFileDescriptor(String fullPath, String modeStr) {
        ParcelFileDescriptor fdDescriptor = null;
        if (TextUtils.isEmpty(fullPath)) {
            return FDREDIR_ERROR;
        }

        Uri uri = findTargetFileUri(fullPath);
        if (uri == null) {
            Log.e(TAG, "FdRedir: Failed to get file descriptor: " + fullPath);
            return FDREDIR_ERROR;
        }
        try {
            fdDescriptor = mContext.getContentResolver().openFileDescriptor(uri, "rw");
        } catch (Exception e) {
            Log.e(TAG, "onOpenFileDescriptor failed! " + "Exception: " + e.getMessage());
            return FDREDIR_ERROR;
        }
        // openFileDescriptor either returns a descriptor or throws, and the throw is handled
        // above.
        return fdDescriptor.detachFd();
    }

    @Override
    public int onRenameFile(String oldName, String newName) {
        if (TextUtils.isEmpty(oldName) || TextUtils.isEmpty(newName)) {
            return FDREDIR_ERROR;
        }

        // A trailing '/' is ignored when locating the parent, so "/storage/V/a/" and
        // "/storage/V/a" both have parent "/storage/V".
        int limit = oldName.endsWith("/") ? (oldName.length() - 1) : oldName.length();
        int offset = oldName.lastIndexOf('/', limit - 1);
        if (offset == -1) {
            return FDREDIR_ERROR;
        }
        String oldParentPath = oldName.substring(0, offset);

        limit = newName.endsWith("/") ? (newName.length() - 1) : newName.length();
        offset = newName.lastIndexOf('/', limit - 1);
        if (offset == -1) {
            return FDREDIR_ERROR;
        }
        String newParentPath = newName.substring(0, offset);
        // Same parent means a plain rename; for example "/storage/V/a/x.txt" to
        // "/storage/V/a/y.txt" renames the document to "y.txt", using the offset computed for
        // newName.
        if (oldParentPath.equals(newParentPath)) {
            Uri uri = findTargetFileUri(oldName);
            if (uri == null) {
                return FDREDIR_ERROR;
            }
            try {
                int newNameOffset = offset + 1;
                if (DocumentsContract.renameDocument(mContext.getContentResolver(), uri,
                        newName.substring(newNameOffset)) != null) {
                    return FDREDIR_SUCCESS;
                } else {
                    return FDREDIR_ERROR;
                }
            } catch (Exception e) {
                Log.e(TAG, "onRenameFile failed! " + "Exception: " + e.getMessage());
                return FDREDIR_ERROR;
            }
        }

        // Moving between folders needs DocumentsContract.moveDocument, which requires Android N
        // (API 24).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return FDREDIR_ERROR;
        }

        String[] oldRootDirPath = new String[1];
        String[] newRootDirPath = new String[1];
        Uri path1Uri;
        int newNamePtr;
        int oldNamePtr;
        Uri oldParentUri;
        Uri newParentUri;
        Uri oldFileUri;
        String oldFileName;
        String newFileName;

        path1Uri = findTargetFileRootUri(oldName, oldRootDirPath);
        if (path1Uri == null) {
            return FDREDIR_ERROR;
        }
        Uri path2Uri = findTargetFileRootUri(newName, newRootDirPath);

        // If newName is on no removable volume, path2Uri is null and newRootDirPath[0] stays null,
        // so this comparison fails and a move across volumes is refused.
        if (!oldRootDirPath[0].equals(newRootDirPath[0])) {
            Log.w(TAG, " Failed rename file: A: " + oldName
                    + "(" + oldRootDirPath[0] + "), B: "
                    + newName + "(" + newRootDirPath[0] + ")");
            return FDREDIR_ERROR;
        }
        try {
            // The +1 also drops the '/' after the root. For example, "/storage/V/a/x.txt" to
            // "/storage/V/b/y.txt" becomes "a/x.txt" and "b/y.txt", with names "x.txt" and "y.txt"
            // and parents "a" and "b".
            oldNamePtr = oldRootDirPath[0].length() + 1;
            oldName = oldName.substring(oldNamePtr);
            newNamePtr = newRootDirPath[0].length() + 1;
            newName = newName.substring(newNamePtr);

            oldFileUri = Uri.parse(path1Uri.toString() +
                    URLEncoder.encode(oldName, "UTF-8").replaceAll("\\+", "%20"));
            oldFileName = oldName.substring(oldName.lastIndexOf('/') + 1);
            newFileName = newName.substring(newName.lastIndexOf('/') + 1);
            // A name with no '/' left (directly in the root) gives an empty parent, which is the
            // root document itself.
            oldName = oldName.substring(0, Math.max(oldName.lastIndexOf('/'), 0));
            newName = newName.substring(0, Math.max(newName.lastIndexOf('/'), 0));
            oldParentUri = Uri.parse(path1Uri.toString() +
                    URLEncoder.encode(oldName, "UTF-8").replaceAll("\\+", "%20"));
            newParentUri = Uri.parse(path2Uri.toString() +
                    URLEncoder.encode(newName, "UTF-8").replaceAll("\\+", "%20"));
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
            return FDREDIR_ERROR;
        }

        try {
            // The document is moved to the new parent first, and then renamed under the URI the
            // move returned, only if the final name differs. A failed rename after a successful
            // move leaves the document in its new folder under its old name.
            Uri movedUri = DocumentsContract.moveDocument(mContext.getContentResolver(), oldFileUri,
                    oldParentUri, newParentUri);
            if (movedUri == null) {
                return FDREDIR_ERROR;
            }
            if (!oldFileName.equals(newFileName) && DocumentsContract.renameDocument(
                    mContext.getContentResolver(), movedUri, newFileName) == null) {
                return FDREDIR_ERROR;
            }
            return FDREDIR_SUCCESS;
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
            return FDREDIR_ERROR;
        }
    }

    @Override
    public int onRequestStoragePermission(String filePath) {
        if (checkPermission(filePath)) {
            return FDREDIR_SUCCESS;
        } else {
            return FDREDIR_ERROR;
        }
    }

    private Uri findTargetFileRootUri(String fullPath, String[] rootDirName) {
        File[] filesDirs = mContext.getExternalFilesDirs("external");
        if (filesDirs == null || filesDirs.length == 0) {
            Log.w(TAG, "Delete File: can not find external storage.");
            return null;
        }

        String internalStorage = Environment.getExternalStorageDirectory().getPath();
        String filePath;
        int mPtr;
        String rootDirPath;
        for (int i = 0; i < filesDirs.length; i++) {
            filePath = filesDirs[i].getPath();
            if (TextUtils.isEmpty(filePath)) {
                continue;
            }
            // like this: /storage/sdcard/Android/data/"
            mPtr = filePath.lastIndexOf("/Android/data/");
            // Skips directories that lack "/Android/data/", or that start with it, because then no
            // volume root can be cut off in front of it.
            if (mPtr <= 0) {
                continue;
            }
            rootDirPath = filePath.substring(0, mPtr);
            // skip internal storage
            if (rootDirPath.equals(internalStorage)) {
                continue;
            }
            // Requiring root plus "/" keeps "/storage/AB" from matching a path under
            // "/storage/ABC"; a fullPath equal to the bare root also fails this test.
            if (!fullPath.startsWith(rootDirPath + "/")) {
                continue;
            }
            // get volume name
            mPtr = rootDirPath.lastIndexOf("/");
            if (mPtr == -1) {
                Log.w(TAG, "Failed to get volume name: " + rootDirPath);
                continue;
            }
            String volumeName = rootDirPath.substring(mPtr + 1);
            Uri treeUri = Uri.parse("content://com.android.externalstorage.documents/tree/" +
                    volumeName + "%3A");
            rootDirName[0] = rootDirPath;
            // Builds the URI of the tree's own root document; callers append an encoded relative
            // path to it to reach documents below.
            return DocumentsContract.buildDocumentUriUsingTree(treeUri,
                    DocumentsContract.getTreeDocumentId(treeUri));
        }
        return null;
    }

    /**
     * Maps a full path to the document URI of that exact file or folder:
     * "/storage/1234-ABCD/docs/a b.txt" gives the root document URI plus "docs%2Fa%20b.txt". It
     * returns null when the path is on no removable volume or cannot be encoded.
     */
    private Uri findTargetFileUri(String fullPath) {
        String[] rootDirPath = new String[1];
        Uri path2Uri = findTargetFileRootUri(fullPath, rootDirPath);
        if (path2Uri == null) {
            return null;
        }

        try {
            // Adding '/' to the root keeps the relative path free of a leading slash, so the
            // encoded remainder starts directly with the first folder name.
            rootDirPath[0] = rootDirPath[0] + "/";
            String result = fullPath.substring(rootDirPath[0].length());
            result = URLEncoder.encode(result, "UTF-8").replaceAll("\\+", "%20");
            path2Uri = Uri.parse(path2Uri.toString() + result);
        } catch (Exception e) {
            Log.e(TAG, "FdRedir: Failed to find target file uri: " + fullPath);
            Log.e(TAG, "Exception: " + e.getMessage());
            return null;
        }
        return path2Uri;
    }

    /**
     * Dismisses and forgets the tracked dialog; calling it when none is showing does nothing,
     * which lets each show method call its hide method first.
     */
    private void hideSdcardManagerDialog() {
        if (sdcardManagerDialog != null) {
            sdcardManagerDialog.dismiss();
            sdcardManagerDialog = null;
        }
    }

    private void hideSdcardIoDialog() {
        if (sdcardIoDialog != null) {
            sdcardIoDialog.dismiss();
            sdcardIoDialog = null;
        }
    }

    private void hideStorageDialog() {
        if (storageDialog != null) {
            storageDialog.dismiss();
            storageDialog = null;
        }
    }
}

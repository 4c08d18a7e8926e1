/*
 * One shared helper that obtains and tracks persisted write access to removable storage volumes
 * for file redirection. The receiver set up by registerMediaReceiver reacts to a mount by looking
 * for a persisted tree-URI grant on the new volume's root. If there is none, it shows a dialog
 * that opens the system document-tree picker. verifyGrantedUri takes the picker's result Intent,
 * matches the chosen tree to a removable root and takes persistable permission, showing a tip
 * dialog if that fails. On eject any open prompt is dismissed and the unmounted path is passed to
 * LibHDP. permissionDialog is shared by the receiver, eject handling and the dialog's dismiss
 * listener, which keeps the mount handler from stacking prompts.
 */
package com.huawei.ahdp.session;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriPermission;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;

import com.huawei.ahdp.core.R;
import com.huawei.ahdp.dialog.CustomAlertDialog;
import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.utils.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FdRedirProxy {
    private static final String TAG = "FdRedirProxy";
    /**
     * Created by the first getInstance call; later calls ignore their argument and return this
     * one.
     */
    private static FdRedirProxy instance = null;
    /**
     * Application context from the first getInstance call, used for storage lookups and for taking
     * and releasing permissions.
     */
    private Context appContext = null;
    /**
     * Open permission prompt, or null; the mount handler only shows a new one while this is null,
     * and any dismissal clears it.
     */
    private Dialog permissionDialog = null;
    /**
     * True from the moment the picker launch is attempted until the launch fails or
     * resetPendingDocumentPick is called.
     */
    private boolean pendingDocumentPick = false;
    /**
     * Cancellation token, read and cleared in cancelClassify while holding lock.
     */
    private OnCancelUpdate cancelUpdate = null;

    private BroadcastReceiver receiver = null;
    private final Object lock = new Object();

    private FdRedirProxy(Application context) {
        appContext = context;
    }

    public static synchronized FdRedirProxy getInstance(Application context) {
        if (null == instance) {
            instance = new FdRedirProxy(context);
        }
        return instance;
    }

    /**
     * context must be an Activity for the picker to start: the cast sits inside the try, so any
     * other context, like a failed launch, is logged and clears the pending flag. requestCode is
     * returned to the activity along with the picker's result.
     */
    private Dialog showPermissionDialog(final Context context, final int requestCode) {
        Dialog permissionDialog = new CustomAlertDialog.DefaultDialog(context)
                .setTitle(context.getString(R.string.hdp_commons_prompt))
                .setMessage(context.getString(R.string.grantPermisionToExternalSDCard_TipsMsg))
                .setPositiveButton(context.getString(R.string.hdp_commons_confirm),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                pendingDocumentPick = true;
                                try {
                                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                    ((Activity)context).startActivityForResult(
                                        Intent.createChooser(intent, "Kittens!"), requestCode);
                                } catch (Exception e) {
                                    Log.w(TAG, "FdRedir: Failed to start open document app");
                                    pendingDocumentPick = false;
                                    Log.e(TAG, "Exception: " + e.getMessage());
                                }
                            }
                        })
                .setNegativeButton(context.getString(R.string.hdp_commons_cancel), null).create();
        permissionDialog.setCanceledOnTouchOutside(false);
        permissionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clears the shared field on every dismissal, by button or otherwise, so the next
                // mount event can prompt again.
                FdRedirProxy.this.permissionDialog = null;
            }
        });
        permissionDialog.show();
        return permissionDialog;
    }

    public void registerMediaReceiver(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        // Media broadcasts carry file: data URIs, and an IntentFilter with actions but no scheme
        // only matches intents without data, so without this the receiver would get no mount or
        // eject events.
        filter.addDataScheme("file");
        receiver = new FdRedirReceiver(context);
        context.registerReceiver(receiver, filter);
    }

    private class FdRedirReceiver extends BroadcastReceiver {
        /**
         * Context passed to registerMediaReceiver; it shadows the proxy's Application context and
         * is the one the permission dialog is built on, so it must be an Activity for the picker
         * to open.
         */
        private Context appContext = null;

        public FdRedirReceiver(Context context) {
            appContext = context;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                String path = intent.getDataString();

                if (TextUtils.isEmpty(path)) {
                    Log.w(TAG, "FdRedir: Empty path on Media Mount event");
                    return;
                }

                Log.v(TAG, "FdRedir: Media Mounted: " + path);

                ContentResolver resolver = context.getContentResolver();
                // The grants are only logged in the next loop; matching against the volume's tree
                // URI is done further down.
                List<UriPermission> perms = resolver.getPersistedUriPermissions();
                if (null == perms)
                    return;

                for (UriPermission perm: perms) {
                    Log.v(TAG, "FdRedir: PERM: " + perm);
                }

                if (!path.contains("/"))
                    return;
                String volName = new File(path).getName();

                if (TextUtils.isEmpty(volName)) {
                    Log.w(TAG, "FdRedir: Failed to find volume name on Media Mount event: " + path);
                    return;
                }

                // Tree URI of the mounted volume's root
                String storLocation = "content://com.android.externalstorage.documents/tree/" + volName + "%3A";
                boolean permExists = false;
                // Null entries are skipped, and a grant counts only on an exact string match with
                // the root tree URI, so a grant on a subfolder does not count.
                for (int permIndex = 0; permIndex < perms.size(); permIndex++) {
                    UriPermission perm = perms.get(permIndex);
                    if (null == perm)
                        continue;

                    if (storLocation.equals(perm.getUri().toString())) {
                        permExists = true;
                        break;
                    }
                }

                if (!permExists) {
                    if (null == permissionDialog) {
                        // 3 is the request code the hosting activity receives with the picker
                        // result.
                        permissionDialog = showPermissionDialog(appContext, 3);
                    }
                }
            }

            if (Intent.ACTION_MEDIA_EJECT.equals(action)) {
                String path = intent.getDataString();
                Log.v(TAG, "FdRedir: Media Eject: " + path);

                if (path.startsWith("file://")) {
                    if (null != permissionDialog) {
                        permissionDialog.dismiss();
                        permissionDialog = null;
                    }
                    LibHDP.hdpSendUnMountPathInfo(path.substring(7));
                }
            }
        }
    }

    public boolean isPendingDocumentPick() {
        return pendingDocumentPick;
    }

    /**
     * Unregisters the receiver from the latest registerMediaReceiver call; Android throws if that
     * receiver is not registered on this context.
     */
    public void unregisterMediaReceiver(Context context) {
        context.unregisterReceiver(receiver);
    }

    /**
     * Appends to ret, without clearing it, the root of each volume that has an app files
     * directory: /storage/1A2B-3C4D/Android/data/<package>/files/external gives
     * /storage/1A2B-3C4D. Null entries, for volumes not currently available, are skipped, as are
     * paths where /Android/data/ is missing or at index 0. With ignorePrimarySdCard, the root
     * equal to the primary external storage path is left out.
     */
    public void collectStorageRoots(boolean ignorePrimarySdCard, ArrayList<String> ret) {
        File[] dirs = appContext.getExternalFilesDirs("external");
        if (dirs == null) {
            return;
        }
        String primaryRoot = Environment.getExternalStorageDirectory().getPath();
        for (int i = 0; i < dirs.length; i++) {
            File dir = dirs[i];
            if (dir == null) {
                continue;
            }
            String path = dir.getPath();
            int endPos = path.lastIndexOf("/Android/data/");
            if (endPos > 0) {
                String storageRoot = path.substring(0,endPos);
                if (ignorePrimarySdCard) {
                    if (!storageRoot.equals(primaryRoot)) {
                        ret.add(storageRoot);
                    }
                } else {
                    ret.add(storageRoot);
                }
            }
        }
    }

    /**
     * Passing true keeps only non-primary roots, so grants are taken only for removable volumes.
     * Returns quietly when there are no such roots or no result Intent. Every other outcome except
     * a kept read grant ends in the failure tip dialog.
     */
    public void verifyGrantedUri(Context context, Intent data) {
        ArrayList<String> paths = new ArrayList<String>();
        collectStorageRoots(true, paths);
        if (paths.isEmpty()) {
            return;
        }
        if (data == null) {
            return;
        }

        Uri treeUri = data.getData();
        if (treeUri == null) {
            Log.e(TAG, "FdRedir: can not get granted uri");
            return;
        }

        for(int i = 0; i < paths.size(); i++) {
            String pathString = paths.get(i);
            if (pathString.contains("/") == false) {
                continue;
            }
            String volName = new File(pathString).getName();

            if (TextUtils.isEmpty(volName)) {
                Log.w(TAG, "FdRedir: Failed to find volume name on verify permission: " + pathString);
                continue;
            }
            String storLocation = "content://com.android.externalstorage.documents/tree/" + volName + "%3A";
            // Write and read are taken in separate calls so one can succeed without the other;
            // takePersistableUriPermission throws SecurityException when the result Intent did not
            // grant that flag.
            if (storLocation.equals(treeUri.toString())) {
                ContentResolver resolver = appContext.getContentResolver();
                try {
                    int takeFlags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                    resolver.takePersistableUriPermission(treeUri, takeFlags);
                } catch (SecurityException e) {
                    Log.e(TAG, "FdRedir: Failed to grant write uri permission on: " + pathString);
                    Log.e(TAG, "Exception: " + e.getMessage());
                }
                try {
                    int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
                    resolver.takePersistableUriPermission(treeUri, takeFlags);
                    // A kept read grant is the only path that skips the failure dialog, whether or
                    // not write was taken.
                    return;
                } catch (SecurityException e) {
                    Log.e(TAG, "FdRedir: Failed to grant write uri permission on: " + pathString);
                    Log.e(TAG, "Exception: " + e.getMessage());
                }
                // Read could not be kept, so the write grant taken above is released before
                // leaving the loop for the failure dialog.
                try {
                    resolver.releasePersistableUriPermission(treeUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } catch (SecurityException e) {
                    Log.e(TAG, "Exception: " + e.getMessage());
                }
                break;
            }
        }

        // Reached when no removable root matches the chosen tree, or when the read grant failed.
        Dialog permissionGrantTips = new CustomAlertDialog.DefaultDialog(context)
            .setTitle(context.getString(R.string.hdp_commons_prompt))
            .setMessage(context.getString(R.string.grantPermisionToExternalSDCard_TipsFaidedMsg))
            .setPositiveButton(context.getString(R.string.hdp_commons_ok), null).create();
        permissionGrantTips.setCanceledOnTouchOutside(false);
        permissionGrantTips.show();

    }

    /**
     * Token whose cancel sets its flag; cancelClassify is where it gets called.
     */
    public class OnCancelUpdate {
        private boolean cancelled = false;
        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Media scanner client whose two callbacks only log an exception message under the
     * SingleMediaScanner tag.
     */
    public static class SingleMediaScanner
        implements MediaScannerConnection.MediaScannerConnectionClient {

        @Override
        public void onMediaScannerConnected() {
            try {
                throw null;
            } catch (Exception e) {
                Log.e("SingleMediaScanner", "Media scanner: scan file exception: " + e.getMessage());
            }
        }

        @Override
        public void onScanCompleted(String filePath, Uri uri) {
            try {
                throw null;
            } catch (Exception e) {
                Log.e("SingleMediaScanner", "Media scanner: scan completed exception: " + e.getMessage());
            }
        }
    }

    /**
     * Under lock, cancels the current token and drops it, so a second call finds null and does
     * nothing.
     */
    public void cancelClassify() {
        synchronized (lock) {
            if (cancelUpdate != null) {
                Log.v(TAG, "FdRedir: Req cancel classify file redirection");
                cancelUpdate.cancel();
            }
            cancelUpdate = null;
        }
    }

    /**
     * Clears the flag raised when the document picker launch is attempted.
     */
    public void resetPendingDocumentPick() {
        pendingDocumentPick = false;
    }
}

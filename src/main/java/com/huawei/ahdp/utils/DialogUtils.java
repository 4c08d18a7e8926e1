/*
 * Builds a confirm/cancel dialog that explains a permission request. It appears only on API 23 and
 * later, only with a non-empty title and message, and only when a listed permission is not granted
 * or alwaysShow is set. The method returns the shown dialog, or null in every other case. The
 * listener gets onShow right after the dialog is displayed, then onConfirm or onCancel from the
 * buttons.
 */
package com.huawei.ahdp.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.huawei.ahdp.core.R;

public class DialogUtils {
    public interface OnRequestPermissionDialogListener {
        void onShow();

        void onConfirm();

        void onCancel();
    }

    /**
     * Immutable request description; the three-argument constructor leaves alwaysShow false.
     */
    public static class PermissionDialogInfo {
        public final String title;

        public final String message;

        public final String[] permissions;

        public final boolean alwaysShow;

        public PermissionDialogInfo(String[] permissions, String title, String message) {
            this.permissions = permissions;
            this.title = title;
            this.message = message;
            alwaysShow = false;
        }

        public PermissionDialogInfo(String[] permissions, String title, String message, boolean alwaysShow) {
            // This form stores the given permissions; the dialog is shown when one is denied
            // or when alwaysShow is true.
            this.permissions = permissions;
            this.title = title;
            this.message = message;
            this.alwaysShow = alwaysShow;
        }
    }

    public static AlertDialog showRequestPermissionDialog(Context context, PermissionDialogInfo info,
            OnRequestPermissionDialogListener listener) {
        // Runtime permission checks exist from API 23, so older versions never show the dialog.
        if (Build.VERSION.SDK_INT < 23) {
            Log.i("DialogUtils", "showRequestPermissionDialog no need request permission");
            return null;
        }

        if ((context == null) || (info == null)
                || (info.title == null || info.title.isEmpty() || info.message == null || info.message.isEmpty())) {
            Log.e("DialogUtils", "showRequestPermissionDialog parameters is invalid");
            return null;
        }

        boolean permissionDenied = false;
        // A null or empty array counts as nothing denied, and null or empty entries are skipped,
        // so such input shows the dialog only when alwaysShow is true.
        if ((info.permissions != null) && (info.permissions.length > 0)) {
            for (String permission : info.permissions) {
                if ((permission != null) && (!permission.isEmpty())
                        && ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    permissionDenied = true;
                    break;
                }
            }
        }

        // For example, permissions {CAMERA} already granted with alwaysShow false returns null
        // without showing anything.
        if (!permissionDenied && !info.alwaysShow) {
            Log.i("DialogUtils", "showRequestPermissionDialog no need show permissions dialog");
            return null;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle(info.title).setMessage(info.message)
                .setPositiveButton(R.string.hdp_commons_confirm, (dialog, which) -> {
                    if (listener != null) {
                        listener.onConfirm();
                    }
                }).setNegativeButton(R.string.hdp_commons_cancel, (dialog, which) -> {
                    if (listener != null) {
                        listener.onCancel();
                    }
                }).setCancelable(false).show();
        if (listener != null) {
            listener.onShow();
        }

        return alertDialog;
    }
}

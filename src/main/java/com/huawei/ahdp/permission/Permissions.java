package com.huawei.ahdp.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class Permissions
{
    public static final String[] storagePermissions = new String[]
    { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

    /**
     * CheckPermissions.
     *
     * @param context
     *            Context
     * @param permission
     *            Application permissions.
     * @param rationale
     *            Why ask for permission.
     * @param handler
     *            Callback.
     */
    public static void check(Context context, String permission, String rationale,
        PermissionHandler handler)
    {
        // Passes null for options.
        check(context, new String[]
                {permission}, rationale, null, handler);
    }

    /**
     * CheckStoragePermissions.
     *
     * @param context
     *            Context
     * @param rationale
     *            Why ask for permission.
     * @param options
     *            Options (not passed on).
     * @param handler
     *            Callback.
     */
    public static void checkStorage(Context context, String rationale, Options options,
        PermissionHandler handler)
    {
        check(context, storagePermissions, rationale, null, handler);
    }

    /**
     * Checks a permission, with the rationale given as a string resource.
     *
     * @param context
     *            Context
     * @param permission
     *            Application permissions.
     * @param rationaleId
     *            rationaleId
     * @param handler
     *            Callback.
     */
    public static void check(Context context, String permission, int rationaleId, PermissionHandler handler)
    {
        String rationale = null;
        try
        {
            // Any failure, such as an unknown resource id, leaves rationale null.
            rationale = context.getString(rationaleId);
        }
        catch (Exception e)
        {
            /* Empty */
        }
        check(context, new String[]
                {permission}, rationale, null, handler);
    }

    /**
     * Request permission.
     *
     * @param context
     *          Context
     * @param permissions
     *          Application permissions
     * @param rationale
     *          Why apply
     * @param options
     *          Options passed on to PermissionsActivity
     * @param handler
     *          callback
     */
    public static void check(Context context, String[] permissions, String rationale,
        Options options, PermissionHandler handler)
    {
        // A request code of -1 makes startActivityForResult deliver no result.
        check(context, permissions, rationale, options, handler, -1);
    }

    /**
     * Detect permission settings.
     *
     * @param context
     *            Context
     * @param permissions
     *            Application permissions.
     * @param rationale
     *            Why ask for permission.
     * @param options
     *            Options passed on to PermissionsActivity.
     * @param handler
     *            Callback.
     * @param requestCodeId
     *            Request code.
     */
    public static void check(Context context, String[] permissions, String rationale, Options options,
        PermissionHandler handler, int requestCodeId)
    {
        ArrayList<String> requestList = new ArrayList<>();
        // An empty array grants immediately and calls onGranted.
        Collections.addAll(requestList, permissions);

        // True when at least one permission is not yet granted.
        boolean isGranted = false;
        for (String selectedPermission : requestList)
        {
            if (context.checkSelfPermission(selectedPermission) != PackageManager.PERMISSION_GRANTED)
            {
                isGranted = true;
                break;
            }
        }
        if (isGranted)
        {
            // onJumped runs before PermissionsActivity starts.
            handler.onJumped();
            // Set before starting the activity so that it can find the handler. A later check
            // replaces it.
            PermissionsActivity.handler = handler;
            Intent intent = new Intent(context, PermissionsActivity.class);
            intent.putExtra("permissions", requestList);
            intent.putExtra("rationale", rationale);
            // Options must be Serializable to go into the intent.
            intent.putExtra("options", options);
            if (context instanceof Activity)
            {
                ((Activity)context).startActivityForResult(intent, requestCodeId);
            }
            else
            {
                // Needed to start an activity from a context that is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
        else
        {
            // Runs synchronously on the calling thread and clears any handler left from an earlier
            // request.
            handler.onGranted();
            PermissionsActivity.handler = null;
        }
    }

    /**
     * Detection permissionsPermission.
     *
     * @param context
     *            Context
     * @param permissionsPermission
     *            permissionsPermission
     * @param rationaleId
     *            rationaleId
     * @param options
     *            Options passed on to PermissionsActivity.
     * @param handler
     *            Callback.
     */
    public static void check(Context context, String[] permissionsPermission, int rationaleId,
        Options options, PermissionHandler handler)
    {
        String rationale = null;
        try
        {
            rationale = context.getString(rationaleId);
        }
        catch (Exception e)
        {
            /* Empty */
        }
        check(context, permissionsPermission, rationale, options, handler);
    }

    public static class Options implements Serializable
    {}
}

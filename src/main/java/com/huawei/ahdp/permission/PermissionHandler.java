package com.huawei.ahdp.permission;

import android.content.Context;

import androidx.annotation.Keep;

import com.huawei.ahdp.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;

@Keep
public abstract class PermissionHandler
{
    /**
     * Set only by the composite constructor, and null otherwise.
     */
    protected ArrayList<PermissionHandler> mSubHandlers;

    public ArrayList<String> mPermissions;

    /**
     * Leaves mPermissions null, so getPermissions returns null.
     */
    public PermissionHandler()
    {}

    public PermissionHandler(String[] permissionArray)
    {
        // Copied into a new list, so later changes do not touch the caller's array.
        mPermissions = new ArrayList<>(Arrays.asList(permissionArray));
    }

    /**
     * Merges the permissions of every sub-handler in order, skipping handlers whose list is null.
     * Duplicates are kept.
     */
    public PermissionHandler(ArrayList<PermissionHandler> handlers)
    {
        mSubHandlers = handlers;
        mPermissions = new ArrayList<>();
        for (PermissionHandler handler : mSubHandlers)
        {
            if (handler.getPermissions() != null)
            {
                mPermissions.addAll(handler.getPermissions());
            }
        }
    }

    public ArrayList<String> getPermissions()
    {
        return mPermissions;
    }

    /**
     * Called when all requested permissions are granted.
     */
    public abstract void onGranted();

    public void onGranted(ArrayList<String> permissions)
    {
        Log.i("Permission", "onGranted");
    }

    public void onDenied(Context context, ArrayList<String> deniedPermissions)
    {
        for (String permission : deniedPermissions)
        {

        }
    }

    /**
     * Callback a callback when the user selects the words "no longer prompted".
     *
     * @param context
     *            Context
     * @param blockedPermissions
     *            Permissions which have been denied by the user with the box 'Never ask again' ticked.
     * @param deniedPermissions
     *            Permissions which have been denied by the user.
     */
    public void onJustBlocked(Context context, ArrayList<String> blockedPermissions,
        ArrayList<String> deniedPermissions)
    {
        for (String item : blockedPermissions)
        {

        }
        // By default, blocked permissions are then handled as plain denials.
        onDenied(context, deniedPermissions);
    }

    /**
     * Callback after clicking "Never Ask Again".
     *
     * @param context
     *            Context
     * @param blockedPermissions
     *            blockedPermissions
     * @return boolean
     */
    public boolean onBlocked(Context context, ArrayList<String> blockedPermissions)
    {
        for (String item : blockedPermissions)
        {

        }
        // Returns false unless overridden.
        return false;
    }

    public void onJumped()
    {
        Log.i("Permission", "onJumped");
    }
}

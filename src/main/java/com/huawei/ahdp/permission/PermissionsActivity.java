/*
 * Asks for the permissions named in the "permissions" extra and reports the outcome once to the
 * static handler. onCreate asks only for those not yet granted, noting which had no rationale
 * beforehand. onRequestPermissionsResult sorts the denials into newly blocked, blocked and plainly
 * denied. Each outcome path reads the handler, clears the static field, calls the handler and
 * finishes; a missing extra just finishes.
 */
package com.huawei.ahdp.permission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Screen without content that Permissions starts to ask the system for the permissions still
 * missing, and reports the answer to the waiting handler.
 */
public class PermissionsActivity extends Activity {
    /**
     * Request code for the single permission request this screen makes.
     */
    private static final int RC_PERMISSION = 6937;

    /**
     * Set by Permissions before it starts this screen; one request at a time.
     */
    public static PermissionHandler handler;

    private ArrayList<String> allPermissions;

    /**
     * Permissions for which the system would not show its dialog before this request.
     */
    private ArrayList<String> noRationaleList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent == null || !intent.hasExtra("permissions")) {
            finish();
            return;
        }
        // The extra must be a serializable ArrayList of permission names, or the cast fails.
        allPermissions = (ArrayList<String>) intent.getSerializableExtra("permissions");
        ArrayList<String> deniedPermissions = new ArrayList<>();
        noRationaleList = new ArrayList<>();
        for (String permission : allPermissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permission);
                // Before asking, no rationale means the permission was never asked or is already
                // blocked; this snapshot later tells a fresh block from an old one.
                if (!shouldShowRequestPermissionRationale(permission)) {
                    noRationaleList.add(permission);
                }
            }
        }
        if (deniedPermissions.isEmpty()) {
            grant();
            return;
        }
        requestPermissions(deniedPermissions.toArray(new String[0]), RC_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, as when the request is interrupted, counts as every requested
        // permission denied.
        if (grantResults.length == 0) {
            deny(new ArrayList<>(allPermissions));
            return;
        }
        ArrayList<String> deniedPermissions = new ArrayList<>();
        ArrayList<String> blockedPermissions = new ArrayList<>();
        ArrayList<String> justBlockedPermissions = new ArrayList<>();
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                continue;
            }
            deniedPermissions.add(permissions[i]);
            // Denied without the system offering a rationale means "never ask again".
            if (!shouldShowRequestPermissionRationale(permissions[i])) {
                blockedPermissions.add(permissions[i]);
                // Blocked now but it had a rationale before, so this answer is the one that
                // blocked it.
                if (!noRationaleList.contains(permissions[i])) {
                    justBlockedPermissions.add(permissions[i]);
                }
            }
        }
        if (deniedPermissions.isEmpty()) {
            grant();
            return;
        }
        // The handler is copied before clean clears the static field, so the call still reaches it
        // and a later request can set a new one.
        PermissionHandler permissionHandler = handler;
        clean();
        if (permissionHandler != null) {
            // A new block takes precedence; otherwise onBlocked may handle older blocks, and
            // onDenied runs when nothing is blocked or onBlocked returns false.
            if (!justBlockedPermissions.isEmpty()) {
                permissionHandler.onJustBlocked(getApplicationContext(), justBlockedPermissions, deniedPermissions);
            } else if (blockedPermissions.isEmpty()
                    || !permissionHandler.onBlocked(getApplicationContext(), blockedPermissions)) {
                permissionHandler.onDenied(getApplicationContext(), deniedPermissions);
            }
        }
        finish();
    }

    private void grant() {
        PermissionHandler permissionHandler = handler;
        clean();
        if (permissionHandler != null) {
            permissionHandler.onGranted();
        }
        finish();
    }

    private void deny(ArrayList<String> deniedPermissions) {
        PermissionHandler permissionHandler = handler;
        clean();
        if (permissionHandler != null) {
            permissionHandler.onDenied(getApplicationContext(), deniedPermissions);
        }
        finish();
    }

    private void clean() {
        handler = null;
    }
}

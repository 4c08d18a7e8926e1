/*
 * Checks a permission request from end to end. Given the missing camera permission,
 * Permissions.check starts PermissionsActivity for result from the calling activity. That screen
 * asks the system for exactly this permission. A denial then comes back once through the handler's
 * onDenied, with the denied list, and the screen finishes itself.
 */
package com.huawei.ahdp.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    @Test
    public void missingPermissionIsAskedAndTheAnswerReported() {
        Application app = RuntimeEnvironment.getApplication();
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> answers = new ArrayList<>();

        // The null argument is passed as it is. The handler records each answer so that the test
        // can check there is exactly one.
        Permissions.check(caller, Manifest.permission.CAMERA, null, new PermissionHandler() {
            @Override
            public void onGranted() {
                answers.add("granted");
            }

            @Override
            public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                answers.add("denied " + deniedPermissions);
            }
        });

        // The intent that check started is used to build the permission screen, as the system
        // would launch it.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        PermissionsActivity screen = Robolectric.buildActivity(PermissionsActivity.class, started.intent).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);

        // The user denies in the system dialog.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});

        // There is one answer only: a denial naming the camera permission, after which the screen
        // is finishing.
        assertEquals(1, answers.size());
        assertEquals("denied [" + Manifest.permission.CAMERA + "]", answers.get(0));
        assertTrue(screen.isFinishing());
    }
}

/*
 * Opens help and support, follows its about_workspace row to SystemPermissionActivity, and checks
 * that a granted runtime permission gets a row whose button opens the system app details page. The
 * camera grant is made both in the shadow application and in the package manager, so both the
 * permission check and the package's flags report it. The microphone, which is not granted, gets
 * no row.
 */
package com.huawei.ahdp.impl.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.preference.Preference;
import android.provider.Settings;
import android.widget.ListView;

import com.huawei.ahdp.R;
import com.huawei.ahdp.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The system permissions screen, opened from help and support.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemPermissionActivityTest {

    @Test
    public void grantedPermissionRowOpensTheAppDetailsPage() {
        Application app = RuntimeEnvironment.getApplication();
        TestHost.hostMemCacheService();
        // The user grants the camera: the system records it for the checks and in the package's flags.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        app.getPackageManager().grantRuntimePermission(app.getPackageName(), Manifest.permission.CAMERA,
                Process.myUserHandle());
        HelperSupportActivity helper =
                Robolectric.buildActivity(HelperSupportActivity.class, new Intent(app, HelperSupportActivity.class))
                        .setup().get();
        // The click goes through the preference with its screen, and the looper is idled so the
        // screen's start Intent gets queued.
        helper.findPreference("about_workspace").performClick(helper.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();

        SystemPermissionActivity screen = Robolectric.buildActivity(SystemPermissionActivity.class,
                shadowOf(helper).getNextStartedActivity()).setup().get();
        Preference camera = screen.findPreference("allow_camera_permissions");
        assertNotNull(camera);
        assertNull(screen.findPreference("allow_microphone_permissions"));

        // The camera row's view, as the list shows it, and its button.
        ListView list = screen.getListView();
        // Finds the adapter position that holds the camera preference, then builds that row's view
        // so its go_to_settings button can be clicked as the list would show it.
        int row = 0;
        while (list.getAdapter().getItem(row) != camera) {
            row++;
        }
        list.getAdapter().getView(row, null, list).findViewById(R.id.go_to_settings).performClick();

        Intent next = shadowOf(screen).getNextStartedActivity();
        // The Intent targets this app's details page through a package: URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), next.getData());
    }
}

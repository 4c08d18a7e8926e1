/*
 * Registers a fake back camera with two YUV sizes and a fake H.264 encoder, opens a session
 * window, then drives the camera plugin by calling its engine-side methods directly. It reads the
 * native-input log to check what reached the native side. The first list request blocks until the
 * explanation dialog is confirmed and the permission activity reports a grant. The test then picks
 * 320x240, starts capture, feeds one preview frame, pauses, and checks that the camera is
 * released. A second list request, with the permission already held, must answer without any
 * prompt.
 */
package com.huawei.ahdp.camera;

import static com.huawei.ahdp.TestHost.await;
import static com.huawei.ahdp.session.InputSessionFixture.pluginCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaFormat;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.huawei.ahdp.core.R;
import com.huawei.ahdp.impl.session.VmWindowActivity;
import com.huawei.ahdp.permission.PermissionsActivity;
import com.huawei.ahdp.session.InputSessionFixture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * The engine asks the session window's camera plugin for the device's cameras, then starts and
 * stops capture; the list and the encoded frames reach the native side.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraPluginTest {
    @Rule
    public final InputSessionFixture session = new InputSessionFixture();

    /**
     * Polls the native-input log through TestHost.await until a call starting with the prefix
     * appears, and returns the first such call. Checked exceptions are wrapped in AssertionError
     * because a Supplier cannot throw them.
     */
    private String awaitCall(String prefix) throws Exception {
        return await(() -> {
            try {
                return session.nativeInput().stream().filter(call -> call.startsWith(prefix)).findFirst().orElse(null);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void cameraIsListedOnceAllowedAndItsEncodedFramesAreSent() throws Exception {
        // The device's back camera and its H.264 encoder.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        int yuv = ImageFormat.YUV_420_888;
        // Two YUV sizes in this order: 320x240, then 1280x720. The expected list below gives
        // numberResolution=2 and the sizes in the same order. 33,333,333 ns is one thirtieth of a
        // second per frame.
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(
                new StreamConfiguration[] {new StreamConfiguration(yuv, 320, 240, false),
                    new StreamConfiguration(yuv, 1280, 720, false)},
                new StreamConfigurationDuration[] {new StreamConfigurationDuration(yuv, 320, 240, 33333333L),
                    new StreamConfigurationDuration(yuv, 1280, 720, 33333333L)},
                new StreamConfigurationDuration[0], null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, false, false));
        shadowOf((CameraManager) session.app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // The input buffer is 320*240*3/2 = 115200 bytes, one YUV 4:2:0 frame at 320x240. The fake
        // encoder writes a fixed five bytes plus the first input byte, six bytes in all, which
        // gives the "6 bytes" checked further down.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(320 * 240 * 3 / 2,
                1024, (in, out) -> out.put(new byte[] {0, 0, 0, 1, 0x65, in.get(0)})));
        VmWindowActivity window = session.openSession();

        // The engine asks from its own thread, which waits for the user's answer.
        new Thread(() -> pluginCall("onEnumCameraList")).start();
        // The plugin explains, then the system asks; the user allows.
        AlertDialog prompt = await(() -> (AlertDialog) ShadowDialog.getLatestDialog());
        // Accepting the explanation makes the plugin start the permission activity for a result.
        // idle lets that start happen before the test reads it.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        InputSessionFixture.idle();
        ShadowActivity.IntentForResult ask = shadowOf(window).getNextStartedActivityForResult();
        // Robolectric does not launch the started activity, so the test builds it from the
        // captured intent. The grant is set on the app before the result callback, so the
        // permission reads as held from then on.
        PermissionsActivity system = Robolectric.buildActivity(PermissionsActivity.class, ask.intent).setup().get();
        shadowOf(session.app).grantPermissions(Manifest.permission.CAMERA);
        system.onRequestPermissionsResult(shadowOf(system).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        // Device 0 lists both sizes, each followed by a comma. The answer also carries an empty
        // entry for index 1, which the next assertion expects.
        assertEquals("camera list, device 0: DeviceIndex=0;numberResolution=2;Resolutions=320x240,1280x720,",
                awaitCall("camera list, device 0"));
        assertEquals("camera list, device 1: ", awaitCall("camera list, device 1"));

        // The resolution is set before the start, so capture runs at 320x240, matching the
        // encoder's input size.
        pluginCall("onSetCameraResolution", 0, 320, 240);
        pluginCall("onStartCamera", 0);
        InputSessionFixture.idle();
        FrameLayout cameraLayout = window.findViewById(R.id.cameraLayout);
        CamSurfaceView preview = (CamSurfaceView) cameraLayout.getChildAt(0);
        // The system creates the preview's surface; the camera delivers a frame.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            // The fake surface holder does not call its callbacks by itself. Calling
            // surfaceCreated is what lets the preview open the camera that the next assertion
            // checks.
            callback.surfaceCreated(preview.getHolder());
        }
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // Feeds one frame of 115200 zero bytes. The expected log shows the six encoded bytes and
        // an array length of 320*240*3 = 230400, twice the frame size.
        shadowOf(preview.camera).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
        assertEquals("camera 0 frame: 6 bytes (array " + 320 * 240 * 3 + ")", awaitCall("camera 0 frame"));

        // Kept before pausing so that the release can be checked on this same object after the
        // surface is destroyed.
        Camera camera = preview.camera;
        pluginCall("onPauseCamera", 0);
        InputSessionFixture.idle();
        // Pausing removes the preview view from cameraLayout.
        assertEquals(0, cameraLayout.getChildCount());
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            // Destroying the surface is the step after which the camera is expected to be
            // released.
            callback.surfaceDestroyed(preview.getHolder());
        }
        assertTrue(shadowOf(camera).isReleased());

        // Asked again with the permission held, the plugin answers at once.
        session.markLog();
        // This request runs on its own thread, as the first one did, but no dialog is answered.
        // The list must arrive without any prompt.
        new Thread(() -> pluginCall("onEnumCameraList")).start();
        assertEquals("camera list, device 0: DeviceIndex=0;numberResolution=2;Resolutions=320x240,1280x720,",
                awaitCall("camera list, device 0"));
    }
}

/*
 * Connects native camera requests to the device. On a camera list request, a background task waits
 * on a latch while the UI thread asks for the camera permission. A grant releases the latch and,
 * on a new thread, enumerates cameras with HDPCameraService and sends the back and front lists to
 * native code. Start and pause requests place or clear a CamSurfaceView in the cameraLayout view,
 * and resolution requests set the size used by the next start. All view and size changes are
 * posted to the window's UI handler.
 */
package com.huawei.ahdp.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.Keep;

import com.huawei.ahdp.core.R;
import com.huawei.ahdp.model.HdpPluginNativeCall;
import com.huawei.ahdp.model.HdpPluginNatives;
import com.huawei.ahdp.model.IHdpPlugin;
import com.huawei.ahdp.permission.PermissionHandler;
import com.huawei.ahdp.permission.Permissions;
import com.huawei.ahdp.session.VmWindow;
import com.huawei.ahdp.utils.DialogUtils;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.TaskUtils;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

@Keep
public class HdpCameraPlugin implements IHdpPlugin, HdpPluginNativeCall.CameraListener {
    private static final String TAG = "HdpCameraPlugin";
    private final VmWindow vmWindow;
    /**
     * Size given to the next CamSurfaceView; it is 640x480 until onSetCameraResolution posts new
     * values, and it is read and written only in tasks on the UI handler.
     */
    private int mCameraWidth = 640;
    private int mCameraHeight = 480;
    /**
     * The dialog being shown, or null; it is kept so a new request or UnInit can dismiss it.
     */
    private AlertDialog cameraPermissionDialog;

    public HdpCameraPlugin(Activity activity) {
        // The activity must be a VmWindow, or the cast throws; registering here makes this plugin
        // receive the native camera calls.
        this.vmWindow = (VmWindow) activity;
        HdpPluginNativeCall.getInstance().SetCameraListener(this);
        Log.i(TAG, "HdpCameraPlugin SetCameraListener");
    }

    /**
     * Blocks the calling task thread until the permission flow releases the latch, while the
     * dialog itself is shown on the UI thread.
     */
    private void checkCameraPermission() {
        Log.i(TAG, "checkCameraPermission");
        CountDownLatch latch = new CountDownLatch(1);
        vmWindow.runOnUiThread(() -> {
            showCameraPermissionDialog(latch);
        });
        try {
            // The latch is released on cancel, on denial or on grant. An interrupt only logs the
            // error and returns.
            latch.await();
        } catch (InterruptedException e) {
            Log.e(TAG, "onEnumCameraList await error:" + e);
        }
    }

    private void hideCameraPermissionDialog() {
        if (cameraPermissionDialog != null) {
            cameraPermissionDialog.dismiss();
            cameraPermissionDialog = null;
        }
    }

    private void showCameraPermissionDialog(CountDownLatch latch) {
        // Dismisses any earlier dialog first, so only one is tracked in cameraPermissionDialog.
        hideCameraPermissionDialog();
        String permissionName = vmWindow.getString(R.string.allow_request) + vmWindow.getString(
            R.string.camera_permission);
        String permissionInfo = vmWindow.getString(R.string.authorized_use) + vmWindow.getString(
            R.string.permission_group_camera);
        cameraPermissionDialog = DialogUtils.showRequestPermissionDialog(vmWindow, new DialogUtils.PermissionDialogInfo(
            new String[] {"android.permission.CAMERA"}, permissionName, permissionInfo),
            new DialogUtils.OnRequestPermissionDialogListener() {
            @Override
            public void onCancel() {
                Log.w(TAG, "showCameraPermissionDialog click cancel");
                latch.countDown();
            }

            @Override
            public void onShow() {
                Log.i(TAG, "showCameraPermissionDialog show dialog");
            }

            @Override
            public void onConfirm() {
                Log.i(TAG, "showCameraPermissionDialog click confirm");
                // Confirm does not release the latch itself; the handler does so on grant or
                // denial.
                Permissions.check(vmWindow, "android.permission.CAMERA", null, new CameraPermissionHandler(latch));
            }
        });
        // No dialog is shown when the permission is already held: the check then grants at once,
        // which releases the latch and sends the camera list.
        if (cameraPermissionDialog == null) {
            Permissions.check(vmWindow, "android.permission.CAMERA", null, new CameraPermissionHandler(latch));
        }
    }

    @Override
    public void init(Context context) {

    }

    @Override
    public void UnInit() {
        // Only the dialog is cleaned up; the native listener set in the constructor stays
        // registered.
        hideCameraPermissionDialog();
    }

    @Override
    public void onEnumCameraList() {
        TaskUtils.singleTask(new TaskUtils.Task<Object>() {
            @Override
            public Object call() {
                HdpCameraPlugin.this.checkCameraPermission();
                return null;
            }
        });
    }

    @Override
    public void onPauseCamera(int deviceIndex) {
        // Without a UI handler the request is dropped with a log.
        if (vmWindow.getUiHandler() == null) {
            Log.e(TAG, "handler is null");
            return;
        }

        vmWindow.getUiHandler().post(() -> {
            FrameLayout surfaceViewLayout = (FrameLayout) vmWindow.findViewById(R.id.cameraLayout);
            // Removing every child drops the camera surface view; deviceIndex is not used.
            surfaceViewLayout.removeAllViews();
        });
    }

    @Override
    public void onStartCamera(int deviceIndex) {
        if (vmWindow.getUiHandler() == null) {
            Log.e(TAG, "handler is null");
            return;
        }

        vmWindow.getUiHandler().post(() -> {
            FrameLayout surfaceViewLayout = (FrameLayout) vmWindow.findViewById(R.id.cameraLayout);
            // Any earlier surface is removed first, so the layout holds at most one preview view.
            surfaceViewLayout.removeAllViews();
            // Uses the size current when this task runs; since both posts use the same handler, a
            // resolution set before the start is applied first.
            CamSurfaceView camSurfaceView = new CamSurfaceView(vmWindow, deviceIndex, mCameraWidth, mCameraHeight);
            surfaceViewLayout.addView(camSurfaceView);
        });
    }

    @Override
    public void onSetCameraResolution(int deviceIndex, int width, int height) {
        Log.i(TAG, "onSetCameraResolution begin... width=" + width + ", height=" + height);

        if (vmWindow.getUiHandler() == null) {
            Log.e(TAG, "handler is null");
            return;
        }

        vmWindow.getUiHandler().post(() -> {
            mCameraWidth = width;
            mCameraHeight = height;
        });
    }

    /**
     * Ends the permission flow started by showCameraPermissionDialog; grant and denial release the
     * latch the waiting task holds.
     */
    private class CameraPermissionHandler extends PermissionHandler {
        private final CountDownLatch latch;

        public CameraPermissionHandler(CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void onGranted() {
            // Released first so the waiting task finishes; the enumeration then runs on its own
            // thread, off the thread delivering this callback.
            latch.countDown();
            new Thread(() -> {
                HDPCameraService hdpCameraService = new HDPCameraService();
                // A fresh service starts with both strings empty, so a camera that is not found is
                // sent as an empty string with its device ID, 0 for back and 1 for front.
                hdpCameraService.EnumCamera2List(vmWindow);
                HdpPluginNatives.nHdpSendCameraList(hdpCameraService.BackdeviceID,
                    hdpCameraService.BackCameraInfoString);
                HdpPluginNatives.nHdpSendCameraList(hdpCameraService.FrontdeviceID,
                    hdpCameraService.FrontCameraInfoString);
            }).start();
        }

        @Override
        public void onDenied(Context context, ArrayList<String> deniedList) {
            Log.i(TAG, "No permission open camera");
            latch.countDown();
            Toast.makeText(vmWindow, com.huawei.ahdp.core.R.string.camera_permission_lack_warning, Toast.LENGTH_LONG)
                    .show();
        }

        @Override
        public void onJumped() {
            // Only logs; the latch is not released here.
            Log.i(TAG, "first permission open camera");
        }
    }
}

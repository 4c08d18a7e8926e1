/*
 * Bridges callbacks from the native session layer to the activity, which it casts to VmWindow. It
 * creates, resizes, hides and removes the video surface, draws the watermark, cursor and tracker,
 * shows frame rate and network delay, applies pointer and pen capabilities, and exits the VM on
 * close. Most callbacks post their work to the window's UI handler, and only log an error when
 * that handler is null. The permission request is the one blocking path: the calling thread waits
 * on a latch while a dialog runs on the UI thread, then gets 0 for granted or 1 otherwise.
 */
package com.huawei.ahdp.listener.hdp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.huawei.ahdp.core.R;
import com.huawei.ahdp.model.HdpNativeCall;
import com.huawei.ahdp.permission.PermissionHandler;
import com.huawei.ahdp.permission.Permissions;
import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.session.HdpVideoSurfaceView;
import com.huawei.ahdp.session.VmWindow;
import com.huawei.ahdp.session.WaterMaskData;
import com.huawei.ahdp.session.WaterMaskView;
import com.huawei.ahdp.session.tools.TrackerTool;
import com.huawei.ahdp.utils.DialogUtils;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.TaskUtils;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class NativeVmListenerImpl implements HdpNativeCall.NativeVmListener {
  private static final String TAG = "NativeVmListenerImpl";
  /**
   * The activity given to the constructor; every view lookup, handler post and string resource
   * goes through it.
   */
  private VmWindow vmWindow;
  private TrackerTool trackerTool = null;
  private HdpVideoSurfaceView videoSurfaceView;
  private WaterMaskView waterMaskView;
  private FrameLayout waterMaskContainer = null;
  private FrameLayout videoContainer = null;
  /**
   * The permission dialog on screen, if any; a new request or a close dismisses it first.
   */
  private AlertDialog permissionDialog;
  /**
   * Written by the dialog callbacks on the UI thread and read by checkAudioRecordPermission once
   * the latch is released, which makes the write visible to the waiting thread.
   */
  private boolean audioPermissionGranted = false;

  /**
   * The activity must be a VmWindow, otherwise the cast throws ClassCastException here.
   */
  public NativeVmListenerImpl(Activity activity) {
    vmWindow = (VmWindow) activity;
  }

  /**
   * Runs on the UI thread; each outcome (grant, denial, cancel, or no dialog) sets the flag before
   * counting the latch down once, so the waiting thread reads a settled value.
   */
  private void requestAudioPermission(CountDownLatch latch) {
    // 如果此时已经存在对话框，删除旧的对话框
    if (permissionDialog != null) {
      permissionDialog.dismiss();
      permissionDialog = null;
    }
    String msg = vmWindow.getString(R.string.allow_request)
        + vmWindow.getString(R.string.microphone_permission);
    String extra = vmWindow.getString(R.string.authorized_use)
        + vmWindow.getString(R.string.permission_group_microphone);
    String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO};
    permissionDialog = DialogUtils.showRequestPermissionDialog(vmWindow,
        new DialogUtils.PermissionDialogInfo(permissions, msg, extra),
        new DialogUtils.OnRequestPermissionDialogListener() {
          @Override
          public void onShow() {
            Log.i(TAG, "showAudioPermissionDialog show dialog");
          }

          @Override
          public void onConfirm() {
            Log.i(TAG, "showAudioPermissionDialog click confirm");
            Permissions.check(vmWindow, Manifest.permission.RECORD_AUDIO, null,
                new PermissionHandler() {
                  @Override
                  public void onGranted() {
                    Log.i(TAG, "showAudioPermissionDialog audio permission granted");
                    audioPermissionGranted = true;
                    latch.countDown();
                  }

                  @Override
                  public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                    Log.i(TAG, "showAudioPermissionDialog audio permission denied");
                    audioPermissionGranted = false;
                    latch.countDown();
                    // The toast is shown after the latch is released, so the waiting thread does
                    // not wait for it.
                    Toast.makeText(vmWindow, R.string.audiorecord_permission_lack_warning,
                        Toast.LENGTH_LONG).show();
                  }
                });
          }

          @Override
          public void onCancel() {
            Log.i(TAG, "showAudioPermissionDialog click cancel");
            audioPermissionGranted = false;
            latch.countDown();
          }
        });
    // When no dialog is returned, the code treats the permission as granted and releases the latch
    // itself, so the waiting thread is not left blocked.
    if (permissionDialog == null) {
      audioPermissionGranted = true;
      latch.countDown();
    }
  }

  /**
   * Blocks the calling thread until requestAudioPermission finishes on the UI thread. Called from
   * the UI thread, runOnUiThread would run the request inline and then block the very thread the
   * dialog callbacks need; onRequestPermission2 calls it through TaskUtils.singleTask.
   */
  private int checkAudioRecordPermission() {
    Log.i(TAG, "checkAudioRecordPermission");
    CountDownLatch latch = new CountDownLatch(1);
    vmWindow.runOnUiThread(() -> requestAudioPermission(latch));
    try {
      latch.await();
    } catch (InterruptedException e) {
      Log.e(TAG, "checkAudioRecordPermission error:" + e);
    }
    // 0 means granted and 1 not granted; for example, a cancel sets the flag false and the native
    // side gets 1.
    return audioPermissionGranted ? 0 : 1;
  }

  @Override
  public void onHdpClose2(int close_kind, int close_reason) {
    if (permissionDialog != null) {
      permissionDialog.dismiss();
      permissionDialog = null;
    }

    // Only the pair kind 0 and reason 0 exits the VM window, without forcing; any other pair only
    // dismisses the permission dialog above.
    boolean force = false;
    if (close_kind == 0 && close_reason == 0) {
      vmWindow.exitVm(force);
    }
  }

  /**
   * The first call creates the TrackerTool; every call, the first included, is shown on it.
   */
  @Override
  public void onWrTracker2(int TrackX, int TrackY, int arrowX, int arrowY, long hashNumber,
      long windowPid, int mouseMode, int isLastTracker) {
    if (vmWindow.getUiHandler() == null) {
      Log.e(TAG, "onWrTracker vmWindow.getHandler() is null");

    } else {
      vmWindow.getUiHandler().post(() -> {
        if (null == trackerTool) {
          // Built lazily on the UI thread, attached to the session root layout, and reused for
          // every later tracker update.
          trackerTool = new TrackerTool(vmWindow, vmWindow.getSessionRootLayout());
        }
        trackerTool
            .updateTracker(TrackX, TrackY, arrowX, arrowY, hashNumber, windowPid, mouseMode,
                isLastTracker);
      });
    }
  }

  @Override
  public void onCreateVideoWin2() {
    Log.i(TAG, "onCreateVideoWin begin");

    if (vmWindow.getUiHandler() == null) {
      Log.e(TAG, "onCreateVideoWin vmWindow.getHandler() is null");
    } else {
      vmWindow.getUiHandler().post(() -> {
        // An existing surface is reused and shown again; otherwise a new one is added to the
        // hdpVideoSurfaceView container, which is kept so onDestroyVideoWin2 can remove the view
        // from it.
        if (videoSurfaceView != null) {
          Log.i(TAG, "mVideoWinView exist");
          if (videoSurfaceView.getVisibility() != View.VISIBLE) {
            videoSurfaceView.setVisibility(View.VISIBLE);
          }
        } else {
          videoSurfaceView = new HdpVideoSurfaceView(vmWindow);
          videoContainer = vmWindow.findViewById(R.id.hdpVideoSurfaceView);
          videoContainer.addView(videoSurfaceView);
        }
      });
    }
  }

  @Override
  public void onUpdateWaterMask2(WaterMaskData waterMaskDate) {
    if (vmWindow.getUiHandler() == null) {
      Log.e(TAG, "onUpdateWaterMask vmWindow.getHandler() is null");
    } else {
      // Creation is posted too, so the update below runs after it on the same handler.
      if (waterMaskView == null) {
        onCreateWaterMask2();
      }
      vmWindow.getUiHandler().post(() -> {
        final Rect rect = new Rect();
        // The third argument is the display height not covered by the visible frame; for a
        // 2400-pixel display with a 2200-pixel visible frame it is 200.
        vmWindow.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        int height = ((WindowManager) vmWindow.getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay().getHeight();
        waterMaskView
            .calcDiagonal(rect.width(), rect.height(), height - rect.height(), (int) 2.0);
        waterMaskView.addWaterMask(waterMaskDate);
      });
    }
  }

  @Override
  public void onUpdateFps2(int fps) {
    if (vmWindow.getUiHandler() == null) {
      Log.e(TAG, "onUpdateFps vmWindow.getHandler() is null");
    } else {
      vmWindow.getUiHandler().post(() -> {
        // The FPS view must exist when this runs; the bottom fragment is optional and skipped when
        // absent.
        vmWindow.getFpsView().setFpsValue(fps);
        if (vmWindow.getBottomFragment() != null) {
          vmWindow.getBottomFragment().updateFpsText(fps);
        }
      });
    }
  }

  @Override
  public void onUpdateCursor2(Object object, int x, int y, boolean visible) {
    // The cast runs on the calling thread before the handler check, so a non-Bitmap object throws
    // ClassCastException even when the handler is null; a null object passes through to
    // setCursorImage.
    Bitmap bm = (Bitmap) object;

    if (vmWindow.getUiHandler() == null) {
      Log.e(TAG, "onUpdateCursor vmWindow.getHandler() is null");
    } else {
      vmWindow.getUiHandler().post(() -> vmWindow.setCursorImage(bm, x, y, visible));
    }
  }

  @Override
  public void onCreateWaterMask2() {
    Log.i(TAG, "onCreateWaterMask begin");

    if (vmWindow.getUiHandler() == null) {
      Log.e(TAG, "onCreateWaterMask vmWindow.getHandler() is null");
    } else {
      vmWindow.getUiHandler().post(() -> {
        // Any earlier watermark is removed from its container before a new view replaces it, so
        // repeated creates leave only one; the container is assigned together with the view, so it
        // is non-null here.
        if (waterMaskView != null) {
          waterMaskContainer.removeView(waterMaskView);
        }

        waterMaskView = new WaterMaskView(vmWindow);
        waterMaskContainer = vmWindow.findViewById(R.id.watermaskview);
        waterMaskContainer.addView(waterMaskView);
        Log.i(TAG, "create water view begin");
        final Rect rect = new Rect();
        vmWindow.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        int height = ((WindowManager) vmWindow.getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay().getHeight();
        // Same sizing as in onUpdateWaterMask2, so a fresh view is sized even before any watermark
        // data is added.
        waterMaskView
            .calcDiagonal(rect.width(), rect.height(), height - rect.height(), (int) 2.0);
      });
    }
  }

  @Override
  public void onResizeVideoWin2(int x, int y, int w, int h) {
    Log.i(TAG, "onResizeVideoWin begin");
    if (vmWindow.getUiHandler() == null) {
      Log.e(TAG, "onResizeVideoWin vmWindow.getHandler() is null");
    } else {
      vmWindow.getUiHandler().post(() -> {
        // A resize before a surface exists is dropped. Margins place the surface inside its
        // FrameLayout container: x=100, y=50, w=1280, h=720 puts a 1280 by 720 surface with its
        // top-left corner at (100, 50), and the surface buffer is fixed to the same size.
        if (videoSurfaceView != null) {
          FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(w, h);
          param.leftMargin = x;
          param.topMargin = y;
          videoSurfaceView.setLayoutParams(param);
          videoSurfaceView.fixSurfaceSize(w, h);

          if (videoSurfaceView.getVisibility() != View.VISIBLE) {
            videoSurfaceView.setVisibility(View.VISIBLE);
          }
        }
      });
    }
  }

  @Override
  public void onUpdateGesturePenCap2(int capType, int cap) {
    Log.i(TAG, "onUpdateGesturePenCap, capType: " + capType + ", cap: " + cap);
    // Handled on the calling thread, not posted. capType 0 switches pointer capture for the
    // gesture pad and refreshes the server gesture, capType 1 sets pen support; cap 1 means on and
    // any other value off, and other capTypes are ignored.
    if (capType == 0) {
      boolean isGesturePad = (cap == 1);
      vmWindow.setCapturePointerEnabled(isGesturePad);
      vmWindow.updateServerGesture();
    } else if (capType == 1) {
      boolean isPenSupport = (cap == 1);
      LibHDP.setServerPenSupport(isPenSupport);
    }
  }

  @Override
  public void onDisplayUpdate2() {
    if (vmWindow.getUiHandler() == null) {
      Log.e(TAG, "onUpdateCursor vmWindow.getHandler() is null");
    } else {
      // A display update only closes the dialogs the window has open.
      vmWindow.getUiHandler().post(() -> vmWindow.dismissDialogs());
    }
  }

  @Override
  public void onUpdateNetworkDelay2(int netgdelay) {
    if (vmWindow.getUiHandler() == null) {
      Log.e(TAG, "onUpdateNetworkDelay vmWindow.getHandler() is null");
    } else {
      vmWindow.getUiHandler().post(() -> {
        // One delay value drives the signal level on the floating button, the frame-time value and
        // the delay text; the button and bottom fragment are skipped when absent.
        if (vmWindow.getFab() != null) {
          vmWindow.getFab().setSignalLevel(netgdelay);
        }
        vmWindow.getFpsView().setFrameTimeValue(netgdelay);
        if (vmWindow.getBottomFragment() != null) {
          vmWindow.getBottomFragment().updateInternetDelayText(netgdelay);
        }
      });
    }
  }

  @Override
  public int onRequestPermission2(int permission_type) {
    // The requested type is not inspected; the audio record permission is always checked.
    return TaskUtils.singleTask(NativeVmListenerImpl.this::checkAudioRecordPermission);
  }

  @Override
  public void onDestroyVideoWin2() {
    Log.i(TAG, "onDestroyVideoWin begin");

    if (vmWindow.getUiHandler() == null) {
      Log.e(TAG, "onDestroyVideoWin vmWindow.getHandler() is null");
    } else {
      vmWindow.getUiHandler().post(() -> {
        if (videoSurfaceView != null) {
          // videoContainer is set whenever videoSurfaceView is non-null, since onCreateVideoWin2
          // assigns both together.
          videoContainer.removeView(videoSurfaceView);
          // A later create makes a new view instead of showing the removed one.
          videoSurfaceView = null;
        }
      });
    }
  }

  @Override
  public void onHideVideoWin2() {
    Log.i(TAG, "onHideVideoWin begin");

    if (vmWindow.getUiHandler() == null) {
      Log.e(TAG, "onHideVideoWin vmWindow.getHandler() is null");
    } else {
      vmWindow.getUiHandler().post(() -> {
        if (videoSurfaceView != null) {
          // INVISIBLE keeps the view in its container, so onCreateVideoWin2 or onResizeVideoWin2
          // can show it again without adding it anew.
          videoSurfaceView.setVisibility(View.INVISIBLE);
        }
      });
    }
  }
}

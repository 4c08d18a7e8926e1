/*
 * Runs a remote VM or remote-app session as an Android activity. It binds to VmService and
 * re-posts the service's state and resolution callbacks onto the main thread. Local touch, mouse,
 * keyboard and gamepad input is turned into calls on KeyboardMapper and the native bridges, scaled
 * by the zoom and ratio values set in updateDisplayResolution. The activity also manages the
 * system and virtual keyboards, the floating menu, the control center and pointer capture. On exit
 * it hands a result Intent back to its caller. Many listener classes share its state, such as
 * touchPadMode, keyboardShowing and the scale fields, through its getters and setters.
 */
package com.huawei.ahdp.session;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.annotation.VisibleForTesting;
import androidx.fragment.app.FragmentTransaction;

import com.huawei.ahdp.BaseAppCompatActivity;
import com.huawei.ahdp.HwHdpApplication;
import com.huawei.ahdp.apiredir.HdpApiRedirPlugin;
import com.huawei.ahdp.audio.HdpAudioPlugin;
import com.huawei.ahdp.camera.HdpCameraPlugin;
import com.huawei.ahdp.clipboard.HdpClipboardPlugin;
import com.huawei.ahdp.control.DisplayUtil;
import com.huawei.ahdp.control.DrawerHandler;
import com.huawei.ahdp.control.HwBottomFragment;
import com.huawei.ahdp.control.HwFab;
import com.huawei.ahdp.control.UpdateVmList;
import com.huawei.ahdp.control.sbc.app.AppListView;
import com.huawei.ahdp.core.R;
import com.huawei.ahdp.dialog.CustomAlertDialog;
import com.huawei.ahdp.fdredir.HdpFdRedirPlugin;
import com.huawei.ahdp.fileshare.HdpFileSharePlugin;
import com.huawei.ahdp.joypad.HdpJoypadPlugin;
import com.huawei.ahdp.listener.BackGroundRunningTask;
import com.huawei.ahdp.listener.EditTextViewListener;
import com.huawei.ahdp.listener.ExtendKeyBarHandler;
import com.huawei.ahdp.listener.MouseMoveTimerTask;
import com.huawei.ahdp.listener.NetWorkStateListener;
import com.huawei.ahdp.listener.PinchZoomListener;
import com.huawei.ahdp.listener.RootViewLayoutListener;
import com.huawei.ahdp.listener.ScreenOrientationListener;
import com.huawei.ahdp.listener.ScrollViewLayoutListener;
import com.huawei.ahdp.listener.SessionCapturedPointerListener;
import com.huawei.ahdp.listener.SessionInputDeviceListener;
import com.huawei.ahdp.listener.SessionRootViewHoverListener;
import com.huawei.ahdp.listener.SessionRootViewMotionListener;
import com.huawei.ahdp.listener.SessionRootViewTouchListener;
import com.huawei.ahdp.listener.SessionTimerListener;
import com.huawei.ahdp.listener.SessionViewGestureHandler;
import com.huawei.ahdp.listener.SessionVirtualKeyListener;
import com.huawei.ahdp.listener.SurfaceViewTouchListener;
import com.huawei.ahdp.listener.hdp.NativeVmListenerImpl;
import com.huawei.ahdp.metrics.HdpMetricsPlugin;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.model.HdpNativeCall;
import com.huawei.ahdp.model.HdpNatives;
import com.huawei.ahdp.model.HdpPluginNatives;
import com.huawei.ahdp.model.KeyboardMapper;
import com.huawei.ahdp.preference.PreferenceUtil;
import com.huawei.ahdp.printer.HdpPrinterPlugin;
import com.huawei.ahdp.sdk.HdpDefines;
import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.service.SessionType;
import com.huawei.ahdp.session.gesture.CapturedManager;
import com.huawei.ahdp.session.gesture.TouchIndicatorView;
import com.huawei.ahdp.session.operate.IVmOperate;
import com.huawei.ahdp.session.tools.FpsView;
import com.huawei.ahdp.session.tools.TestInterface;
import com.huawei.ahdp.utils.ClientTypeUtil;
import com.huawei.ahdp.utils.HwUc;
import com.huawei.ahdp.utils.InputDeviceDetector;
import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.ModelUtils;
import com.huawei.ahdp.utils.NetWorkStateReceiver;
import com.huawei.ahdp.utils.PcModeUtils;
import com.huawei.ahdp.utils.TimerHandler;
import com.huawei.ahdp.utils.vkeyboard.KeyboardHeightObserver;
import com.huawei.ahdp.utils.vkeyboard.KeyboardHeightProvider;
import com.huawei.ahdp.virtualkeyboard.HwVirtualKeyBoardManager;
import com.huawei.ahdp.virtualkeyboard.IHwVirtualKeyBoardManager;
import com.huawei.ahdp.wi.cs.App;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lifecycle order matters here: onCreate builds the views, plugins and input pipeline, then binds
 * VmService. onResume and onPause pair the network receiver and the keyboard-height observer.
 * onDestroy stops the VM unless exitRequested is set, then unbinds and tears the plugins down.
 */
public class VmWindow extends BaseAppCompatActivity implements TestInterface, KeyboardHeightObserver
{
    /**
     * Request code that onActivityResult handles by rebuilding the extend key bar's keys and then
     * calling changeSystemKeyboard(true).
     */
    public static final int REQ_EXTEND_KEYBAR_SETTINGS = 1;

    public static final int SCROLL_SIZE = 120;

    /**
     * Set by other classes through setCapturePointerEnabled. Only when both this and
     * serverGestureEnabled are true do updateServerGesture and updateDisplayResolution switch the
     * scroll and surface views into server gesture mode.
     */
    private boolean capturePointerEnabled;

    /**
     * Set true by onConfigurationChanged on every configuration change; other classes read and
     * reset it through isConfigChanged and setConfigChanged.
     */
    private boolean configChanged;

    // Whether the mouse is moving
    private boolean pointerMoving;

    /**
     * Built in onCreate around a SessionTimerListener with 200L and 1 as its timing arguments, and
     * started right away.
     */
    private TimerHandler timerHandler;

    /**
     * Runs MouseMoveTimerTask every 30 ms after a first 30 ms delay; onDestroy cancels it.
     */
    private Timer mouseMoveTimer;

    private int displayMode;

    private int selectedAppId;

    private AppListView appListView;

    /**
     * Stays null until onServiceConnected fills it, so the lifecycle and exit code here check it
     * before each use.
     */
    private VmService vmService;

    /**
     * Created in onCreate just after bindService. vmCallback posts every service callback onto it,
     * so state and resolution changes are handled on the main thread.
     */
    private Handler uiHandler;

    private ScreenOrientationListener orientationListener;

    /**
     * Shared by showExitDialog and onSessionReady. Each one dismisses the previous dialog before
     * creating its own, so at most one is open at a time.
     */
    private CustomAlertDialog exitConfirmDialog;

    private SessionViewGestureHandler gestureHandler;

    /**
     * Kept across reconnecting-state updates so that a later state can re-show or dismiss the same
     * dialog instead of stacking new ones.
     */
    private AlertDialog reconnectDialog;

    /**
     * Shown by onResume after the app comes back from the background. It is set to null whenever
     * it is dismissed, so calling dismissDisconnectDialog twice is harmless.
     */
    private CustomAlertDialog disconnectDialog;

    /**
     * Comes from the launch intent's token_id extra and is passed to UpdateVmList.startUpdate in
     * onCreate.
     */
    private String tokenId;

    private FrameLayout waitLayout;

    /**
     * Read once in onCreate. phonePcMode is only evaluated when this is false, so the two are
     * never both true; while either one is set, updateOrientation leaves the orientation
     * unspecified.
     */
    private boolean padPcMode;

    private boolean phonePcMode;

    // The cursor position the moment the mouse and touchPad switch
    private float lastTouchX;

    private float lastTouchY;

    // mouse press state
    private int touchButtonState;

    /**
     * These flags mirror user settings. loadSettings re-reads them on each settings reload, and a
     * stored value of exactly 1 counts as enabled.
     */
    private boolean backgroundRunEnabled;

    private boolean autoLockEnabled;

    private boolean unicodeKeyboardEnabled;

    /**
     * True from onServiceConnected until onDestroy. It guards onDestroy so the callback is removed
     * and the service is unbound only once.
     */
    private boolean serviceBound;

    /**
     * Kept within 1.0 to 2.0 by loadSettings, which falls back to 1.5 when the stored value gives
     * a number outside that range.
     */
    private float cursorScale;

    // Native resolution
    private int displayWidth;

    private int displayHeight;

    private boolean serverCursorEnabled;

    private boolean serverGestureEnabled;

    /**
     * Last orientation seen, always either LANDSCAPE or PORTRAIT. onConfigurationChanged compares
     * against it to detect a flip, and the control center uses it to pick its slide direction.
     */
    private int orientation;

    private boolean tripleGestureEnabled;

    /**
     * Root view whose focus changes request or release pointer capture. CapturedManager and the
     * captured-pointer listener are attached to it.
     */
    private FrameLayout rootFrame;

    private boolean mobileToastEnabled;

    /**
     * Hosts the touch indicator and the extend key bar. Its width and height are used to recentre
     * the cursor when the keyboard or the touchpad mode changes.
     */
    private FrameLayout sessionViewRoot;

    // whether the fpsview is shown
    private boolean fpsViewEnabled;

    private FpsView fpsView;

    private ScrollView2D scrollView;

    private EditTextView editTextView;

    private SrFrameLayout contentLayout;

    private TouchPadView touchPadView;

    private HdpSurfaceView surfaceView;

    private TouchIndicatorView touchIndicator;

    /**
     * Set when changeSystemKeyboard sends language info 1. onHeightChanged sends 0 and clears it
     * once the keyboard height falls back to zero, so the two native calls come in pairs.
     */
    private boolean systemKeyboardChanging;

    /**
     * Covers both the virtual keyboard and the system IME. isSystemKeyboardShown overwrites it
     * with the result of its hide-and-reshow probe.
     */
    private boolean keyboardShowing;

    /**
     * Last height reported to onHeightChanged, exposed through getKeyboardHeight.
     */
    private int currentKeyboardHeight;

    /**
     * Used only on large screens that are not full screen. It marks a keyboard height change that
     * arrived within 300 ms of a system UI visibility change, so the next height callback is
     * handled as the keyboard being shown.
     */
    private boolean backKeyPending;

    /**
     * Time of the last large-screen height callback, or 0 after a pending callback has been
     * consumed.
     */
    private long lastBackTime;

    /** Whether to lock the cursor */
    private boolean cursorPositionLocked;

    private SessionExtendKeyBar extendKeyBar;

    /** Whether circular screens */
    private boolean circleDevice;

    private KeyboardHeightProvider keyboardHeightProvider;

    private int rotation;

    private ExtendKeyBarHandler extendKeyBarHandler;

    // Whether the notch is rotated 270 degrees
    private boolean rotated270;

    /**
     * Singleton fetched in onCreate. onDestroy releases it and sets it to null.
     */
    private IHwVirtualKeyBoardManager virtualKeyboardManager;

    // vm foreground
    private boolean vmForeground;

    /**
     * Common sink for local input: the key, mouse and touchpad paths all end in its
     * sendKeyWithFlags, handleMouseEvent or sendRelativeMouseEvent calls.
     */
    private KeyboardMapper keyboardMapper;

    /**
     * Persisted in the WIActivityShared preferences under ID_TOUCHPAD_MODE. onCreate reads it,
     * toggleTouchPadMode writes it, and handleSourceSwitch overrides it for a while when a
     * touchpad source is in use.
     */
    private boolean touchPadMode;

    private InputManager inputManager;

    /**
     * Passed to vmService.stopVm in onDestroy. The error state, the all-apps-closed exit and
     * cancelling the reconnect dialog set it to true.
     */
    private boolean termPending;

    /**
     * Set when a disconnect with argument 13 arrives while the activity is in the background;
     * onResume then sets the result and finishes.
     */
    private boolean pendingFinish;

    private SessionInputDeviceListener inputDeviceListener;

    /**
     * Its order matches the common fab icons (touch or mouse, keyboard, optional gamepad keyboard,
     * more), so onFloatingButtonClick can index it with the click position, after the SBC or
     * remote-app offsets are taken off.
     */
    private final List<HwFab.FabBtnType> fabButtonTypes = new ArrayList<>();

    // whether advanced setting activity has opened
    protected boolean advancedSettingOpen = false;

    /**
     * Replaced as a whole through setPointerStates and read back through getPointerStates by the
     * listener classes.
     */
    private SparseArray<Boolean> pointerStates = new SparseArray<>();

    /**
     * Nonzero error argument from a VM error state. exitVm and setResultWithTokenAndError add it
     * to the result intent as vm_error_code, and onStart resets it to 0.
     */
    private int vmErrorCode = 0;

    private boolean lowVersionStyle = false;

    /**
     * Set by onSessionMessage and returned as vm_sid by exitVm. Declining the switch in
     * onSessionReady, or opening the exit dialog, clears it.
     */
    private String vmSid = null;

    /** Whether to return to the SBC */
    private boolean backToSbc = false;

    /**
     * When true, onDestroy skips vmService.stopVm, so the session keeps running after this
     * activity closes. The SBC home button sets it unless cloudLoginMode is 1002.
     */
    private boolean exitRequested = false;

    /**
     * From the sbc_instance_start extra. When true, onVmServiceConnected reuses
     * VmService.resolutionInfo and re-posts app window events instead of starting a new
     * connection.
     */
    private boolean sbcStarted = false;

    boolean controlCenterShown = false;

    /**
     * True while handleSourceSwitch has forced touchpad mode for a touchpad source.
     * savedTouchPadMode and savedCursorVisible hold the values it restores afterwards.
     */
    private boolean mouseSourceActive = false;

    private boolean savedTouchPadMode = false;

    private boolean savedCursorVisible = false;

    /**
     * Holds 1000 only until onCreate reads the cloud_login_mode extra, which defaults to 0 when
     * launch extras exist. The values 1001 and 1002 change the exit dialog and the SBC home
     * button.
     */
    private int cloudLoginMode = 1000;

    private int cloudAppType = 0;

    /** bottom function tab */
    private HwBottomFragment bottomFragment = null;

    private HdpPrinterPlugin printerPlugin = null;

    private HdpClipboardPlugin clipboardPlugin = null;

    private HdpAudioPlugin audioPlugin = null;

    private HdpFdRedirPlugin fdRedirPlugin = null;

    private HdpFileSharePlugin fileSharePlugin = null;

    private int circleMargin = 0;

    /**
     * Created near the end of onCreate, after the focus listener is set up; every caller in this
     * class checks it for null.
     */
    private CapturedManager capturedManager = null;

    /** whether the mouse avatar is visible or not */
    private boolean cursorVisible = true;

    /**
     * While true, moveTouchPad still moves the drawn cursor but sends no hover move to the
     * session. onPointerCaptureChanged clears it whenever capture is lost.
     */
    private boolean pointerCaptureHold = false;

    /** Rounding remainders of the touch pad movement */
    private float remainderX = 0.0f;

    private float remainderY = 0.0f;

    /** Rounding remainders of the relative mouse movement */
    private float scrollRemainderX = 0.0f;

    private float scrollRemainderY = 0.0f;

    /**
     * Ratio of the view size to the remote resolution, recomputed in updateDisplayResolution.
     * accumulateScrollX and accumulateScrollY divide by these.
     */
    private float scaleX = 1.0f;

    private float scaleY = 1.0f;

    /** canvas scale */
    private float zoomScale = 1.0f;

    /** Minimum zoom ratio when initial display */
    private float baseZoom = 1.0f;

    /**
     * Always twice baseZoom for a positive base, e.g. 1.25 gives 2.5, giving the upper bound for
     * pinch zoom.
     */
    private float maxZoomScale = 1.0f;

    /**
     * zoomScale divided by scaleX (heightRatio likewise on Y), handed to keyboardMapper.setScaleXY
     * so coordinates are mapped to the remote resolution.
     */
    private float widthRatio = 1.0f;

    private float heightRatio = 1.0f;

    /**
     * Bitmask of the gamepad buttons held down. Key and motion dispatch share it, so each native
     * joypad report carries the full button state together with the stick and trigger values
     * below.
     */
    private int joypadButtons = 0;

    /**
     * Stick positions lie in -32768..32767 after scaleValue and clampAxisValue. The triggers below
     * lie in 0..255.
     */
    private int leftStickX = 0;

    private int leftStickY = 0;

    private int rightStickX = 0;

    private int rightStickY = 0;

    private int leftTrigger = 0;

    private int rightTrigger = 0;

    // Android key codes mapped to joypad button bits
    HashMap<Integer, Integer> joypadKeyMap = new HashMap<Integer, Integer>() {
        {
            // The four d-pad directions take bits 1, 2, 4 and 8; dispatchGenericMotionEvent clears
            // them with 0xFFF3 and 0xFFFC before setting the hat direction.
            put(KeyEvent.KEYCODE_DPAD_UP, 1);
            put(KeyEvent.KEYCODE_DPAD_DOWN, 2);
            put(KeyEvent.KEYCODE_DPAD_LEFT, 4);
            put(KeyEvent.KEYCODE_DPAD_RIGHT, 8);
            put(KeyEvent.KEYCODE_BUTTON_START, 16);
            put(KeyEvent.KEYCODE_BUTTON_SELECT, 32);
            put(KeyEvent.KEYCODE_BUTTON_THUMBL, 64);
            put(KeyEvent.KEYCODE_BUTTON_THUMBR, 128);
            put(KeyEvent.KEYCODE_BUTTON_L1, 256);
            put(KeyEvent.KEYCODE_BUTTON_R1, 512);

            // Face buttons take bits 4096 to 32768. Keys missing from the map give 0 in
            // mapJoypadKey, so they leave the mask unchanged.
            put(KeyEvent.KEYCODE_BUTTON_A, 4096);
            put(KeyEvent.KEYCODE_BUTTON_B, 8192);
            put(KeyEvent.KEYCODE_BUTTON_X, 16384);
            put(KeyEvent.KEYCODE_BUTTON_Y, 32768);
        }
    };

    /**
     * One-shot override: changeSystemKeyboard sets it in PC or projection mode, uses it once to
     * skip the virtual keyboard, and then clears it.
     */
    private boolean forceSystemKeyboard = false;

    private HwFab fab = null;

    /**
     * Registered for connectivity changes in onResume and unregistered in onPause, so it only
     * listens while the activity is in the foreground.
     */
    private NetWorkStateReceiver networkReceiver = new NetWorkStateReceiver();

    private Bundle launchExtras = null;

    /**
     * Turns true 13 seconds after onCreate; until then checkAndShowAppList does nothing.
     */
    private AtomicBoolean readyAfterDelay = new AtomicBoolean(false);

    // vm paused
    private boolean pausedFromBackground = false;

    private HashMap<Integer, Integer> appWindowMap = new HashMap<>();

    /**
     * Connects to VmService and wires this window into it as callback target and test interface.
     */
    private ServiceConnection vmServiceConnection =
        new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                Log.i("VmWindow", "onServiceConnected: mSbcStarted=" + sbcStarted);
                // Ignores connections for any other component, so only VmService's binder is cast
                // below.
                if (!name.getClassName().equals("com.huawei.ahdp.session.VmService"))
                {
                    return;
                }

                serviceBound = true;
                // The binder is cast to VmService.LocalBinder, which only holds when the service
                // runs in this process.
                vmService = ((VmService.LocalBinder)service).getService();
                if (vmService == null)
                {
                    return;
                }

                vmService.setCallback(vmCallback);
                vmService.setTestInterface(VmWindow.this);
                // The service is told the window is ready. onResume, onStop and onDestroy toggle
                // the same flag for later lifecycle changes.
                vmService.setReady(true);
                // App sessions set the instance status to true, desktop sessions to false.
                if (SessionType.isSessionTypeApp())
                {
                    vmService.setInstanceStatus(true);
                }
                else
                {
                    vmService.setInstanceStatus(false);
                }

                // Posted to sessionViewRoot, so connecting or resuming the session runs on the
                // main thread after the current message.
                sessionViewRoot.post(() -> onVmServiceConnected(VmWindow.this));
                SbcAppPresenter.getInstance().publishAppList();
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                // do nothing.
            }
        };

    /**
     * Each callback is re-posted to uiHandler, so the state and resolution handling runs on the
     * main thread whatever thread called it.
     */
    private VmService.VmCallback vmCallback =
        new VmService.VmCallback()
        {
            @Override
            public void onVmStateChanged(final int vmState, final int vmArg, final int vmArgVal, final boolean enableMobileToast)
            {
                uiHandler.post(() -> {
                    onVmStateChangedOnUi(VmWindow.this, vmState, vmArg, vmArgVal, enableMobileToast);
                });
            }

            @Override
            public void onResolutionChanged(int width, int height, int dpi, boolean fullScreen)
            {
                // The first call creates the surface view, later ones change the resolution.
                uiHandler.post(() -> updateDisplayResolution(width, height));
            }
        };

    /**
     * Only in an SBC-started window does it ask SbcAppPresenter to post the app window event;
     * otherwise it does nothing.
     */
    private void returnToVmFromWi()
    {
        if (sbcStarted)
        {
            Log.d("VmWindow", "backToVmFromWi, mSbcStarted");
            SbcAppPresenter.getInstance().postAppWindowEvent();
        }
    }

    /**
     * Adds the delta, scaled by 1/scaleX, to a running remainder and returns the whole part, so
     * fractions are kept for later calls. Example with scaleX 2: a delta of 3 gives 1.5, which
     * rounds to 2 and leaves -0.5; a second delta of 3 gives 1.0, which returns 1 and leaves 0.
     */
    private int accumulateScrollX(float deltaX)
    {
        scrollRemainderX += deltaX / scaleX;
        int scrollX = Math.round(scrollRemainderX);
        scrollRemainderX -= scrollX;
        return scrollX;
    }

    private int accumulateScrollY(float deltaY)
    {
        scrollRemainderY += deltaY / scaleY;
        int scrollY = Math.round(scrollRemainderY);
        scrollRemainderY -= scrollY;
        return scrollY;
    }

    /**
     * Puts the token and, only when vmErrorCode is nonzero, the error code into a result with code
     * 203. It is used when the session ends on its own, not through exitVm.
     */
    private void setResultWithTokenAndError()
    {
        Intent result = new Intent();
        result.putExtra("token_id", UpdateVmList.getInstance(this).getTokenId());
        if (vmErrorCode != 0)
        {
            result.putExtra("vm_error_code", vmErrorCode);
        }
        setResult(203, result);
    }

    /**
     * Does nothing before CapturedManager is created in onCreate.
     */
    final void releaseCapturedPointer()
    {
        if (capturedManager != null)
        {
            capturedManager.releasePointer();
        }
    }

    /**
     * In PC mode, dragging is enabled only when no external mouse is attached; outside PC mode the
     * mapper's setting is left as it is.
     */
    private void updateKeyboardMouseMode()
    {
        if (keyboardMapper == null)
        {
            return;
        }

        if (PcModeUtils.isInPCMode(this))
        {
            keyboardMapper.setDragEnabled(!InputDeviceDetector.hasExternalMouse(this));
        }
    }

    /**
     * Closes the fab menu if there is one and always clears the indicator flag on the content and
     * touchpad views.
     */
    private void closeSuspensionSphere()
    {
        Log.i("VmWindow", "Begin close suspension sphere.");
        if (fab != null)
        {
            fab.closeMenu();
        }

        setIndicatorsVisible(false);
    }

    /**
     * Example: 0.5 times 32767 is 16383.5, which Math.round makes 16384; a full -1.0 gives -32767,
     * which clampAxisValue then turns into -32768.
     */
    private int scaleValue(float value, int targetSize)
    {
        return Math.round(value * targetSize);
    }

    /**
     * Returns 0 for keys missing from joypadKeyMap, so OR-ing or AND-NOT-ing the result leaves
     * joypadButtons unchanged.
     */
    private int mapJoypadKey(int keyCode)
    {
        return joypadKeyMap.containsKey(keyCode) ? joypadKeyMap.get(keyCode) : 0;
    }

    /**
     * Only the exact value -32767 changes; every other value, including 32767, is passed through
     * unchanged.
     */
    private int clampAxisValue(int value)
    {
        // The negative end of the axis is sent as -32768 instead of -32767
        final int negativeMax = -32767;
        if (Integer.compare(value, negativeMax) == 0)
        {
            return Short.MIN_VALUE;
        }
        else
        {
            return value;
        }
    }

    /**
     * Flag 4 is set or cleared on both the content layout and the touchpad view together, so the
     * two views always agree.
     */
    private void setIndicatorsVisible(boolean visible)
    {
        if (visible)
        {
            contentLayout.addFlag(4);
            touchPadView.addFlag(4);
        }
        else
        {
            contentLayout.clearFlag(4);
            touchPadView.clearFlag(4);
        }
    }

    /**
     * The slide-out, settings reload and VM list cancel run only if the control center is open,
     * but the pointer capture refresh at the end runs on every call.
     */
    private void closeControlCenter()
    {
        if (controlCenterShown)
        {
            Log.i("VmWindow", "Begin close control center.");

            closeSuspensionSphere();
            // By default the layout slides down by its own height.
            TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 1);
            animation.setDuration(500);
            // In phone landscape (not pad or PC mode) it slides right by its own width instead.
            TranslateAnimation otherOrientationTranslations =
                new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1,
                                       Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
            otherOrientationTranslations.setDuration(500);

            if (PcModeUtils.isPadOrPcMode(this))
            {
                animation.setDuration(500);
            }
            else if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                animation = otherOrientationTranslations;
                animation.setDuration(500);
            }

            RelativeLayout layout = findViewById(R.id.control_center_layout);
            layout.startAnimation(animation);
            layout.setVisibility(View.GONE);

            // Settings are re-read on close so that changes made from the control center take
            // effect, and the orientation lock is applied again.
            reloadSettings();
            updateOrientation();
            UpdateVmList.getInstance(this).cancelUpdate();
            controlCenterShown = false;
        }

        // Capture is requested again only when the fab menu is collapsed, because an expanded menu
        // needs a free pointer.
        if (fab != null && !fab.isExpanded)
        {
            refreshPointerCapture();
        }
    }

    /**
     * Looks the FPS view up again on each call and does nothing if the layout has none. Frame-time
     * display follows the show-delay setting, which must equal 1.
     */
    private void refreshFpsView()
    {
        boolean showFrameTime;

        fpsView = findViewById(R.id.fpsview);
        if (fpsView == null)
        {
            return;
        }

        fpsView.setShowFps(fpsViewEnabled);
        showFrameTime = (HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_SHOW_DELAY) == 1);
        fpsView.setShowFrameTime(showFrameTime);
    }

    /**
     * Lock states are summed as bits: caps adds 1, num adds 2 and scroll adds 4, so caps plus num
     * on gives 3.
     */
    private int getMetaState(KeyEvent event)
    {
        int metaState = 0;
        if (event.isCapsLockOn())
        {
            metaState += 1;
        }

        if (event.isScrollLockOn())
        {
            metaState += 4;
        }

        if (event.isNumLockOn())
        {
            metaState += 2;
        }

        return metaState;
    }

    /**
     * Saves the gamepad keyboard state before any action, then maps the click position to a button
     * type.
     */
    private void onFloatingButtonClick(int position)
    {
        closeSuspensionSphere();
        virtualKeyboardManager.saveGamePadKeyBoard();

        // Get actual keyboard button click position
        HwFab.FabBtnType fabBtnType = null;
        // Out-of-range positions leave fabBtnType null, and the method returns after logging.
        if (!fabButtonTypes.isEmpty() && position >= 0 && position < fabButtonTypes.size())
        {
            fabBtnType = fabButtonTypes.get(position);
        }

        Log.i("VmWindow", "onCommonFloatingClick fabBtnType:" + fabBtnType + ", btnIndex:" + position);
        if (fabBtnType == null)
        {
            return;
        }

        switch (fabBtnType)
        {
            // Flips touchpad mode and re-requests pointer capture.
            case TOUCH_OR_MOUSE:
            {
                toggleTouchPadMode();
                refreshPointerCapture();
            }
            break;
            // Passes false, so changeSystemKeyboard uses showSoftInput rather than a forced toggle
            // if the system keyboard is opened.
            case KEYBOARD:
            {
                changeSystemKeyboard(false);
            }
            break;
            case HEI_SHEN_HUA_WU_KONG_KEYBOARD:
            {
                // If the gamepad keyboard is already displayed, hide it.
                if (virtualKeyboardManager.isShowQwertKeyboard())
                {
                    Log.i("VmWindow", "Gamepad Keyboard is showed, need hide it.");
                    virtualKeyboardManager.hideQwertKeyboardView();
                    keyboardShowing = false;
                    refreshPointerCapture();
                }
                else
                {
                    Log.i("VmWindow", "Gamepad Keyboard is not showed, need show it.");
                    // Showing the gamepad keyboard also switches to touchpad mode if it was off;
                    // hiding it leaves the mode as it is.
                    virtualKeyboardManager.showGamePadKeyBoard();
                    keyboardShowing = true;
                    if (!touchPadMode)
                    {
                        toggleTouchPadMode();
                        refreshPointerCapture();
                    }
                }
            }
            break;
            // Hides all keyboards, opens the control center and asks for an immediate VM list
            // refresh.
            case MORE:
            {
                hideAllKeyboards();
                showControlCenter();
                UpdateVmList.getInstance(this).updateNow(serverUrl);
            }
            break;
            default:
            {
                // do nothing.
            }
            break;
        }
    }

    /**
     * SBC sessions put two icons (home and the app list) in front of the common ones, so positions
     * 0 and 1 are handled here and the rest are shifted down by 2.
     */
    private void onSbcFloatingClick(int position)
    {
        switch (position)
        {
            case 0:
            {
                // With login mode 1002, home quits the VM through exitVm with exitRequested false,
                // so onDestroy also stops it.
                if (cloudLoginMode == 1002)
                {
                    exitRequested = false;
                    exitVm(false);
                }
                else
                {
                    // Otherwise exitRequested keeps the VM running after finish, and the caller
                    // receives result code 201 with the token.
                    exitRequested = true;
                    VmService.enabled = true;
                    Intent intent = new Intent();
                    intent.putExtra("token_id", UpdateVmList.getInstance(this).getTokenId());
                    setResult(201, intent);
                    finish();
                }
            }
            break;
            // show RemoteAppList
            case 1:
            {
                showAppList();
            }
            break;
            default:
            {
                onFloatingButtonClick(position - 2);
            }
            break;
        }
    }

    /**
     * Remote-app layouts add one leading icon that opens the remote app center; the remaining
     * positions are shifted down by 1.
     */
    private void onRemoteAppFloatingClick(int position)
    {
        if (position == 0)
        {
            Log.i("VmWindow", "show remote app center");
            LibHDP.showRemoteAppCenter(serverUrl);
            closeSuspensionSphere();
        }
        else
        {
            onFloatingButtonClick(position - 1);
        }
    }

    /**
     * In an SBC-started window, reuses the resolution stored in VmService and re-posts the app
     * window event; otherwise it starts a new connection through the service's operate object, if
     * one is set.
     */
    static void onVmServiceConnected(VmWindow window)
    {
        if (window.sbcStarted)
        {
            window.runOnUiThread(() -> {
                window.returnToVmFromWi();
                VmService.VmResolutionInfo resolutionInfo = VmService.resolutionInfo;
                window.updateDisplayResolution(resolutionInfo.width, resolutionInfo.height);
            });
        }
        else
        {
            IVmOperate operate = window.vmService.operate;
            if (operate != null)
            {
                operate.connect();
            }
        }
    }

    /**
     * Clears advancedSettingOpen, re-reads every setting flag and pushes them to the views. It
     * then recomputes the display rectangle, which runs updateDisplayResolution and resets the
     * zoom.
     */
    private void reloadSettings()
    {
        Log.i("VmWindow", "Begin reload HDPSetting.");

        advancedSettingOpen = false;

        loadSettings();

        sessionViewRoot.setKeepScreenOn(!autoLockEnabled);
        updateServerGesture();
        if (surfaceView != null)
        {
            surfaceView.setTripleGestureEnabled(tripleGestureEnabled);
        }

        touchPadView.setServerCursorEnabled(serverCursorEnabled);
        editTextView.setSessionDeleteEnabled(unicodeKeyboardEnabled);
        refreshFpsView();

        updateNotchLayout();
        Rect rect = getDisplayRect();
        updateDisplayResolution(rect.right, rect.bottom);
    }

    /**
     * Static and given the window so it can run as a posted task. vmState picks the branch, and
     * vmArg refines it inside the disconnected, error and reconnecting cases.
     */
    static void onVmStateChangedOnUi(VmWindow window,
                                     final int vmState,
                                     final int vmArg,
                                     final int vmArgVal,
                                     final boolean enableMobileToast)
    {
        Log.v("VmWindow", "runStateChangedOnUi vmState: " + vmState +
                        " vmArg: " + vmArg + " vmArgVal: " + vmArgVal);

        switch (vmState)
        {
            // connected
            case 3:
            {
                Log.i("VmWindow", "VM CONNECTED");
                break;
            }
            // disconnected
            case 6:
            {
                Log.i("VmWindow", "VM_DISCONNECTED");
                // Only argument 13 ends the window. In the foreground it finishes at once; in the
                // background the finish is deferred through pendingFinish until onResume.
                if (vmArg == 13)
                {
                    if (window.vmForeground)
                    {
                        window.setResultWithTokenAndError();
                        window.finish();
                    }
                    else
                    {
                        window.pendingFinish = true;
                    }
                }
                break;
            }
            // error
            case 12:
            {
                Log.i("VmWindow", "VM ERROR ST");
                // Argument -26 means all apps are closed: a toast is shown and exitVm follows 600
                // ms later, unless the window is already going away.
                if (vmArg == -26)
                {
                    Log.i("VmWindow", "All Apps are Closed, close session");
                    if (!window.isDestroyed() && !window.isFinishing())
                    {
                        Toast.makeText(window, R.string.no_active_app_exit, Toast.LENGTH_LONG).show();
                        window.termPending = true;
                        window.exitRequested = false;
                        new Handler().postDelayed(() -> {
                            window.exitVm(false);
                        }, 600L);
                    }
                }
                else
                {
                    Log.i("VmWindow", "Show vm disconnect error, vmArg: " + vmArg);
                    if (!window.isDestroyed() && !window.isFinishing())
                    {
                        if (window.disconnectDialog != null)
                        {
                            window.disconnectDialog.dismiss();
                            window.disconnectDialog = null;
                        }
                        window.releaseCapturedPointer();
                        window.termPending = true;
                        // Arguments -23, -24 and -25 exit at once. Any other argument is only
                        // stored in vmErrorCode, which is reported when the window later returns
                        // its result.
                        if (vmArg != -23 && vmArg != -24 && vmArg != -25)
                        {
                            window.vmErrorCode = vmArg;
                        }
                        else
                        {
                            window.exitVm(false);
                        }
                    }
                }
                break;
            }
            // reconnecting
            case 15:
            {
                // Argument 3 ends reconnection and dismisses the dialog.
                if (vmArg == 3)
                {
                    // Reconnection succeeded
                    if (window.reconnectDialog != null)
                    {
                        window.reconnectDialog.dismiss();
                        window.reconnectDialog = null;
                    }
                }
                else
                {
                    // Argument 6 re-shows the existing dialog when there is one; with no dialog it
                    // falls through and builds a new one.
                    if (vmArg == 6 && window.reconnectDialog != null)
                    {
                        window.reconnectDialog.show();
                        return;
                    }
                    // No dialog is built for a window that is finishing or destroyed.
                    if (window.isDestroyed() || window.isFinishing())
                    {
                        return;
                    }

                    if (window.reconnectDialog != null)
                    {
                        window.reconnectDialog.dismiss();
                    }

                    // Any older dialog is dismissed first, then a non-cancelable dialog whose
                    // cancel button marks termPending and exits. Low-end devices get a different
                    // message text.
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
                        window, R.style.VmAlertDialog));
                    builder.setTitle(R.string.reconnecting_msg_title);
                    if (ClientTypeUtil.GetInstance().IsLowEndDevice())
                    {
                        builder.setMessage(R.string.tc_reconnecting_msg_content);
                    }
                    else
                    {
                        builder.setMessage(R.string.reconnecting_msg_content);
                    }

                    builder.setNegativeButton(R.string.hdp_commons_cancel, (dialog, which) -> {
                        window.termPending = true;
                        window.exitVm(false);
                    });
                    builder.setCancelable(false);
                    window.reconnectDialog = builder.show();
                }
                break;
            }
            default:
            {
                // do nothing.
            }
        }
    }

    /**
     * Landscape is locked when either landscape setting is on: enable-landscape must be nonzero or
     * the second setting exactly 1. PC modes and disabled landscape leave the orientation free.
     * The lock follows the current rotation, e.g. ROTATION_270 becomes reverse landscape, and the
     * orientation listener is enabled with the matching flag.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private void updateOrientation()
    {
        int enableLandscape = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_ENABLE_LANDSCAPE);
        int enableReverseLandscape = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_ENABLE_BS);
        boolean landscapeEnable = enableLandscape != 0;
        boolean reverseEnable = enableReverseLandscape == 1;
        boolean landscapeEnabled = landscapeEnable || reverseEnable;

        if (padPcMode || phonePcMode || !landscapeEnabled)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        else
        {
            int currentRotation = getWindowManager().getDefaultDisplay().getRotation();
            if (currentRotation == Surface.ROTATION_270)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                orientationListener.setLandscape(false);
            }
            else
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                orientationListener.setLandscape(true);
            }
            orientationListener.enable();
        }
    }

    public float getZoomScale()
    {
        return zoomScale;
    }

    public void setCursorScale(float cursorScale)
    {
        this.cursorScale = cursorScale;
    }

    /**
     * Handles mouse events by comparing the new button set with touchButtonState. Hover enter and
     * exit are ignored.
     */
    public void handleMouseMotion(MotionEvent event)
    {
        int eventAction = event.getAction();

        if (eventAction == MotionEvent.ACTION_HOVER_EXIT || eventAction == MotionEvent.ACTION_HOVER_ENTER)
        {
            return;
        }

        // While the pointer is captured, events with both coordinates at or below 0 are dropped.
        if (capturedManager != null && capturedManager.isCaptured())
        {
            if ((event.getX() <= 0.0f) && (event.getY() <= 0.0f))
            {
                return;
            }
        }

        // The XOR holds the buttons that changed, e.g. previous 1 and current 3 give 2.
        int currentButtonState = convertButtonState(event.getButtonState());
        int stateChanged = touchButtonState ^ currentButtonState;

        float mouseX = event.getX() + scrollView.getScrollX();
        float mouseY = event.getY() + scrollView.getScrollY();
        // If no button changed, a move sends a relative delta with code 7 and then the absolute
        // position, and an ACTION_UP with buttons still reported releases primary and secondary
        // separately.
        if (touchButtonState == currentButtonState)
        {
            if (eventAction == MotionEvent.ACTION_HOVER_MOVE || eventAction == MotionEvent.ACTION_MOVE)
            {
                keyboardMapper.sendRelativeMouseEvent(7, 1, (int) event.getAxisValue(MotionEvent.AXIS_RELATIVE_X),
                    (int) event.getAxisValue(MotionEvent.AXIS_RELATIVE_Y), 0);
                float eventX = event.getX() + scrollView.getScrollX();
                float eventY = event.getY() + scrollView.getScrollY();
                moveCursorTo(eventX, eventY, true);

                // lastTouch keeps the raw view position of the last move; the non-move paths below
                // reset it to -1.
                pointerMoving = true;
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                return;
            }
            else if (eventAction == MotionEvent.ACTION_UP)
            {
                if ((currentButtonState & 1) == 1)
                {
                    keyboardMapper.handleMouseEvent(MotionEvent.ACTION_UP, 1, mouseX, mouseY, 0);
                }
                if ((currentButtonState & 2) == 2)
                {
                    keyboardMapper.handleMouseEvent(MotionEvent.ACTION_UP, 2, mouseX, mouseY, 0);
                }
            }
        }
        else
        {
            // If the new set is a subset of the old one the change is a release (3 to 1 releases
            // button 2); otherwise it is a press (1 to 3 presses button 2). A release also closes
            // an open fab menu.
            if ((touchButtonState & currentButtonState) == currentButtonState)
            {
                keyboardMapper.handleMouseEvent(MotionEvent.ACTION_UP, stateChanged, mouseX, mouseY, 0);
                tryDismissFabMenu();
            }
            else
            {
                keyboardMapper.handleMouseEvent(MotionEvent.ACTION_DOWN, stateChanged, mouseX, mouseY, 0);
            }
        }

        lastTouchX = -1.0f;
        lastTouchY = -1.0f;
        // Saved so that the next event is compared against this button set.
        touchButtonState = currentButtonState;
    }

    /**
     * useDefault becomes cursorVisible, which applyTouchPadMode uses again whenever it redraws the
     * cursor.
     */
    public void setCursorImage(Bitmap bitmap, int cursorId, int scale, boolean useDefault)
    {
        cursorVisible = useDefault;
        touchPadView.setCursorImage(bitmap, cursorId, scale, cursorVisible);
    }

    /**
     * Re-reads notch state and the display rotation on each call. rotated270 is true only for
     * ROTATION_270, and circleMargin is reset to 0 before any margin is applied.
     */
    public void updateNotchLayout()
    {
        circleDevice = false;
        notchScreen = ModelUtils.isNotchScreen(this);
        if (notchScreen && circleDevice)
        {
            fullScreenUtils.enableShortEdgesCutout();
        }

        circleMargin = 0;
        rotation = this.getWindowManager().getDefaultDisplay().getRotation();
        rotated270 = rotation == Surface.ROTATION_270;
        Log.i("VmWindow", "[isNotchScreen : isRotation270] " + notchScreen + " : " + rotated270
                + ", isCircleDevice: " + circleDevice);

        if (circleDevice)
        {
            circleMargin = DisplayUtil.calCircleMargin(this);
            Log.i("VmWindow", "Get the Circle Margin in OnCreate Activity: " + circleMargin);

            FrameLayout.LayoutParams frameLayParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);

            if (!notchScreen)
            {
                // No notch: margins on both sides
                frameLayParams.setMargins(DisplayUtil.dip2px(this, circleMargin), 0, DisplayUtil.dip2px(this, circleMargin), 0);
            }
            else if (rotation == Surface.ROTATION_270)
            {
                frameLayParams.setMargins(DisplayUtil.dip2px(this, circleMargin), 0, 0, 0);
            }
            else if (rotation == Surface.ROTATION_180)
            {
                frameLayParams.setMargins(0, 0, 0, DisplayUtil.dip2px(this, circleMargin));
            }
            else if (rotation == Surface.ROTATION_90)
            {
                frameLayParams.setMargins(0, 0, DisplayUtil.dip2px(this, circleMargin), 0);
            }
            else if (rotation == Surface.ROTATION_0)
            {
                frameLayParams.setMargins(0, DisplayUtil.dip2px(this, circleMargin), 0, 0);
            }

            sessionViewRoot.setLayoutParams(frameLayParams);
        }
    }

    /**
     * Hides the virtual keyboard when that setting is 1 and the system IME in any case, then
     * returns focus to the scroll view. The key bar stays visible if it is pinned.
     */
    public void hideAllKeyboards()
    {
        if (HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_QWERT_KEYBOARD) == 1)
        {
            virtualKeyboardManager.hideQwertKeyboardView();
        }

        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        View hideTarget = getWindow().getDecorView();

        // The hide target is the decor view unless the IME is bound to the scroll view or, taking
        // priority, to the edit text.
        if (imm.isActive(scrollView))
        {
            hideTarget = scrollView;
        }

        if (imm.isActive(editTextView))
        {
            hideTarget = editTextView;
        }
        imm.hideSoftInputFromWindow(hideTarget.getWindowToken(), 0);
        keyboardShowing = false;

        if (!extendKeyBar.isPinned())
        {
            extendKeyBarHandler.hideKeyBar();
        }
        extendKeyBarHandler.onKeyboardHidden();
        editTextView.setVisibility(View.INVISIBLE);
        scrollView.requestFocus();
        scrollView.setKeyboardShown(false);
    }

    public void setPointerCaptureHold(boolean pointerCaptureHold)
    {
        this.pointerCaptureHold = pointerCaptureHold;
    }

    public void dismissDisconnectDialog()
    {
        if (disconnectDialog != null)
        {
            disconnectDialog.dismiss();
            disconnectDialog = null;
        }
    }

    public void setConfigChanged(boolean configChanged)
    {
        this.configChanged = configChanged;
    }

    public void hideWaitLayout()
    {
        if (waitLayout != null)
        {
            waitLayout.setVisibility(View.INVISIBLE);
        }
    }

    public void setSelectedAppId(int selectedAppId)
    {
        this.selectedAppId = selectedAppId;
    }

    public boolean isConfigChanged()
    {
        return configChanged;
    }

    public void setDisplayMode(int displayMode)
    {
        this.displayMode = displayMode;
    }

    /**
     * Toggles a keyboard. The virtual keyboard is used in landscape when its setting is on and
     * nothing forces the system IME; otherwise the system IME is toggled through the hidden edit
     * text. autoNext picks a forced toggle over showSoftInput when opening.
     */
    public void changeSystemKeyboard(boolean autoNext)
    {
        Log.i("VmWindow", "begin changeSystemKeyboard: " + autoNext
                + ", shouldShowSystemKB: " + forceSystemKeyboard);

        // PC mode to mobile modes will force to use system ime instead of QWERT
        if (!forceSystemKeyboard && (PcModeUtils.isInPCMode(this) || PcModeUtils.isInWifiProjectionMode(this)) && !PcModeUtils.isInPadPCMode())
        {
            forceSystemKeyboard = true;
        }

        boolean useVirtualKeyboard = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_QWERT_KEYBOARD) == 1;
        // The conditions short-circuit, so the isSystemKeyboardShown probe, which hides and
        // reshows the IME, runs only when the first three hold.
        if (useVirtualKeyboard && !forceSystemKeyboard && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !isSystemKeyboardShown())
        {
            if (virtualKeyboardManager.isShowQwertKeyboard())
            {
                Log.i("VmWindow", "QwertKeyboard is showed, need hide it.");
                virtualKeyboardManager.hideQwertKeyboardView();
                keyboardShowing = false;
                refreshPointerCapture();
            }
            else
            {
                Log.i("VmWindow", "QwertKeyboard is not showed, need show it.");
                virtualKeyboardManager.showQwertKeyboardView();
                keyboardShowing = true;
            }

            return;
        }
        else if (forceSystemKeyboard)
        {
            // The force flag only skips the virtual keyboard once; the next call may use it again.
            forceSystemKeyboard = false;
        }

        // Pad or PC mode with an external keyboard only shows a tip and opens no soft keyboard.
        if (InputDeviceDetector.hasExternalKeyboard(this) && PcModeUtils.isPadOrPcMode(this))
        {
            Toast.makeText(this, R.string.tips_external_keyboard, Toast.LENGTH_SHORT).show();
            return;
        }

        Log.i("VmWindow", "changeSystemKeyboard: Begin change system keyboard");
        // Language info 1 goes out before the IME opens; onHeightChanged sends 0 when the keyboard
        // height falls back to zero.
        HdpNatives.nHdpSendLanguageInfo(1);
        systemKeyboardChanging = true;
        editTextView.setVisibility(View.VISIBLE);
        editTextView.setFocusable(true);
        editTextView.setFocusableInTouchMode(true);
        editTextView.requestFocus();

        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        View hideTarget = getWindow().getDecorView();
        if (imm.isActive(scrollView))
        {
            hideTarget = scrollView;
        }
        if (imm.isActive(editTextView))
        {
            hideTarget = editTextView;
        }

        // A failed hide means the keyboard was not shown, so show it
        boolean result = imm.hideSoftInputFromWindow(hideTarget.getWindowToken(), 0);
        // A false result means no keyboard was hidden, so one is opened: forced when autoNext is
        // true, otherwise through showSoftInput on the chosen view.
        if (!result)
        {
            if (autoNext)
            {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
            else
            {
                imm.showSoftInput(hideTarget, 0);
            }
            keyboardShowing = true;
            scrollView.setKeyboardShown(true);
        }
        else
        {
            keyboardShowing = false;

            if (!extendKeyBar.isPinned())
            {
                extendKeyBarHandler.hideKeyBar();
            }
            editTextView.setVisibility(View.INVISIBLE);
            scrollView.requestFocus();
            scrollView.setKeyboardShown(false);
        }

        scrollView.touchPadMode = touchPadMode;

        // The cursor is recentred: in landscape at half width and a quarter height, e.g. a
        // 2400x1080 root gives (1200, 270); in portrait at the middle.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            touchPadView.setCursorPosition(sessionViewRoot.getWidth() / 2, sessionViewRoot.getHeight() / 4);
        }
        else
        {
            touchPadView.setCursorPosition(sessionViewRoot.getWidth() / 2, sessionViewRoot.getHeight() / 2);
        }

        if (surfaceView != null)
        {
            surfaceView.setTouchPadMode(touchPadMode);
        }

        Log.i("VmWindow", "changeSystemKeyboard mIsTouchPadMode: " + touchPadMode);
    }

    public boolean isUnicodeKeyboardEnabled()
    {
        return unicodeKeyboardEnabled;
    }

    /**
     * Capture is skipped while the key bar is pinned, the system IME is up or the device is in PC
     * mode. The IME check runs isSystemKeyboardShown, which also updates keyboardShowing.
     */
    public void refreshPointerCapture()
    {
        if (extendKeyBar.isPinned() || isSystemKeyboardShown() || PcModeUtils.isInPCMode(this))
        {
            Log.v("VmWindow", "Not need change to capture!");
            return;
        }

        if (capturedManager != null)
        {
            capturedManager.requestPointer();
        }
    }

    public boolean isMobileToastEnabled()
    {
        return mobileToastEnabled;
    }

    public void setExtendKeyBar(SessionExtendKeyBar extendKeyBar)
    {
        this.extendKeyBar = extendKeyBar;
    }

    public boolean isAdvancedSettingOpen()
    {
        return advancedSettingOpen;
    }

    public void hideExtendKeyBarIfOpen()
    {
        if (extendKeyBarHandler.isKeyBarShowing())
        {
            extendKeyBar.dismiss();
        }
    }

    public boolean isBackgroundRunEnabled()
    {
        return backgroundRunEnabled;
    }

    public void setTouchButtonState(int touchButtonState)
    {
        this.touchButtonState = touchButtonState;
    }

    public boolean isPointerMoving()
    {
        return pointerMoving;
    }

    public void setLastTouchX(float lastTouchX)
    {
        this.lastTouchX = lastTouchX;
    }

    public boolean isServerGestureEnabled()
    {
        return serverGestureEnabled;
    }

    public void setLastTouchY(float lastTouchY)
    {
        this.lastTouchY = lastTouchY;
    }

    public boolean isCapturePointerEnabled()
    {
        return capturePointerEnabled;
    }

    public void setPointerStates(SparseArray<Boolean> pointerStates)
    {
        this.pointerStates = pointerStates;
    }

    /**
     * Entering from a touchpad source saves the user's mode and cursor visibility and forces
     * touchpad mode once. The next event from any other source except a relative mouse restores
     * them.
     */
    public void handleSourceSwitch(MotionEvent event)
    {
        int source = event.getSource();
        if ((source & InputDevice.SOURCE_TOUCHPAD) == InputDevice.SOURCE_TOUCHPAD)
        {
            if (!mouseSourceActive)
            {
                savedCursorVisible = touchPadView.isCursorVisible();
                savedTouchPadMode = touchPadMode;

                touchPadMode = true;
                touchPadView.setCursorVisible(true);
                applyTouchPadMode(touchPadMode);
                mouseSourceActive = true;
            }
        }
        else
        {
            // Relative-mouse events, as seen under pointer capture, leave the forced mode in
            // place.
            if ((source & InputDevice.SOURCE_MOUSE_RELATIVE) == InputDevice.SOURCE_MOUSE_RELATIVE)
            {
                return;
            }

            if (mouseSourceActive)
            {
                touchPadView.setCursorVisible(savedCursorVisible);
                touchPadMode = savedTouchPadMode;
                applyTouchPadMode(touchPadMode);
                touchPadView.clearFlag(2);
                touchPadView.invalidate();
                mouseSourceActive = false;
            }
        }
    }

    public boolean isKeyboardShowing()
    {
        return keyboardShowing;
    }

    public void setPointerMoving(boolean pointerMoving)
    {
        this.pointerMoving = pointerMoving;
    }

    /**
     * Checks the IME by trying to hide it: true means something was hidden, so it is shown again
     * at once and keyboardShowing records the result.
     */
    public boolean isSystemKeyboardShown()
    {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        View hideTarget = getWindow().getDecorView();
        if (!imm.isActive(hideTarget) && imm.isActive(scrollView))
        {
            hideTarget = scrollView;
        }
        if (imm.isActive(editTextView))
        {
            hideTarget = editTextView;
        }
        boolean result = imm.hideSoftInputFromWindow(hideTarget.getWindowToken(), 0);
        keyboardShowing = result;
        if (keyboardShowing)
        {
            imm.showSoftInput(hideTarget, 0);
        }
        return result;
    }

    public void setServerGestureEnabled(boolean serverGestureEnabled)
    {
        this.serverGestureEnabled = serverGestureEnabled;
    }

    public void dismissDialogs()
    {
        dismissDisconnectDialog();
    }

    public boolean isTouchPadMode()
    {
        return touchPadMode;
    }

    public void setCapturePointerEnabled(boolean enabled)
    {
        this.capturePointerEnabled = enabled;
    }

    /**
     * touchDismiss decides the flow. When true, OK exits with session shutdown, tapping outside
     * does not close the dialog, and a 60-second timer exits anyway unless the activity is already
     * finishing.
     */
    public void showPromptMessage(String message, boolean touchDismiss)
    {
        if (isDestroyed() || isFinishing())
        {
            return;
        }

        CustomAlertDialog.DefaultDialog dialog = new CustomAlertDialog.DefaultDialog(this);
        dialog.setTitle(getString(R.string.hdp_commons_prompt));
        dialog.setMessage(message);
        dialog.setPositiveButton(getString(R.string.hdp_commons_ok), (view) -> {
            if (touchDismiss)
            {
                exitVm(true);
            }
        });
        CustomAlertDialog suspendAlert = dialog.create();
        suspendAlert.setCanceledOnTouchOutside(!touchDismiss);
        suspendAlert.show();

        if (touchDismiss)
        {
            long time;
            time = 60 * 1000;
            // Interval and total are both 60 000 ms, so only onFinish matters.
            new CountDownTimer(time, time) {
                @Override
                public void onTick(long millisUntilFinished) { }

                @Override
                public void onFinish()
                {
                    Log.i("VmWindow", "displayPromptMessage CountDownTimer::onFinish");
                    if (isFinishing())
                    {
                        return;
                    }
                    exitVm(true);
                }
            }.start();
        }
    }

    public boolean isCursorPositionLocked()
    {
        return cursorPositionLocked;
    }

    public void setContentLayout(SrFrameLayout contentLayout)
    {
        this.contentLayout = contentLayout;
    }

    /**
     * Cancels VM list updates, tells the service's operate object to quit and returns RESULT_OK.
     * The result carries the cloud parameters, the shutdown flag, vmSid, the token and any stored
     * error code, and asks for no animation.
     */
    public void exitVm(boolean finishSession)
    {
        Log.i("VmWindow", "Begin exit vm. notifyShutdown=" + finishSession);
        UpdateVmList.getInstance(this).cancelUpdate();
        // Stop Vm when user confirm logout
        if (vmService != null)
        {
            Log.i("VmService", "vmQuit begin...");
            if (vmService.operate != null)
            {
                vmService.operate.quit();
            }
        }

        // Back to VMlist
        Intent result = new Intent();
        result.putExtra("extra_hw_cloud_param", mHwCloudParam);
        result.putExtra("extra_hw_shutdown_vm", finishSession);
        result.putExtra("ui_style", 1);
        result.putExtra("vm_sid", vmSid);

        result.putExtra("token_id", UpdateVmList.getInstance(this).getTokenId());
        result.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        if (vmErrorCode != 0)
        {
            result.putExtra("vm_error_code", vmErrorCode);
        }
        setResult(RESULT_OK, result);
        finish();
    }

    public boolean isVmForeground()
    {
        return vmForeground;
    }

    public void setKeyboardShowing(boolean keyboardShowing)
    {
        this.keyboardShowing = keyboardShowing;
    }

    /**
     * Returns true and restores capture only when the menu is expanded and not animating, so a
     * click during the menu animation is not consumed.
     */
    public boolean tryDismissFabMenu()
    {
        if (fab != null && fab.isExpanded && !fab.isAnimating)
        {
            closeSuspensionSphere();
            refreshPointerCapture();
            return true;
        }
        return false;
    }

    public void setForceSystemKeyboard(boolean forceSystemKeyboard)
    {
        this.forceSystemKeyboard = forceSystemKeyboard;
    }

    public float getCursorScale()
    {
        return cursorScale;
    }

    public void setCursorPositionLocked(boolean cursorPositionLocked)
    {
        this.cursorPositionLocked = cursorPositionLocked;
    }

    public HwBottomFragment getBottomFragment()
    {
        return bottomFragment;
    }

    public void setZoomScale(float zoomScale)
    {
        this.zoomScale = zoomScale;
    }

    public int getCircleMargin()
    {
        return circleMargin;
    }

    public int getSelectedAppId()
    {
        return selectedAppId;
    }

    /**
     * The bottom fragment is created and committed once; later calls only refresh its drawer and
     * server-gesture state. The layout then slides in, and pointer capture is released so the
     * panel can be used with the mouse.
     */
    protected void showControlCenter()
    {
        if (bottomFragment == null)
        {
            bottomFragment = new HwBottomFragment();
            bottomFragment.setHideSecondTab(lowVersionStyle);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fl_bottom_layout, bottomFragment);
            ft.commit();
        }
        else
        {
            bottomFragment.updateDrawerLayout();
            bottomFragment.refreshServerGesture();
        }

        // By default it slides up from one height below; in phone landscape it slides in from the
        // right.
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                                                              Animation.RELATIVE_TO_SELF, 0,
                                                              Animation.RELATIVE_TO_SELF, 1,
                                                              Animation.RELATIVE_TO_SELF, 0);
        animation.setDuration(500);
        TranslateAnimation otherOrientationTranslations =
            new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0,
                                   Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        otherOrientationTranslations.setDuration(500);
        if (!PcModeUtils.isPadOrPcMode(this) && orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            animation = otherOrientationTranslations;
        }

        RelativeLayout layout = findViewById(R.id.control_center_layout);
        // A missing layout returns before controlCenterShown is set, so the center counts as
        // closed.
        if (layout == null)
        {
            return;
        }

        layout.startAnimation(animation);
        layout.setVisibility(View.VISIBLE);

        // when the window is clicked, close the HwBottomFragment
        layout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                closeControlCenter();
            }
        });

        // Page 0 opens the exit dialog and page 1 flags advanced settings; other pages are
        // ignored.
        bottomFragment.setControlCenterListener(new DrawerHandler.ControlCenterListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                // the position that exit button is
                int exitButton = 0;
                // the position that advanced setting button is
                int advancedSetButton = 1;
                if (position == exitButton)
                {
                    Log.d("VmWindow", "onHandleControlCmd reqExit");
                    showExitDialog();
                }
                else if (position == advancedSetButton)
                {
                    reqAdvancedSetting();
                }
            }
        });

        layout.setOnHoverListener(new View.OnHoverListener()
        {
            @Override
            public boolean onHover(View v, MotionEvent event)
            {
                setIndicatorsVisible(true);
                return false;
            }
        });

        // Capture is released before the flag is set; closeControlCenter later asks for it again.
        releaseCapturedPointer();

        controlCenterShown = true;
    }

    public int getDisplayMode()
    {
        return displayMode;
    }

    public EditTextView getTextEditor()
    {
        return editTextView;
    }

    /**
     * Position 100 only releases capture. Otherwise SBC sessions, layouts with exactly the common
     * icons, and layouts with one leading remote-app icon each go to their own handler.
     */
    public void onFabMenuClick(int position)
    {
        if (position == 100)
        {
            if (!fab.getIcons().contains(R.drawable.float_vdi_app))
            {
                SessionType.getSessionType();
            }
            releaseCapturedPointer();
        }
        else if (SessionType.getSessionType() == 2)
        {
            onSbcFloatingClick(position);
        }
        else if (fab.getIcons().size() == fabButtonTypes.size())
        {
            onFloatingButtonClick(position);
        }
        else
        {
            onRemoteAppFloatingClick(position);
        }
    }

    public void toggleTouchPadMode()
    {
        // If a touchpad source had forced the mode, the user's saved mode is restored first, so
        // the toggle flips that one.
        if (mouseSourceActive)
        {
            touchPadMode = savedTouchPadMode;
        }
        touchPadMode = !touchPadMode;
        savedTouchPadMode = touchPadMode;
        mouseSourceActive = false;

        final List<Integer> icons = fab.getIcons();
        final int indexCircleTouch = icons.indexOf(R.drawable.circle_touch);
        final int indexCircleCursor = icons.indexOf(R.drawable.circle_cursor);
        // Only one of the two icons is in the list and the other gives -1, so the max is the slot
        // to redraw.
        int index = Math.max(indexCircleCursor, indexCircleTouch);
        if (touchPadMode)
        {
            fab.setMenuPic(index, R.drawable.circle_touch);
        }
        else
        {
            fab.setMenuPic(index, R.drawable.circle_cursor);
        }

        Log.i("VmWindow", "mIsTouchPadMode: " + touchPadMode);

        applyTouchPadMode(touchPadMode);

        // save configuration
        SharedPreferences.Editor editor = PreferenceUtil.getSharedPreference(this, "WIActivityShared").edit();
        // Written asynchronously with apply(); onCreate reads it back on the next launch.
        editor.putBoolean(HDPSettings.Id.ID_TOUCHPAD_MODE.name(), touchPadMode).apply();
    }

    public float getWidthRatio()
    {
        return widthRatio;
    }

    /**
     * Turning touchpad mode on sets flag 1, clears flag 8 and recentres the cursor; turning it off
     * only clears flag 1. The surface view is told either way.
     */
    public void applyTouchPadMode(boolean isTouchPadMode)
    {
        scrollView.touchPadMode = isTouchPadMode;
        Log.i("VmWindow", "isTouchPadMode: " + isTouchPadMode);
        if (isTouchPadMode)
        {
            touchPadView.addFlag(1);
            touchPadView.clearFlag(8);
            // When switching the mouse, it will always move from the center of the screen
            touchPadView.setCursorPosition(sessionViewRoot.getWidth() / 2, sessionViewRoot.getHeight() / 2);
            Log.i("VmWindow", "Is cursir show:" + cursorVisible);
            touchPadView.setCursorImage(null, 0, 0, cursorVisible);
            touchPadView.invalidate();
        }
        else
        {
            touchPadView.clearFlag(1);
        }

        if (surfaceView != null)
        {
            surfaceView.setTouchPadMode(isTouchPadMode);
        }
    }

    public float getHeightRatio()
    {
        return heightRatio;
    }

    /**
     * Keyboard height change callback, shows or hides the extend key bar.
     *
     * @param keyboardHeight current keyboard height
     */
    @Override
    public void onHeightChanged(int keyboardHeight, int arg)
    {
        // Language info 0 is sent only when a system keyboard toggle started the change, so each 1
        // gets one matching 0.
        if (keyboardHeight == 0 && systemKeyboardChanging)
        {
            HdpNatives.nHdpSendLanguageInfo(0);
            systemKeyboardChanging = false;
        }

        boolean fullScreen = fullScreenUtils.isFullScreen();
        currentKeyboardHeight = keyboardHeight;
        // Large screens that are not full screen need the debounce below, because a system UI
        // change can report a keyboard height.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
            >= Configuration.SCREENLAYOUT_SIZE_LARGE && !fullScreen)
        {
            // A pending flag from the last callback makes this one count as keyboard shown and
            // resets both timestamps.
            if (backKeyPending)
            {
                backKeyPending = false;
                extendKeyBarHandler.onKeyboardShown();
                lastBackTime = 0L;
                fullScreenUtils.resetLastUiVisibilityTime();
                return;
            }
            lastBackTime = System.currentTimeMillis();
            // A nonzero height within 300 ms of the last UI visibility change is deferred, e.g.
            // 200 ms after it; any other height counts as hidden.
            if (keyboardHeight != 0 && lastBackTime - fullScreenUtils.getLastUiVisibilityTime() < 300L)
            {
                backKeyPending = true;
            }
            else
            {
                extendKeyBarHandler.onKeyboardHidden();
                if (!extendKeyBar.isPinned())
                {
                    extendKeyBarHandler.hideKeyBar();
                }
            }
        }
        else if (keyboardHeight > 0)
        {
            extendKeyBarHandler.onKeyboardShown();
        }
        else
        {
            extendKeyBarHandler.onKeyboardHidden();
            if (!extendKeyBar.isPinned())
            {
                extendKeyBarHandler.hideKeyBar();
            }
        }
        // At zero height focus returns to the root frame, which then asks for pointer capture
        // again.
        if (keyboardHeight <= 0)
        {
            rootFrame.requestFocus();
        }
    }

    public SessionExtendKeyBar getExtendKeyBar()
    {
        return extendKeyBar;
    }

    /**
     * Applies a new remote resolution. The first call creates the surface view inside the scroll
     * view; later calls tell the native side and resize the surface. Zoom, scales and mapper
     * ratios are then recomputed from the view size.
     */
    public void updateDisplayResolution(int width, int height)
    {
        boolean showVmRect = false;

        // Synchronised on the activity, so overlapping resolution updates cannot interleave their
        // field writes.
        synchronized(this)
        {
            Log.i("VmWindow", "Resolution changed: (" + displayWidth + ", " + displayHeight + ") -> (" + width
                               + ", " + height + ")");
            displayWidth = width;
            displayHeight = height;
            VmService.resolutionInfo.width = width;
            VmService.resolutionInfo.height = height;

            if (surfaceView != null)
            {
                HdpNatives.nHdpChangeResolution(width, height);
                surfaceView.fixSurfaceSize(displayWidth, displayHeight);
            }
            else
            {
                surfaceView = new HdpSurfaceView(this, displayWidth, displayHeight, gestureHandler);
                scrollView.addView(surfaceView);
            }

            showVmRect = SessionType.isSessionTypeApp();
            if (scrollView != null)
            {
                scrollView.setAppMode(showVmRect);
            }

            // Listeners and modes are set again on every call, so the surface view matches the
            // current settings even when it is reused.
            surfaceView.setOnTouchListener(new SurfaceViewTouchListener(this));
            surfaceView.setTouchPadMode(touchPadMode);
            surfaceView.setServerMode(serverGestureEnabled && capturePointerEnabled);
            surfaceView.setTripleGestureEnabled(tripleGestureEnabled);
            surfaceView.onScale(new ScaleGestureDetector(this, new PinchZoomListener(this)));
            surfaceView.requestFocus();

            // Width comes from the content layout and height from the decor view, so both scales
            // compare the visible area with the remote size.
            int screenWidth = contentLayout.getWidth();
            int screenHeight = getWindow().getDecorView().getHeight();
            scaleX = (float)screenWidth / displayWidth;
            scaleY = (float)screenHeight / displayHeight;

            // Initial zoom: ensure that one dimension is fully displayed and the other takes the middle part of the screen
            baseZoom = Math.max(scaleX, scaleY);
            // Example: a 2400x1080 view and 1920x1080 remote give scaleX 1.25 and scaleY 1.0, so
            // baseZoom and zoomScale are 1.25, maxZoomScale is 2.5 and the surface scale is (1.0,
            // 0.8).
            zoomScale = baseZoom;
            maxZoomScale = Math.max(baseZoom, 2.0f * baseZoom);

            surfaceView.setScale(scaleX / zoomScale, scaleY / zoomScale);
            surfaceView.setZoomScale(zoomScale);
            touchPadView.setScale(scaleX / zoomScale, scaleY / zoomScale);
            touchPadView.setZoomScale(zoomScale);

            // With the numbers above, widthRatio is 1.0, heightRatio 1.25 and the mapper scale
            // 0.8.
            widthRatio = zoomScale / scaleX;
            heightRatio = zoomScale / scaleY;

            keyboardMapper.setScaleXY(widthRatio, heightRatio);
            keyboardMapper.setScale(1.0f / zoomScale);
            scrollView.scrollBy(2, 2);
            // In touchpad mode an unlocked cursor is moved to its current position again, so it is
            // re-sent under the new scales.
            if (!cursorPositionLocked && touchPadMode)
            {
                moveCursorTo(touchPadView.getCursorX() + scrollView.getScrollX(), touchPadView.getCursorY() + scrollView.getScrollY(), true);
            }
        }
    }

    public ExtendKeyBarHandler getExtendKeyBarHandler()
    {
        return extendKeyBarHandler;
    }

    public SessionViewGestureHandler getGestureHandler()
    {
        return gestureHandler;
    }

    public HwFab getFab()
    {
        return fab;
    }

    /**
     * Gamepad and joystick moves become one native joypad report; all other generic motion goes to
     * the default dispatch.
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event)
    {
        int source = event.getSource();
        if (((source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
            || (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)
            && event.getAction() == MotionEvent.ACTION_MOVE)
        {
            int deviceId = event.getDeviceId();
            leftStickX = clampAxisValue(scaleValue(event.getAxisValue(MotionEvent.AXIS_X), Short.MAX_VALUE));
            // Y axes are multiplied by -32767, which flips their sign, e.g. a stick pushed up
            // reads -1.0 and is sent as 32767.
            leftStickY = clampAxisValue(scaleValue(event.getAxisValue(MotionEvent.AXIS_Y), -Short.MAX_VALUE));
            rightStickX = clampAxisValue(scaleValue(event.getAxisValue(MotionEvent.AXIS_Z), Short.MAX_VALUE));
            rightStickY = clampAxisValue(scaleValue(event.getAxisValue(MotionEvent.AXIS_RZ), -Short.MAX_VALUE));
            // Analog brake and gas give 0..255, e.g. 0.5 becomes 128.
            leftTrigger = scaleValue(event.getAxisValue(MotionEvent.AXIS_BRAKE), 255);
            rightTrigger = scaleValue(event.getAxisValue(MotionEvent.AXIS_GAS), 255);

            float buttonsXAxis = event.getAxisValue(MotionEvent.AXIS_HAT_X);
            float buttonsYAxis = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
            // The hat axes become d-pad bits. The constants 19 to 22 are Android's DPAD_UP, DOWN,
            // LEFT and RIGHT key codes, so each lookup returns that direction's bit; a centred hat
            // clears the pair.
            if (Float.compare(buttonsXAxis, -1.0f) == 0)
            {
                // JOYPAD_LEFT
                joypadButtons &= 0xFFF3;
                joypadButtons |= joypadKeyMap.get(21);
            }
            else if (Float.compare(buttonsXAxis, 1.0f) == 0)
            {
                // JOYPAD_RIGHT
                joypadButtons &= 0xFFF3;
                joypadButtons |= joypadKeyMap.get(22);
            }
            else
            {
                joypadButtons &= 0xFFF3;
            }

            if (Float.compare(buttonsYAxis, -1.0f) == 0)
            {
                // JOYPAD_UP
                joypadButtons &= 0xFFFC;
                joypadButtons |= joypadKeyMap.get(19);
            }
            else if (Float.compare(buttonsYAxis, 1.0f) == 0)
            {
                // JOYPAD_DOWN
                joypadButtons &= 0xFFFC;
                joypadButtons |= joypadKeyMap.get(20);
            }
            else
            {
                joypadButtons &= 0xFFFC;
            }

            // The full state is sent on every move, including buttons set by earlier key events.
            HdpPluginNatives.nHdpInputJoyPadEvent(deviceId,
                    joypadButtons, leftStickX, leftStickY,
                    rightStickX, rightStickY, leftTrigger,
                    rightTrigger, 0);

            return true;
        }

        return super.dispatchGenericMotionEvent(event);
    }

    /**
     * Gamepad keys update the shared joypad state and are always consumed. Other keys go through
     * the keyboard mapper, with down sent as 5 and up as 6, and reach the default dispatch only
     * when the mapper does not take them.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        int keyCode = event.getKeyCode();
        int eventSource = event.getSource();

        if ((eventSource & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
            || (eventSource & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)
        {
            int deviceId = event.getDeviceId();

            // L2 and R2 keys set their trigger fully to 255 on down and to 0 on any other action.
            if (keyCode == KeyEvent.KEYCODE_BUTTON_L2 || keyCode == KeyEvent.KEYCODE_BUTTON_R2)
            {
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_L2)
                    {
                        leftTrigger = 0xFF;
                    }
                    else
                    {
                        rightTrigger = 0xFF;
                    }
                }
                else if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_L2)
                {
                    leftTrigger = 0;
                }
                else
                {
                    rightTrigger = 0;
                }
            }

            // Mapped buttons are OR-ed in on down and masked out on up, so one report reflects
            // every button held.
            switch (event.getAction())
            {
                case (KeyEvent.ACTION_DOWN):
                {
                    joypadButtons |= mapJoypadKey(keyCode);
                    break;
                }
                case (KeyEvent.ACTION_UP):
                {
                    joypadButtons &= ~mapJoypadKey(keyCode);
                    break;
                }
                default:
                {
                    // do nothing.
                }
            }
            HdpPluginNatives.nHdpInputJoyPadEvent(deviceId, joypadButtons, leftStickX,
                                                  leftStickY, rightStickX, rightStickY, leftTrigger,
                                                  rightTrigger, 0);
            return true;
        }

        switch (event.getAction())
        {
            case KeyEvent.ACTION_UP:
            {
                // The key-up half of a keyboard back key is always consumed, because its key-down
                // opens the exit dialog.
                if (keyCode == KeyEvent.KEYCODE_BACK && (eventSource & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD)
                {
                    return true;
                }

                // special key sent by scan code
                if (keyCode == KeyEvent.KEYCODE_BACKSLASH)
                {
                    int scanCode = event.getScanCode();
                    if (keyboardMapper.sendSpecialKey(scanCode, 6, getMetaState(event)))
                    {
                        return true;
                    }
                }

                // Keys the mapper sends are consumed; the rest fall through to the default
                // dispatch.
                if (keyboardMapper.sendKeyWithFlags(keyCode, 6, getMetaState(event)))
                {
                    return true;
                }

                break;
            }
            case KeyEvent.ACTION_DOWN:
            {
                // Unknown key codes are returned unhandled at once.
                if (keyCode == KeyEvent.KEYCODE_UNKNOWN)
                {
                    return false;
                }

                // A keyboard back key opens the exit dialog, except on low-end devices, where it
                // is left unhandled.
                if (keyCode == KeyEvent.KEYCODE_BACK && (eventSource & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD)
                {
                    if (ClientTypeUtil.GetInstance().IsLowEndDevice())
                    {
                        return false;
                    }
                    else
                    {
                        showExitDialog();
                        return true;
                    }
                }

                if (keyCode == KeyEvent.KEYCODE_BACKSLASH)
                {
                    int scanCode = event.getScanCode();
                    if (keyboardMapper.sendSpecialKey(scanCode, 5, getMetaState(event)))
                    {
                        return true;
                    }
                }

                if (keyboardMapper.sendKeyWithFlags(keyCode, 5, getMetaState(event)))
                {
                    return true;
                }

                if (event.getScanCode() == 240)
                {
                    int deviceId = event.getDeviceId();

                    InputDevice device = inputManager.getInputDevice(deviceId);
                    if (device != null && "B.O.W".equals(device.getName()))
                    {
                        device.getSources();
                    }
                }

                break;
            }
            default:
            {
                // do nothing.
            }
        }

        return super.dispatchKeyEvent(event);
    }

    public FpsView getFpsView()
    {
        return fpsView;
    }

    public Handler getUiHandler()
    {
        return uiHandler;
    }

    /**
     * VM list updates are always stopped before the activity finishes, whatever path led here.
     */
    @Override
    public void finish()
    {
        UpdateVmList.getInstance(this).stopUpdate();
        super.finish();
    }

    public InputManager getInputManager()
    {
        return inputManager;
    }

    /**
     * Key 1 reports the foreground state and key 2 whether the FPS overlay is on.
     */
    @Override
    @VisibleForTesting
    public String getTestValue(int key)
    {
        switch (key)
        {
            case 1:
                return vmForeground ? "ready" : "not ready";
            case 2:
                return fpsView.isShowFps() ? "1" : "0";
            case 5:
                return "todo";
            default:
                return "invalid_value";
        }
    }

    public HashMap getAppWindowMap()
    {
        return appWindowMap;
    }

    public int getJoypadType(String keyString)
    {
        Log.i("VmWindow", "get joypadType: " + keyString);

        return 31;
    }

    public int getKeyboardHeight()
    {
        return currentKeyboardHeight;
    }

    public KeyboardMapper getKeyboardMapper()
    {
        return keyboardMapper;
    }

    public int getTouchButtonState()
    {
        return touchButtonState;
    }

    public float getLastTouchX()
    {
        return lastTouchX;
    }

    /**
     * Asks whether to switch VMs. OK exits without shutdown and returns vmSid to the caller;
     * cancel clears vmSid so no switch is reported.
     */
    @Override
    public void onSessionReady()
    {
        if (exitConfirmDialog != null)
        {
            exitConfirmDialog.dismiss();
        }
        CustomAlertDialog.DefaultDialog dialog = new CustomAlertDialog.DefaultDialog(this);
        dialog.setTitle(getString(R.string.confirm_switch_vm));
        dialog.setMessage(getString(R.string.tips_msg_switch_vm));
        dialog.setPositiveButton(getString(R.string.hdp_commons_ok), view -> {
            exitVm(false);
        });
        dialog.setNegativeButton(getString(R.string.hdp_commons_cancel), view -> {
            vmSid = null;
        });

        exitConfirmDialog = dialog.create();
        exitConfirmDialog.setCancelable(false);
        exitConfirmDialog.show();
    }

    public float getLastTouchY()
    {
        return lastTouchY;
    }

    /**
     * The message is kept as vmSid, which exitVm returns under vm_sid.
     */
    @Override
    public void onSessionMessage(String message)
    {
        vmSid = message;
    }

    public TimerHandler getTimerHandler()
    {
        return timerHandler;
    }

    /**
     * The native resolution is worked out from the screen size with rotation fixed at 0.
     */
    public Rect getDisplayRect()
    {
        final int screenWidth = DisplayUtil.getScreenWith(this);
        final int screenHeight = DisplayUtil.getScreenHeight(this);
        final int rotation = 0;
        HdpNatives.DisplaySettings displaySettings = DisplayUtil.getRealResolutionInfo(this, screenWidth, screenHeight,
                rotation);
        return new Rect(0, 0, displaySettings.getWidth(), displaySettings.getHeight());
    }

    /**
     * Extend key bar settings rebuild the keys and reopen the system keyboard, session settings
     * reload everything, and the storage permission result goes to the fd redirection plugin.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case REQ_EXTEND_KEYBAR_SETTINGS:
            {
                extendKeyBar.updateKeys(SessionType.isSessionTypeApp());
                changeSystemKeyboard(true);
                break;
            }
            case HdpDefines.REQ_SESSION_SETTINGS:
            {
                Log.i("VmWindow", "Recv REQ_SESSION_SETTINGS");
                reloadSettings();
                break;
            }
            case HdpFdRedirPlugin.REQ_STORAGE_PERM:
            {
                fdRedirPlugin.grantPermission(this, data);
                break;
            }
            default:
            {
                break;
            }
        }
    }

    /**
     * Notch size is only known once the window is attached, so notch state is read here and the
     * layout updated.
     */
    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        notchScreen = ModelUtils.isNotchScreen(this);
        notchHeight = ModelUtils.getNotchHeight(this);
        Log.i("VmWindow", "onAttachedToWindow, mIsNotchScreen: " + notchScreen
                + ", mNotchHeight: " + notchHeight);
        updateNotchLayout();
    }

    /**
     * Super is not called, so the system back action does not finish the session; keyboard back
     * keys are handled in dispatchKeyEvent.
     */
    @Override
    public void onBackPressed()
    {
        Log.i("VmWindow", "onBackPressed");
    }

    /**
     * Any change closes the control center and sets configChanged. An orientation flip also hides
     * open keyboards and records the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        Log.i("VmWindow", "[solution] onConfigurationChanged");

        updateKeyboardMouseMode();

        if (padPcMode || phonePcMode)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        closeControlCenter();
        configChanged = true;
        if (orientation != newConfig.orientation)
        {
            if (keyboardShowing)
            {
                hideAllKeyboards();
            }

            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                orientation = Configuration.ORIENTATION_LANDSCAPE;
                Log.i("VmWindow", "Configuration changed! current: ORIENTATION_LANDSCAPE");
            }
            else
            {
                orientation = Configuration.ORIENTATION_PORTRAIT;
                Log.i("VmWindow", "Configuration changed! current: ORIENTATION_PORTRAIT");
            }
        }
    }

    /**
     * Order matters: launch extras and settings are read before the layout, views are found after
     * setContentView, input wiring comes before the fab, and the service is bound last. The
     * session is connected later, from onServiceConnected.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i("VmWindow", "onCreate start");
        if (getIntent() == null)
        {
            finish();
        }
        else
        {
            launchExtras = getIntent().getExtras();
            mHwCloudParam = (HwCloudParam) getIntent().getParcelableExtra("extra_hw_cloud_param");
            tokenId = getIntent().getStringExtra("token_id");
            serverUrl = getIntent().getStringExtra("server_url");
            lowVersionStyle = getIntent().getBooleanExtra("android_low_version_style", false);
            if (launchExtras != null)
            {
                // SBC flags and the login mode are read only when the launch extras are present;
                // otherwise the field defaults stay.
                sbcStarted = launchExtras.getBoolean("sbc_instance_start");
                backToSbc = launchExtras.getBoolean("back_to_sbc");
                cloudLoginMode = launchExtras.getInt("cloud_login_mode", 0);
                if (mHwCloudParam != null)
                {
                    cloudAppType = mHwCloudParam.getHasApp();
                }

                Log.i("VmWindow", "mSbcStarted: " + sbcStarted + " mIsBackToSbc: " + backToSbc
                                   + ", mAccessMode: " + cloudLoginMode + ", isAndroidLowVersionStyle:" + lowVersionStyle);
            }

            padPcMode = PcModeUtils.isInPadPCMode();
            Log.v("VmWindow", "IsPadPcMode: " + padPcMode);
            if (!padPcMode)
            {
                phonePcMode = PcModeUtils.isInPCMode(this);
                Log.v("VmWindow", "IsPhonePcMode: " + phonePcMode);
            }
        }

        String filePath = "";
        try
        {
            filePath = getApplicationContext().getFilesDir().getCanonicalPath();
        }
        catch (IOException exception)
        {
            Log.i("VmWindow", "onCreate failed: " + exception.getMessage());
        }
        KmcEncrypter.initEncrypter(filePath);

        new HdpCameraPlugin(this);

        // Initialize network monitoring listener
        NetWorkStateReceiver.setListener(new NetWorkStateListener(this));
        // The native VM listener is cleared again in onDestroy.
        HdpNativeCall.getInstance().setNativeVmListener(new NativeVmListenerImpl(this));

        // VM list polling starts only in the newer UI style.
        if (!lowVersionStyle)
        {
            UpdateVmList.getInstance(this).startUpdate(serverUrl, tokenId);
        }

        // Keys with no handler are not turned into a search or dialer action.
        setDefaultKeyMode(DEFAULT_KEYS_DISABLE);

        // Settings are loaded before the layout, so keep-screen-on, cursor and keyboard options
        // below use the user's values.
        loadSettings();

        setContentView(R.layout.activity_vm_window);
        rootFrame = findViewById(R.id.frameViewRoot);

        // Without the root frame the rest of the setup is skipped and the service is never bound.
        if (rootFrame == null)
        {
            return;
        }
        View baseView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        DisplayUtil.setViewDefaultFocusHighlight(baseView);

        SbcAppPresenter.getInstance().setWindow(this);

        // joypad input
        new HdpJoypadPlugin(this);
        clipboardPlugin = new HdpClipboardPlugin();
        clipboardPlugin.init(this);
        audioPlugin = new HdpAudioPlugin();
        audioPlugin.init(this);
        fdRedirPlugin = new HdpFdRedirPlugin();
        fdRedirPlugin.init(this);

        printerPlugin = new HdpPrinterPlugin();
        printerPlugin.init(this);
        fileSharePlugin = new HdpFileSharePlugin();
        fileSharePlugin.init(this);
        HdpMetricsPlugin.setLogFileName(Log.getLogCatFilePath());
        new HdpMetricsPlugin().init(this);
        new HdpApiRedirPlugin(this, getPackageName()).ensureFileExists();
        HwUc.getInstance();

        sessionViewRoot = findViewById(R.id.sessionViewRoot);
        sessionViewRoot.setFocusable(true);

        keyboardHeightProvider = new KeyboardHeightProvider(this);
        // Posted so the keyboard height provider starts after the root view is attached.
        sessionViewRoot.post(() -> keyboardHeightProvider.show());

        orientationListener = new ScreenOrientationListener(this);
        sessionViewRoot.getViewTreeObserver().addOnGlobalLayoutListener(new RootViewLayoutListener(this));

        sessionViewRoot.setKeepScreenOn(!autoLockEnabled);

        scrollView = findViewById(R.id.sessionScrollView);
        if (scrollView != null)
        {
            scrollView.setScrollEnabled(true);
            scrollView.requestFocus();
            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ScrollViewLayoutListener(this));
        }

        updateServerGesture();

        waitLayout = findViewById(R.id.layout_vm_wait_layout);
        // The wait overlay is hidden after 5 seconds at the latest, whatever the session state.
        waitLayout.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                hideWaitLayout();
            }
        }, 5000L);

        FrameLayout mTipView = findViewById(R.id.tipView);
        if (mTipView != null)
        {
            mTipView.setVisibility(View.INVISIBLE);
        }

        if (surfaceView != null)
        {
            surfaceView.setTripleGestureEnabled(tripleGestureEnabled);
        }

        // Created before the touch indicator and before updateDisplayResolution, which passes it
        // to the surface view.
        gestureHandler = new SessionViewGestureHandler(this);

        // init touch indicator.
        touchIndicator = new TouchIndicatorView(this);
        FrameLayout.LayoutParams indicatorLp = new FrameLayout.LayoutParams(-1, -1, Gravity.FILL);
        touchIndicator.setLayoutParams(indicatorLp);
        touchIndicator.listener = gestureHandler;
        sessionViewRoot.addView(touchIndicator);

        // The mapper is set up before the listeners and timers below that send events through it.
        keyboardMapper = new KeyboardMapper();
        keyboardMapper.initKeyMaps();
        keyboardMapper.setHdpType(1);
        updateKeyboardMouseMode();

        contentLayout = findViewById(R.id.content);
        if (contentLayout != null)
        {
            contentLayout.setOnHoverListener(new SessionRootViewHoverListener(this));
            contentLayout.setOnTouchListener(new SessionRootViewTouchListener(this));
            contentLayout.setOnGenericMotionListener(new SessionRootViewMotionListener(this));
        }

        extendKeyBar = new SessionExtendKeyBar(this);
        extendKeyBarHandler = new ExtendKeyBarHandler(this);
        extendKeyBar.setKeyBarHandler(extendKeyBarHandler);
        extendKeyBar.updateKeys(SessionType.isSessionTypeApp());
        sessionViewRoot.addView(extendKeyBar, 0);

        // Starts the 30 ms mouse move task once the mapper exists.
        mouseMoveTimer = new Timer();
        mouseMoveTimer.schedule(new MouseMoveTimerTask(this), 30L, 30L);

        touchPadView = new TouchPadView(this);

        FrameLayout sessionTouchPadView = findViewById(R.id.sessionTouchPadView);
        if (sessionTouchPadView != null)
        {
            sessionTouchPadView.addView(touchPadView);
            touchPadView.setServerCursorEnabled(serverCursorEnabled);
        }

        // Restores the mode saved by toggleTouchPadMode.
        SharedPreferences settings = PreferenceUtil.getSharedPreference(this, "WIActivityShared");
        touchPadMode = settings.getBoolean(HDPSettings.Id.ID_TOUCHPAD_MODE.name(), false);
        if (touchPadMode)
        {
            touchPadView.addFlag(1);
        }
        else
        {
            touchPadView.clearFlag(1);
        }

        editTextView = findViewById(R.id.sessionEditText);
        if (editTextView != null)
        {
            editTextView.setVisibility(View.INVISIBLE);
            editTextView.setListener(new EditTextViewListener(this));
            editTextView.setSessionDeleteEnabled(unicodeKeyboardEnabled);
        }

        // Low-end devices get a fab with only the more icon, whose listener opens the control
        // center directly.
        if (ClientTypeUtil.GetInstance().IsLowEndDevice())
        {
            Log.i("VmWindow", "Begin init TC new suspension sphere!");
            fab = findViewById(R.id.fab);
            if (fab != null)
            {
                ArrayList<Integer> fabList = new ArrayList<>();
                fabList.add(R.drawable.circle_more);
                fab.setIcons(fabList);
                fab.setMenuListener(icon -> {
                    closeSuspensionSphere();
                    showControlCenter();
                    UpdateVmList.getInstance(this).updateNow(serverUrl);
                });
                fab.setOnHoverListener((v, event) -> {
                    setIndicatorsVisible(true);
                    return false;
                });
            }
        }
        else
        {
            Log.i("VmWindow", "Begin init new suspension sphere!");
            // Touch -> Keyboard -> MORE
            fabButtonTypes.add(HwFab.FabBtnType.TOUCH_OR_MOUSE);
            fabButtonTypes.add(HwFab.FabBtnType.KEYBOARD);

            // The gamepad keyboard entry is added only when its setting is 1, in both the type
            // list and the icon list, so the two stay aligned.
            if (HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_ENABLE_HEI_SHEN_HUA_WU_KONG_KEYBOARD) == 1)
            {
                fabButtonTypes.add(HwFab.FabBtnType.HEI_SHEN_HUA_WU_KONG_KEYBOARD);
            }
            fabButtonTypes.add(HwFab.FabBtnType.MORE);

            fab = findViewById(R.id.fab);
            if (fab != null)
            {
                // The icon list
                ArrayList<Integer> fabList = new ArrayList<>();
                // SBC sessions prepend the home and app-list icons and select the app-list one;
                // onSbcFloatingClick takes off this offset of 2.
                if (SessionType.getSessionType() == 2)
                {
                    // SBC: display the SBC button and list button
                    fabList.add(R.drawable.float_home);
                    fabList.add(R.drawable.float_sbc_apps);
                    fab.setSelectedIndex(fabList.indexOf(R.drawable.float_sbc_apps));
                }

                SessionType.getSessionType();
                if (touchPadMode)
                {
                    fabList.add(R.drawable.circle_touch);
                }
                else
                {
                    fabList.add(R.drawable.circle_cursor);
                }

                fabList.add(R.drawable.circle_keyboard);
                if (HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_ENABLE_HEI_SHEN_HUA_WU_KONG_KEYBOARD) == 1)
                {
                    fabList.add(R.drawable.circle_handle);
                }
                fabList.add(R.drawable.circle_more);
                fab.setIcons(fabList);

                // Clicks go through onFabMenuClick, which picks the handler from the session type
                // and icon count.
                fab.setMenuListener(this::onFabMenuClick);

                fab.setOnHoverListener((v, event) -> {
                    setIndicatorsVisible(true);
                    return false;
                });
            }
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            orientation = Configuration.ORIENTATION_LANDSCAPE;
        }
        else
        {
            orientation = Configuration.ORIENTATION_PORTRAIT;
        }

        refreshFpsView();

        //detect input device change
        inputManager = (InputManager)getSystemService(Context.INPUT_SERVICE);
        inputDeviceListener = new SessionInputDeviceListener(this);
        // Input device changes are handled on the main thread; the listener is unregistered in
        // onDestroy.
        inputManager.registerInputDeviceListener(inputDeviceListener, new Handler());

        final View rootView = rootFrame;

        // Captured-pointer events exist only from Android 8.0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            rootView.setOnCapturedPointerListener(new SessionCapturedPointerListener(this));
        }
        // When the root frame gains focus capture is requested again, unless the control center is
        // open; when it loses focus capture is released.
        rootFrame.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                Log.i("VmWindow", "onFocusChange, hasFocus: " + hasFocus);
                if (hasFocus)
                {
                    if (!controlCenterShown)
                    {
                        refreshPointerCapture();
                    }
                }
                else
                {
                    releaseCapturedPointer();
                }
            }
        });

        capturedManager = new CapturedManager(rootFrame);

        Log.i("VmWindow", "initVirtualKeyboard begin.");
        SessionVirtualKeyListener virtualKeyListener = new SessionVirtualKeyListener(this);
        virtualKeyboardManager = HwVirtualKeyBoardManager.getInstance();
        virtualKeyboardManager.setVirtualKeyListener(virtualKeyListener);
        // The virtual keyboard draws inside the content layout and gets the application host.
        virtualKeyboardManager.init(this, contentLayout, HwHdpApplication.getInstance().getHost());

        // Binding creates the service if needed; onServiceConnected does the rest of the session
        // setup.
        Intent intent = new Intent(this, VmService.class);
        intent.setAction(VmService.class.getName());
        bindService(intent, vmServiceConnection, BIND_AUTO_CREATE);

        uiHandler = new Handler();

        timerHandler = new TimerHandler(new SessionTimerListener(this), 200L, 1);
        timerHandler.startTimer(false);

        // The process id saved in onSaveInstanceState is in this bundle; when the check reports a
        // killed process the activity finishes.
        if (isHdpProcessKilled(savedInstanceState))
        {
            finish();
            return;
        }

        Log.i("VmWindow", "onCreate end.");

        // Enables checkAndShowAppList 13 seconds after creation.
        uiHandler.postDelayed(() -> {
            readyAfterDelay.set(true);
        }, 13000L);
    }

    /**
     * The native listener is removed first, the window is marked not ready, and then views,
     * service, timers and plugins are released.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.i("VmWindow", "onDestroy begin.");

        HdpNativeCall.getInstance().setNativeVmListener(null);

        if (appListView != null && appListView.isShowing())
        {
            appListView.dismiss();
        }

        if (vmService != null)
        {
            vmService.setReady(false);
        }

        if (virtualKeyboardManager != null)
        {
            virtualKeyboardManager.onDestroy();
            virtualKeyboardManager = null;
        }

        // With a bound service the callback is removed, the VM is stopped unless exitRequested is
        // set, and the service is unbound. termPending is passed on to stopVm.
        if (serviceBound)
        {
            if (vmService != null)
            {
                vmService.removeCallback(vmCallback);
            }

            if (vmService != null && !exitRequested)
            {
                vmService.stopVm(termPending);
            }

            serviceBound = false;
            unbindService(vmServiceConnection);
        }

        if (mouseMoveTimer != null)
        {
            mouseMoveTimer.cancel();
        }

        keyboardHeightProvider.close();
        orientationListener.disable();
        inputManager.unregisterInputDeviceListener(inputDeviceListener);

        fdRedirPlugin.UnInit();
        clipboardPlugin.UnInit();
        audioPlugin.UnInit();

        UpdateVmList.getInstance(this).stopUpdate();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Log.i("VmWindow", "onPause begin.");

        // 'onPause' is also called on configuration changes, which do not count as going to background.
        if (!isChangingConfigurations())
        {
            pausedFromBackground = true;
        }
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        vmForeground = false;

        // Unregister network monitoring listener
        unregisterReceiver(networkReceiver);

        // Keyboards are hidden and the keyboard height observer removed while paused; onResume
        // attaches it again.
        hideAllKeyboards();
        keyboardHeightProvider.setObserver(null);
    }

    /**
     * Losing capture also ends any hold, so moveTouchPad resumes sending hover moves.
     */
    @Override
    public void onPointerCaptureChanged(boolean hasCapture)
    {
        if (!hasCapture)
        {
            pointerCaptureHold = false;
        }

        if (capturedManager != null)
        {
            capturedManager.onPointerCaptureChanged(hasCapture);
        }
    }

    /**
     * Marks the window ready and in the foreground, carries out a deferred finish, and registers
     * the network receiver and the keyboard observer paired with onPause.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        Log.i("VmWindow", "VmWindow onResume!");
        if (vmService != null)
        {
            vmService.setReady(true);
        }
        vmForeground = true;
        // A disconnect that arrived in the background finishes now. The rest of onResume still
        // runs.
        if (pendingFinish)
        {
            setResultWithTokenAndError();
            finish();
        }
        updateOrientation();
        IntentFilter mIntentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(networkReceiver, mIntentFilter);

        keyboardHeightProvider.setObserver(this);

        updateKeyboardMouseMode();

        // Returning from the background clears any old disconnect dialog. A new one is shown only
        // when Enable_MediaCodec in UserConfigs.ini is 1.
        if (pausedFromBackground)
        {
            pausedFromBackground = false;
            dismissDisconnectDialog();

            boolean enableMediaCoder = HDPSettings.Assets.getInt(this, "UserConfigs.ini", "Enable_MediaCodec") == 1;
            if (!enableMediaCoder)
            {
                Log.d("VmWindow", "showWaitDialog disable MediaCodec");
            }
            else
            {
                CustomAlertDialog.DefaultDialog dialog = new CustomAlertDialog.DefaultDialog(VmWindow.this);
                dialog.setIcon(R.drawable.icon_dialog_disconnect);

                dialog.setTitle(getString(R.string.Disconnect_title));
                dialog.setMessage(getString(R.string.Reconnect_title));
                dialog.setPositiveButton(getString(R.string.hdp_commons_ok), (v) -> {
                    dismissDisconnectDialog();
                });
                disconnectDialog = dialog.create();
                disconnectDialog.setCanceledOnTouchOutside(false);
                disconnectDialog.show();
            }
        }
    }

    /**
     * The current process id is stored so that onCreate can check it when the activity is
     * restored.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putInt("key_save_process_id", android.os.Process.myPid());
        super.onSaveInstanceState(outState);
        Log.i("VmWindow", "save currentProcessId");
    }

    /**
     * Clears the error code before a new start and runs BackGroundRunningTask on its own thread.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        vmErrorCode = 0;

        new Thread(new BackGroundRunningTask(this)).start();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if (vmService != null)
        {
            vmService.setReady(false);
        }
    }

    /**
     * Every non-move event not from a mouse is passed as a button-1 event at the view coordinates.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int actionMasked = event.getActionMasked();
        if (actionMasked != MotionEvent.ACTION_MOVE && event.getSource() != InputDevice.SOURCE_MOUSE)
        {
            float x = event.getX();
            float y = event.getY();
            keyboardMapper.handleMouseEvent(actionMasked, 1, x, y, 0);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Regaining focus hides the system bars and asks for capture unless the control center or the
     * fab menu is open; losing focus releases capture.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        Log.i("VmWindow", "onWindowFocusChanged: hasFocus: " + hasFocus);
        if (hasFocus)
        {
            fullScreenUtils.hideStatusOrNavigationBar();
            if (!controlCenterShown)
            {
                if (fab == null || !fab.isExpanded)
                {
                    refreshPointerCapture();
                }
            }
        }
        else
        {
            releaseCapturedPointer();
        }
    }

    /**
     * Each flag is true only when its setting equals 1. cursorScale is the setting times 0.1 plus
     * 1, e.g. 5 gives 1.5, while 12 gives 2.2, which is out of range and becomes 1.5.
     */
    public void loadSettings()
    {
        backgroundRunEnabled = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_ENABLE_BG_RUN) == 1;
        autoLockEnabled = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_AUTOLOCK) == 1;
        unicodeKeyboardEnabled = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_UNICODEKB) == 1;
        cursorScale = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_CURSOR_A) * 0.1f + 1.0f;
        serverCursorEnabled = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_ENABLE_SERVER_CURSOR) == 1;
        tripleGestureEnabled = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_GES_OPTIMIZE) == 1;
        serverGestureEnabled = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_ENABLE_SERVER_GESTURE) == 1;
        mobileToastEnabled = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_MOBILE_TOAST) == 1;
        fpsViewEnabled = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_FPS_VIEW) == 1;
        if (cursorScale < 1.0 || cursorScale > 2.0)
        {
            cursorScale = 1.5f;
        }
    }

    public float getMaxZoomScale()
    {
        return maxZoomScale;
    }

    /**
     * Moves the drawn cursor by a delta scaled by zoom. Fractions are kept in remainderX and
     * remainderY, and a hover move goes to the session at the cursor position plus scroll offset.
     */
    public void moveTouchPad(float dx, float dy, float zoom)
    {
        // Deltas whose parts both truncate to 0, e.g. 0.6 and -0.4, are ignored and add nothing to
        // the remainders.
        if ((int)dx == 0 && (int)dy == 0)
        {
            return;
        }

        float adjustedDx = dx * zoom;
        float adjustedDy = dy * zoom;

        // Example: 0.7 then 0.7 gives 0.7 rounded to 1 with -0.3 left, then 0.4, which rounds to 0
        // and leaves 0.4.
        remainderX += adjustedDx;
        int inputX = Math.round(remainderX);
        remainderX -= inputX;

        remainderY += adjustedDy;
        int inputY = Math.round(remainderY);
        remainderY -= inputY;

        // These also move the relative-mouse remainders on, though their returned values are not
        // used here.
        accumulateScrollX(adjustedDx);
        accumulateScrollY(adjustedDy);

        touchPadView.moveCursor(inputX, inputY, rootFrame.getWidth(), rootFrame.getHeight());

        float pointerX = touchPadView.getCursorX() + scrollView.getScrollX();
        float pointerY = touchPadView.getCursorY() + scrollView.getScrollY();

        // During a capture hold the cursor moves on screen only.
        if (!pointerCaptureHold)
        {
            keyboardMapper.handleMouseEvent(MotionEvent.ACTION_HOVER_MOVE, 0, pointerX, pointerY, 0);
        }
    }

    public float getBaseZoom()
    {
        return baseZoom;
    }

    /**
     * Negative targets are rejected. With value3 true the move goes through moveTouchPad as a
     * delta from the drawn cursor at zoom 1; otherwise an absolute hover and a relative event with
     * code 27 are sent.
     */
    public void moveCursorTo(float keyCode, float toValue, boolean value3)
    {
        /** Illegal data */
        if (keyCode < 0 || toValue < 0)
        {
            return;
        }

        if (value3)
        {
            moveTouchPad(keyCode - touchPadView.getCursorX(), toValue - touchPadView.getCursorY(), 1.0f);
        }
        else
        {
            // The relative delta is measured from the scroll origin and scaled through the same
            // remainders as touchpad moves.
            float distanceX = keyCode - scrollView.getScrollX();
            float distanceY = toValue - scrollView.getScrollY();

            int deltaX = accumulateScrollX(distanceX);
            int deltaY = accumulateScrollY(distanceY);

            keyboardMapper.handleMouseEvent(MotionEvent.ACTION_HOVER_MOVE, 0, keyCode, toValue, 0);
            keyboardMapper.sendRelativeMouseEvent(27, 1, deltaX, deltaY, 0);
        }
    }

    /**
     * Only sets the flag; reloadSettings clears it again.
     */
    @Keep
    protected void reqAdvancedSetting()
    {
        Log.i("VmWindow", "Start advanced setting activity.");
        advancedSettingOpen = true;
    }

    public SparseArray<Boolean> getPointerStates()
    {
        return pointerStates;
    }

    @Keep
    public void setTermPending(boolean termPending)
    {
        this.termPending = termPending;
    }

    public FrameLayout getSessionRootLayout()
    {
        return sessionViewRoot;
    }

    public ScrollView2D getScrollView()
    {
        return scrollView;
    }

    /**
     * Only stores the value; callers apply it through the no-argument overload.
     */
    @Keep
    public void updateServerGesture(HDPSettings.Sym sym, int value)
    {
        HDPSettings.set(this, sym, value);
    }

    public SrFrameLayout getContentLayout()
    {
        return contentLayout;
    }

    /**
     * The fab is hidden while the running-app popup is open and shown again on dismiss. Choosing
     * an app posts its window id to the native side.
     */
    protected void showAppList()
    {
        if (fab == null)
        {
            return;
        }
        fab.clearAnimation();
        fab.setVisibility(View.GONE);

        if (appListView == null)
        {
            appListView = new AppListView(this);
        }
        if (appListView.isShowing())
        {
            appListView.dismiss();
        }

        appListView.setOnRecyclerItemClickerListener((v, data, position) -> {
            if (data instanceof App)
            {
                HdpNatives.nPostAppWindowEvent(((App) data).getAppinfo().getAppWindowsId(), 0);
            }
            else
            {
                Log.e("VmWindow", "data is invalid");
            }
        });

        appListView.setOnDismissListener(() -> fab.setVisibility(View.VISIBLE));

        List<App> apps = SbcAppPresenter.getInstance().runningApps;
        appListView.setData(apps);

        View contentView = appListView.getContentView();
        // MeasureSpec 0 is UNSPECIFIED, so the popup content takes its natural height.
        contentView.measure(0, 0);
        int measuredHeight = contentView.getMeasuredHeight();
        // The vertical offset centres the popup on the fab, e.g. fab 100 and list 400 give -250.
        appListView.showAsDropDown(fab, appListView.getXOffAndSetAni(this, fab, 10), 0 - fab.getMeasuredHeight() / 2
                - measuredHeight / 2);
    }

    public HdpSurfaceView getSurfaceView()
    {
        return surfaceView;
    }

    /**
     * Does nothing while the popup is already open or before the 13-second delay; otherwise it
     * opens the list, expands the fab menu and releases capture.
     */
    protected void checkAndShowAppList()
    {
        if ((appListView != null) && appListView.isShowing())
        {
            return;
        }

        if (!readyAfterDelay.get())
        {
            return;
        }

        showAppList();

        if (!fab.isExpanded)
        {
            fab.toggleMenu();
        }

        releaseCapturedPointer();
    }

    public TouchIndicatorView getTouchIndicator()
    {
        return touchIndicator;
    }

    public TouchPadView getTouchPadView()
    {
        return touchPadView;
    }

    /**
     * On-demand VMs, and app sessions with login mode 1001, get disconnect, shutdown or logoff,
     * and cancel; other sessions get OK and cancel. OK always exits without shutdown.
     */
    public void showExitDialog()
    {
        if (exitConfirmDialog != null)
        {
            exitConfirmDialog.dismiss();
        }
        vmSid = null;
        boolean isDemandVm = false;
        CustomAlertDialog.DefaultDialog dialog = new CustomAlertDialog.DefaultDialog(this);

        if (vmService != null)
        {
            HwCloudParam param = vmService.getConnectParam();
            if (param != null)
            {
                isDemandVm = param.onDemandVm;
            }
        }
        Log.i("VmWindow", "isDemandVm=" + isDemandVm);
        Log.i("VmWindow", "isSessionTypeApp=" + SessionType.isSessionTypeApp());

        if (isDemandVm || (SessionType.isSessionTypeApp() && cloudLoginMode == 1001))
        {
            dialog.setMessage(getString(R.string.logout_confirm_logoff));
            dialog.setPositiveButton(getString(R.string.hdp_commons_disconnect), view -> {
                exitVm(false);
            });
            // The shutdown or logoff choice calls exitVm(true) on a new thread.
            View.OnClickListener listener = view -> new Thread(() -> {
                exitVm(true);
            }).start();

            if (isDemandVm)
            {
                dialog.setNeutralButton(getString(R.string.hdp_commons_shutdown), listener);
            }
            else
            {
                dialog.setNeutralButton(getString(R.string.hdp_commons_logoff), listener);
            }
            dialog.setNegativeButton(getString(R.string.hdp_commons_cancel), view -> {
                closeControlCenter();
            });
        }
        else
        {
            dialog.setMessage(getString(R.string.logout_confirm_msg));
            dialog.setPositiveButton(getString(R.string.hdp_commons_ok), view -> {
                exitVm(false);
            });
            dialog.setNeutralButton(getString(R.string.hdp_commons_cancel), view -> {
                closeControlCenter();
            });
        }

        exitConfirmDialog = dialog.create();
        exitConfirmDialog.show();

        releaseCapturedPointer();
    }

    public VmService getVmService()
    {
        return vmService;
    }

    /**
     * Low-end devices never change server gesture mode. Elsewhere the scroll and surface views get
     * the combined flag, and null views are skipped.
     */
    @Keep
    public void updateServerGesture()
    {
        if (ClientTypeUtil.GetInstance().IsLowEndDevice())
        {
            Log.v("VmWindow", "Not need change to capture! capturedPointer MODEL:" + Build.MODEL);
            return;
        }

        boolean captureServerGesture = serverGestureEnabled && capturePointerEnabled;

        if (scrollView != null)
        {
            scrollView.setServerGestureEnabled(captureServerGesture);
        }

        if (surfaceView != null)
        {
            surfaceView.setServerMode(captureServerGesture);
        }
    }

    // Maps MotionEvent button states to primary (1), secondary (2) and tertiary (4) bits
    public int convertButtonState(int buttonState)
    {
        int state;
        if ((buttonState & 1) != 0)
        {
            state = 1;
        }
        else
        {
            state = 0;
        }
        // 0xa covers BUTTON_SECONDARY (2) and BUTTON_BACK (8), so both map to bit 2, e.g. a raw
        // state of 9 becomes 3.
        if ((buttonState & 0xa) != 0)
        {
            state |= 2;
        }
        return (buttonState & 4) != 0 ? state | 4 : state;
    }

    @Override
    public String getCursorMode()
    {
        return null;
    }

    @Keep
    protected void reqReGetAccessToken()
    {
    }

    @Keep
    public void updateGestureHelp(boolean isEnable) { }
}

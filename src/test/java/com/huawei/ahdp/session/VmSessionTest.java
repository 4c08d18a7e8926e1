package com.huawei.ahdp.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import com.huawei.ahdp.R;
import com.huawei.ahdp.clipboard.IMemCacheService;
import com.huawei.ahdp.clipboard.MemCacheService;
import com.huawei.ahdp.impl.session.VmWindowActivity;
import com.huawei.ahdp.model.HdpNativeCall;
import com.huawei.ahdp.sdk.HwHdpCallBack;
import com.huawei.ahdp.sdk.HwHdpServiceMgr;
import com.huawei.ahdp.wi.cs.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/**
 * A session from its launch string to its end, as the main side (HwHdpServiceMgr, the SDK's
 * service manager) starts it: the real VmService with its driver and the native stand-in, which
 * connects to a local desktop port, and the session window the main side opens.
 */
@RunWith(RobolectricTestRunner.class)
public class VmSessionTest {
    private ServerSocket desktop;

    private Application app;

    private VmService service;

    private HwHdpServiceMgr manager;

    private Activity portal;

    private final List<int[]> states = new CopyOnWriteArrayList<>();

    private ActivityController<VmWindowActivity> windowController;

    @Before
    public void setUp() throws Exception {
        desktop = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        app = RuntimeEnvironment.getApplication();
        // The host's part: the VM process' service, bound by the main side (remote binder) and by
        // the session window (local binder).
        service = Robolectric.buildService(VmService.class).create().get();
        for (String action : new String[] {IVmService.class.getName(), VmService.class.getName()}) {
            Intent intent = new Intent(app, VmService.class).setAction(action);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, VmService.class), service.onBind(intent));
        }
        // The clipboard cache service every app activity binds.
        Intent cache = new Intent(app, MemCacheService.class).setAction(IMemCacheService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, new ComponentName(app, MemCacheService.class),
                Robolectric.buildService(MemCacheService.class, cache).create().get().onBind(cache));
        portal = Robolectric.buildActivity(Activity.class).setup().get();
        manager = new HwHdpServiceMgr(app);
        manager.init();
        manager.setCallBack(new HwHdpCallBack() {
            @Override
            public void onStartVmWindow() {
                manager.startVmWindow(new Intent(portal, VmWindowActivity.class).putExtra("token_id", "T-1"), portal);
            }

            @Override
            public void onVmStateChanged(int state, int arg, int argVal) {
                states.add(new int[] {state, arg, argVal});
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        HdpNativeCall.getInstance().setCloudClientListener(null);
        service.stopVm(false);
        desktop.close();
    }

    private String launch(String extra) {
        return "hwcloud://localhost/useGw=0&loginTicket=T1&clientAuth=0&vmIp=127.0.0.1&vmPort="
                + desktop.getLocalPort() + (extra.contains("vmName=") ? "" : "&vmName=desk-1") + extra;
    }

    /**
     * Launches, opens the window the main side starts and hands it its surface as the system does.
     */
    private VmWindowActivity openSession(String extra) throws Exception {
        manager.hdpConnect("https://wi.example", launch(extra));
        ShadowActivity.IntentForResult started = await(() -> shadowOf(portal).getNextStartedActivityForResult());
        assertEquals(100, started.requestCode);
        windowController = Robolectric.buildActivity(VmWindowActivity.class, started.intent).setup();
        VmWindowActivity window = windowController.get();
        HdpSurfaceView surfaceView = await(window::getSurfaceView);
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(new CanvasHolder(surfaceView.getHolder()));
        }
        return window;
    }

    @Test
    public void launchOpensTheWindowWithTheConnectedParamAndItsSurface() throws Exception {
        VmWindowActivity window = openSession("");
        assertTrue(contains(3, -1));
        HwCloudParam param = window.getIntent().getParcelableExtra("extra_hw_cloud_param");
        assertEquals("desk-1", param.vmName);
        assertEquals(param.getInstanceID(), service.getConnectParam().getInstanceID());
        // The surface view sits in the scroll view at the resolution of the screen, and the wait
        // layout gives way to it.
        HdpSurfaceView surfaceView = window.getSurfaceView();
        assertSame(window.getScrollView(), surfaceView.getParent());
        Rect screen = window.getDisplayRect();
        assertEquals(screen.right, VmService.resolutionInfo.width);
        assertEquals(View.INVISIBLE, window.findViewById(R.id.layout_vm_wait_layout).getVisibility());
        IVmService remote = IVmService.Stub.asInterface(
                service.onBind(new Intent(app, VmService.class).setAction(IVmService.class.getName())));
        assertEquals("ready", remote.getTestValue(1));
    }

    @Test
    public void reconnectShowsADialogUntilTheDesktopIsBack() throws Exception {
        VmWindowActivity window = openSession("");
        nativeCall("onReconnectVm", true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(window.getString(R.string.reconnecting_msg_title), shadowOf(dialog).getTitle().toString());
        nativeCall("onReconnectVm", false);
        assertFalse(dialog.isShowing());
        assertFalse(window.isFinishing());
    }

    @Test
    public void noActiveAppClosesTheSessionAfterAToast() throws Exception {
        VmWindowActivity window = openSession("");
        nativeCall("onHdpClose", 1, -26);
        assertEquals(window.getString(R.string.no_active_app_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(window.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(window.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(window).getResultCode());
        // The main side ends the session; the window is still there, so the process lives on.
        assertTrue(contains(12, -26));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void sessionErrorIsKeptForTheResult() throws Exception {
        VmWindowActivity window = openSession("");
        nativeCall("onHdpClose", 2, 7);
        assertFalse(window.isFinishing());
        assertTrue(contains(12, 7));
        pressBack(window);
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        assertEquals(7, shadowOf(window).getResultIntent().getIntExtra("vm_error_code", 0));
    }

    @Test
    public void sessionEndedByTheServerClosesAtOnce() throws Exception {
        VmWindowActivity window = openSession("");
        nativeCall("onHdpClose", 2, -24);
        assertTrue(window.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(window).getResultCode());
        assertFalse(shadowOf(window).getResultIntent().hasExtra("vm_error_code"));
    }

    @Test
    public void disconnectByTheServerReturnsTheTokenToThePortal() throws Exception {
        VmWindowActivity window = openSession("");
        nativeCall("onHdpClose", 0, 5);
        assertTrue(window.isFinishing());
        assertEquals(203, shadowOf(window).getResultCode());
        assertEquals("T-1", shadowOf(window).getResultIntent().getStringExtra("token_id"));
        assertTrue(contains(6, 13));
    }

    @Test
    public void disconnectInTheBackgroundFinishesOnReturn() throws Exception {
        VmWindowActivity window = openSession("");
        windowController.pause();
        nativeCall("onHdpClose", 0, 5);
        assertFalse(window.isFinishing());
        windowController.resume();
        assertTrue(window.isFinishing());
        assertEquals(203, shadowOf(window).getResultCode());
    }

    @Test
    public void backKeyExitDialogLeavesWithTheResultAndEndsTheProcess() throws Exception {
        VmWindowActivity window = openSession("");
        pressBack(window);
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        assertTrue(window.isFinishing());
        Intent result = shadowOf(window).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(window).getResultCode());
        assertFalse(result.getBooleanExtra("extra_hw_shutdown_vm", true));
        assertEquals("T-1", result.getStringExtra("token_id"));
        assertEquals("desk-1", ((HwCloudParam) result.getParcelableExtra("extra_hw_cloud_param")).vmName);
        assertTrue(contains(6, 13));

        // The portal releases the session; the window's end kills the VM process.
        manager.terminateVm();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        windowController.pause().stop().destroy();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void onDemandDesktopOffersShutdown() throws Exception {
        VmWindowActivity window = openSession("&loginStatus=1");
        pressBack(window);
        View neutral = ShadowDialog.getLatestDialog().findViewById(R.id.button3);
        assertEquals(window.getString(R.string.hdp_commons_shutdown), ((TextView) neutral).getText());
        neutral.performClick();
        await(() -> window.isFinishing() ? true : null);
        assertTrue(shadowOf(window).getResultIntent().getBooleanExtra("extra_hw_shutdown_vm", false));
    }

    @Test
    public void promptEndsTheSessionAfterSixtySeconds() throws Exception {
        VmWindowActivity window = openSession("");
        window.showPromptMessage("trial over", true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(window.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(window.isFinishing());
        assertTrue(shadowOf(window).getResultIntent().getBooleanExtra("extra_hw_shutdown_vm", false));
    }

    @Test
    public void appSessionListsRunningAppsGoesHomeAndComesBack() throws Exception {
        VmWindowActivity window = openSession("&sessionType=2&vmName=Notepad");
        assertEquals("Notepad", await(() -> runningApps(1)).get(0).getAppinfo().getName());

        // Home: back to the portal with the session left running.
        goHome(window);
        // The portal starts another application: it opens inside the running session.
        manager.hdpConnect("https://wi.example", launch("&sessionType=2&vmName=Calc"));
        window = reopen();
        List<App> apps = await(() -> runningApps(2));
        assertEquals("Calc", apps.get(0).getAppinfo().getName());
        assertEquals("0", apps.get(0).getAppinfo().getState());

        // From the portal's list of running apps, back to Notepad: its window comes to the front.
        goHome(window);
        manager.returnToSbc(apps.get(1));
        reopen();
        assertEquals("0", await(() -> {
            List<App> now = runningApps(2);
            return now != null && "0".equals(now.get(1).getAppinfo().getState()) ? "0" : null;
        }));
    }

    private List<App> runningApps(int count) {
        try {
            List<App> apps = manager.getRunningAppList();
            return apps.size() == count ? apps : null;
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    private void goHome(VmWindowActivity window) {
        window.onFabMenuClick(0);
        assertEquals(201, shadowOf(window).getResultCode());
        windowController.pause().stop().destroy();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    /**
     * The host delivers the main side's action_login_sbc to the service; the window it reopens is
     * built.
     */
    private VmWindowActivity reopen() throws Exception {
        Intent login = await(() -> {
            Intent next = shadowOf(app).getNextStartedService();
            while (next != null && !VmService.ACTION_LOGIN_SBC.equals(next.getAction())) {
                next = shadowOf(app).getNextStartedService();
            }
            return next;
        });
        service.onStartCommand(login, 0, 1);
        ShadowActivity.IntentForResult again = await(() -> shadowOf(portal).getNextStartedActivityForResult());
        assertTrue(again.intent.getBooleanExtra("sbc_instance_start", false));
        windowController = Robolectric.buildActivity(VmWindowActivity.class, again.intent).setup();
        await(windowController.get()::getSurfaceView);
        return windowController.get();
    }

    private void pressBack(Activity window) {
        KeyEvent down = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0, 0, -1, 0, 0,
                InputDevice.SOURCE_KEYBOARD);
        window.dispatchKeyEvent(down);
    }

    private boolean contains(int state, int arg) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (int[] s : states) {
            if (s[0] == state && s[1] == arg) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calls a callback of HdpNativeCall as the native engine does, then lets the window react.
     */
    private static void nativeCall(String name, Object... args) throws Exception {
        for (Method method : HdpNativeCall.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                method.invoke(null, args);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T> T await(Supplier<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.get();
            if (value != null) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /**
     * The surface the system creates for the window: the test's canvas stands in for its buffer.
     */
    private static final class CanvasHolder implements SurfaceHolder {
        private final SurfaceHolder holder;

        private final Bitmap buffer = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);

        CanvasHolder(SurfaceHolder holder) {
            this.holder = holder;
        }

        @Override
        public Canvas lockCanvas() {
            return new Canvas(buffer);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }

        @Override
        public Surface getSurface() {
            return holder.getSurface();
        }

        @Override
        public void addCallback(Callback callback) {
            holder.addCallback(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            holder.removeCallback(callback);
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
            holder.setFixedSize(width, height);
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Rect getSurfaceFrame() {
            return holder.getSurfaceFrame();
        }
    }
}
